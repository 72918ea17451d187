/*
 * Screen for creating a new album. The user types a name and picks a privacy level, and a
 * background thread posts the album to the server. onCreate builds the two-entry privacy adapter,
 * inflates the views, and attaches a counter that shows how many of 20 display units are left.
 * onClick rejects an empty name and starts a CreateAlbumTask, guarded by the creating flag so only
 * one runs at a time. The task reports progress to CreateAlbumHandler as 100/200/300 messages. On
 * 200, onAlbumCreated returns the Album in the "album_item" extra and finishes.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import com.dordador.util.NetUtils;
import com.dordador.util.ToastUtils;
import com.dordador.util.UserPrefs;
import com.dordador.util.UrlBuilder;
import com.dordador.imagetalk.model.Album;
import com.dordador.imagetalk.model.AlbumDetail;
import com.dordador.util.ImageUtils;

public class CreateNewAlbumActivity extends Activity implements AdapterView.OnItemSelectedListener {

    private EditText albumNameEdit;
    
    TextView wordsRestView;
    ProgressDialog progressDialog;

    private Spinner privacySpinner;
    /**
     * Must be built in onCreate before setupViews runs, because setupViews attaches it to the
     * spinner; a null adapter would leave the spinner empty.
     */
    private ArrayAdapter<CharSequence> privacyAdapter = null;
    
    /**
     * Starts as "public" to match spinner position 0. onItemSelected and onNothingSelected keep it
     * in step with the selection.
     */
    private String privacy = "public";
    
    /**
     * Set while a create task is running, so repeated clicks do not start another request.
     */
    private volatile boolean creating = false;
    
	/**
	 * Created during construction on the main thread, so the worker's messages are handled on the
	 * UI thread, where the dialog and toasts can be touched.
	 */
	private Handler handler = new CreateAlbumHandler(this);

	// 相册创建成功后把结果返回给调用方
	void onAlbumCreated(Message msg) {
		// A 200 message without an Album does nothing, and the screen stays open.
		Album album = (Album) msg.obj;
		if (album != null) {
			Intent intent = new Intent();
			intent.putExtra("album_item", album);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] mFilenames = {getString(R.string.privacy_public), getString(R.string.privacy_friends)};
        privacyAdapter = new ArrayAdapter<CharSequence>(this,
    			android.R.layout.simple_spinner_item, mFilenames);
        
        privacyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setupViews();
        albumNameEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Resources resources = CreateNewAlbumActivity.this.getResources();
				String txt = s.toString().trim();
				// Example: a display length of 23 gives rest = 20 - 23 = -3, shown in the error
				// colour. Exactly 20 gives 0 in the normal colour.
				int i = ImageUtils.getDisplayLength(txt);
				int rest = 20 - i;
				wordsRestView.setText(String.valueOf(rest));
				if (rest < 0) {
					wordsRestView.setTextColor(resources.getColor(R.color.words_rest_length_err_color));
				} else {
					wordsRestView.setTextColor(resources.getColor(R.color.words_rest_length_color));					
				}
			}} );
        // 标题内容
        albumNameEdit.setText("");
        privacySpinner.setOnItemSelectedListener(this);
    }

	public void setupViews() {
		this.setContentView(R.layout.create_new_album);
		this.albumNameEdit = (EditText) this.findViewById(R.id.create_new_album_name);
		
		this.wordsRestView = (TextView) this.findViewById(R.id.create_new_album_name_editor_words_rest);
		
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.privacySpinner = (Spinner) this.findViewById(R.id.create_new_album_privacy);

		privacySpinner.setAdapter(privacyAdapter);                                                                                                           

	}

    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.create_new_album_create :
            	// The name is trimmed first, so a name of only spaces counts as empty and is
            	// rejected.
            	String txt = this.albumNameEdit.getText().toString().trim();
            	if (TextUtils.isEmpty(txt)) {
            		this.albumNameEdit.setError(getString(R.string.album_name_must_not_be_empty));
                    ToastUtils.showShort(this, getString(R.string.album_name_must_not_be_empty));
                    break;
				}
            	
            	String priv = this.privacy;
            	// The flag is checked and set on the UI thread and reset in the worker's finally
            	// block, so repeated clicks are ignored until the request ends.
            	if (this.creating) {
					return;
				}
            	this.creating = true;

            	new Thread(new CreateAlbumTask(txt, priv)).start();            	
                break;
        }
    }
    
    private final class CreateAlbumTask implements Runnable {
    	
    	private String albumName;
    	private String description;
    	private String privacy;
    	
		public CreateAlbumTask(String albumName, String privacy) {
			super();
			this.albumName = albumName;
			this.description = null;
			this.privacy = privacy;
		}



		public void run() {
			CreateNewAlbumActivity app = CreateNewAlbumActivity.this;
			String deviceId = UserPrefs.getUserId(app);
			String accessToken = UserPrefs.getOauthToken(app);
			// With no stored user id or token, the task ends without sending any message, so no
			// dialog or toast appears; it only clears the flag.
			if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(accessToken)) {
				CreateNewAlbumActivity.this.creating = false;
				return;
			}

			// The endpoint is the user id as the base with the "albums" path under it.
			UrlBuilder builder = new UrlBuilder().base(deviceId).path("albums");
			String url = builder.toString();
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("name", this.albumName));
			if (!TextUtils.isEmpty(this.description)) {
				params.add(new BasicNameValuePair("description", this.description));				
			}
			// This default applies to the task's own privacy field, which feeds the AlbumDetail
			// built on success.
			if(TextUtils.isEmpty(this.privacy)){
				this.privacy = "public";
			}
			
			params.add(new BasicNameValuePair("privacy", CreateNewAlbumActivity.this.privacy));
			JSONObject json = null;
			try {
				// 100: 开始, 200: 成功, 300: 失败
				handler.sendEmptyMessage(100);
				json = NetUtils.postJson(app, url, accessToken, params);
				// Success requires a non-null response containing "id"; anything else, and a
				// NetworkException, sends 300.
				boolean created = (json != null) && (json.has("id"));
				
				if (created) {
			        // The new album combines the server-assigned id with the name, description and
			        // privacy known locally.
			        Album album = ImageUtils.toAlbum(app, new AlbumDetail(json.optString("id"),
			        		this.albumName, this.description, this.privacy));
					// obtain(handler) sets the target, so sendMessage delivers to the same handler
					// as the empty messages.
					Message msg = Message.obtain(handler);
			        msg.obj = album;
			        msg.what = 200;
					handler.sendMessage(msg);   
				}else{
					handler.sendEmptyMessage(300);
				}
			} catch (NetUtils.NetworkException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(300);
			} finally {
				// Runs on every exit from the try block, so a new create is allowed again after
				// success or failure.
				CreateNewAlbumActivity.this.creating = false;
			}
		}    	
    }    

    public void onItemSelected(AdapterView<?> parent, View view , int position, long id){
    	
    	// Positions follow the label order in onCreate: 0 is public, 1 is friends. Any other
    	// position keeps the current value.
    	switch (position) {
		case 0:
			privacy = "public";
			break;
		case 1:
			privacy = "friends";
			break;
		default:
			break;
		}
    
    }

	public void onNothingSelected(AdapterView<?> parent) {
		privacy = "public";
	}


	/**
	 * 100: creating, 200: created (msg.obj is the Album), 300: failed.
	 */
	private static final class CreateAlbumHandler extends Handler {
		/**
		 * Keeps a direct reference to the activity. Each case reads its progressDialog, so
		 * setupViews must have run before any message arrives.
		 */
		private final CreateNewAlbumActivity activity;

		CreateAlbumHandler(CreateNewAlbumActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				activity.progressDialog.setMessage(activity.getString(R.string.creating_new_album));
				activity.progressDialog.show();
				break;
			case 200:
				// The dialog is dismissed before onAlbumCreated, which may finish the activity.
				activity.progressDialog.dismiss();
				ToastUtils.showShort(activity, activity.getString(R.string.create_new_album_succeed));
				activity.onAlbumCreated(msg);
				break;
			case 300:
				activity.progressDialog.dismiss();
				ToastUtils.showShort(activity, activity.getString(R.string.create_new_album_failed));
				break;
			}
		}
	}
}
