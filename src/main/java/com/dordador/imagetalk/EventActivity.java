/*
 * Shows the page from the "event_url" intent extra in a WebView with JavaScript, zoom controls,
 * app cache and a wide viewport enabled. Load progress is reported to the window's progress bar,
 * load errors appear as a toast, and Back walks the page history before leaving.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class EventActivity extends Activity{
    
	private String eventUrl;
	
	private WebView webView;

    @Override    
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	this.eventUrl = getIntent().getStringExtra("event_url");
    	// Window features must be requested before setContentView; Android rejects the request
    	// afterwards.
    	this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
    	this.setContentView(R.layout.event);
    	
    	this.webView = (WebView) this.findViewById(R.id.event_page);
    	WebSettings webSettings = this.webView.getSettings();
    	webSettings.setJavaScriptEnabled(true);

    	webSettings.setBuiltInZoomControls(true);
    	webSettings.setAppCacheEnabled(true);
    	webSettings.setUseWideViewPort(true);    	
    	webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);

    	this.webView.setWebChromeClient(new WebChromeClient() {
    		public void onProgressChanged(WebView view, int newProgress) {
    			EventActivity.this.setProgress(newProgress * 1000);
    		}
		});
    	this.webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(EventActivity.this, "Oh no! " + description,
						Toast.LENGTH_SHORT).show();
			}

    	});
    	
    	// A missing or empty extra leaves the WebView blank.
    	if (!TextUtils.isEmpty(this.eventUrl)) {
    		this.webView.loadUrl(this.eventUrl);
		}
    	
    }
    
    @Override
    public void onBackPressed() {
    	// Back goes to the previous page while history exists, and only then closes the activity.
    	if (this.webView.canGoBack()) {
			this.webView.goBack();
		} else {
			super.onBackPressed();
		}
    }
    
    
}
