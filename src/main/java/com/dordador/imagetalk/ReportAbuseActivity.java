/*
 * Lets the user write an abuse report about the object whose id arrives in the "report_object_id"
 * extra, and posts it to the server. A TextWatcher shows how many of MAX_LENGTH characters remain.
 * The report button hands the id and text to an AsyncTask and closes the screen at once, so the
 * result appears only as a toast.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dordador.util.NetUtils;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;

public class ReportAbuseActivity extends Activity {
    /**
     * Character limit used only for the remaining-count display; going over shows a negative count
     * in the error color.
     */
    static final int MAX_LENGTH = 200;
    
    // views.
    private EditText contentEditor;

    TextView wordsRest;
    // end views

    private String reportObjectId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        reportObjectId = intent.getStringExtra("report_object_id");
        
        setContentView(R.layout.report_abuse_editor_layout);
        contentEditor = (EditText)findViewById(R.id.report_abuse_editor_content);
        wordsRest  = (TextView) findViewById(R.id.report_abuse_editor_words_rest);
        contentEditor.addTextChangedListener(new WordsRestWatcher(this));
        // Setting the text after the watcher is attached makes onTextChanged fire, so the counter
        // starts at 200.
        contentEditor.setText("");
        
        // Opens the soft keyboard with the editor.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    
    public void onClick(View view) {
        switch(view.getId()) {
        case R.id.report_abuse_editor_report:
            ReportTask reportTask = new ReportTask();
            // The activity finishes right after execute; the task keeps running and toasts the
            // result using this activity as context.
            reportTask.execute(new String[] {reportObjectId, contentEditor.getText().toString()});
            finish();
            break;
        }
    }
    
    private final class ReportTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected final Object doInBackground(Object... params) {
            // The cast works because onClick passes a String[] as the varargs array itself.
            return submitReport((String[])params);
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            // A null result counts as failure, as does false.
            Boolean isSuccess = (Boolean) result;
            super.onPostExecute(isSuccess);
            if (isSuccess != null && isSuccess == true) {
                ToastUtils.showShortResource(ReportAbuseActivity.this, R.string.report_abuse_activity_report_succeed);
            } else {
                ToastUtils.showShortResource(ReportAbuseActivity.this, R.string.report_abuse_activity_report_failed);
            }
        }
        
        
        /**
         * Posts the content to the object's abuse_reports path; it succeeds only when the reply
         * has an "id", and fewer than two params or a network error gives false.
         */
        private Boolean submitReport(String... params) {
            if (params.length < 2) {
                return false;
            }
            String reportObjectId = params[0];
            String content = params[1];
            String url = new UrlBuilder().path(reportObjectId).path("abuse_reports").toString();
            ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
            nvps.add(new BasicNameValuePair("content", content));
            String oauthToken = UserPrefs.getOauthToken(ReportAbuseActivity.this);
            try {
                JSONObject returnValue = NetUtils.postJson(ReportAbuseActivity.this, url, oauthToken, nvps);
                if (returnValue != null && returnValue.has("id")) {
                    return true;
                } else {
                    return false;
                }
            } catch (NetUtils.NetworkException e) {
                e.printStackTrace();
            }
            return false;
        }
    }


	private static final class WordsRestWatcher implements TextWatcher {
		final ReportAbuseActivity activity; 

		WordsRestWatcher(ReportAbuseActivity act) {
			this.activity = act;
		}

		public final void onTextChanged(CharSequence s, int start, int before, int count) {
			Resources resource = activity.getResources();
			// Remaining is MAX_LENGTH minus the current length; for example, 205 characters gives
			// -5 and the error color, while 200 gives 0 and the normal color.
			int restLen = ReportAbuseActivity.MAX_LENGTH - s.toString().length();
			activity.wordsRest.setText(String.valueOf(restLen));
			if( restLen < 0 ) {
				activity.wordsRest.setTextColor(resource.getColor(R.color.words_rest_length_err_color));
			} else {
				activity.wordsRest.setTextColor(resource.getColor(R.color.words_rest_length_color));
			}
		}

		public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		public final void afterTextChanged(Editable s) {

		}
	}
}
