/*
 * Lets a logged-in user write a status of up to 140 characters, add emoticons from a panel and
 * friend mentions picked in another activity, and post it on a background thread. The editor is
 * preloaded from the "latest_status_draft" entry in the default preferences. A failed post writes
 * the content back to that entry, and a successful post removes it. cursorPosition is shared
 * state: the emo and mention buttons save the caret before focus moves, and the insert paths read
 * it later. The worker reports its outcome through a Handler that shows a toast, which can appear
 * after finish() has already closed the screen.
 */
package com.dordador.imagetalk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordador.imagetalk.model.AppEntry;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.util.EmojiSpanner;
import com.dordador.util.FileLogger;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.EmoScrollLayout;
import com.dordador.widget.LinkSpan;
import com.dordador.widget.MentionMovementMethod;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PostStatusActivity extends NetworkBaseActivity implements View.OnKeyListener {
	
	/**
	 * Message codes that StatusPoster sends to handler; each one maps to one toast.
	 */
	private static final int POST_STATUS_SUCCEED = 1;
	private static final int POST_STATUS_FAILED = 2;
	private static final int NETWORK_CONNECTION_ERROR = 0;

	
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private String draftText;
	private PicLoader picLoader;
	private ImageLoader imageLoader;
	
	TextView wordsRestView;
	EditText editor;
	/**
	 * Caret offset saved by the emo and mention buttons before focus leaves the editor; the insert
	 * paths clamp a negative value to 0 before using it.
	 */
	int cursorPosition;
	private EmoScrollLayout emoLayout;
	View bottomLayout;
	ImageView emoButton;
	private View contentView;
	
	/**
	 * Created during construction with the no-argument constructor, so it is bound to the main
	 * thread's looper and can show toasts for the worker thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			final PostStatusActivity self = PostStatusActivity.this;
			
			switch (msg.what) {
			case NETWORK_CONNECTION_ERROR:
				ToastUtils.showShort(self, getString(R.string.network_connection_occured_error));
				break;
			case POST_STATUS_SUCCEED:
				ToastUtils.showShort(self, getString(R.string.post_status_succeed));
				break;
			case POST_STATUS_FAILED:
				ToastUtils.showShort(self, getString(R.string.post_status_failed));
				break;
			default:
				break;
			}			
		}
		
	};
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//获取最后一次未发送出去的状态(草稿箱)
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The empty default means no draft leaves the editor untouched here.
		this.draftText =     sharedPreferences.getString("latest_status_draft", "");
		//获取预置的share参数
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		this.prefsEditor = this.prefs.edit();
		this.picLoader = new PicLoader(this);
		this.imageLoader = new ImageLoader();
		
		this.contentView = getLayoutInflater().inflate(R.layout.status_editor_layout, null);
		//使contentView成为当前的content视图
		setContentView(this.contentView);
		//内容
		this.editor = (EditText) findViewById(R.id.status_editor_content);
		//剩余可写字数
		this.wordsRestView = (TextView) findViewById(R.id.status_editor_words_rest);
		
		if (!TextUtils.isEmpty(draftText)) {
			this.editor.setText(draftText);
		}
		this.bottomLayout = findViewById(R.id.status_editor_bottom_layout);
		// The emoticon panel starts hidden and is toggled by the emo button.
		this.bottomLayout.setVisibility(View.GONE);
		//表情面板
		this.emoLayout = (EmoScrollLayout) findViewById(R.id.status_editor_emo_scroll_layout);
		//按钮
		this.emoButton = (ImageView) findViewById(R.id.status_editor_emo);
		this.emoButton.setImageResource(R.drawable.emo_drawable);
		//编辑框添加文本改变监听器，显示剩余字数
		this.editor.addTextChangedListener(new TextWatcher() {
			
			@Override
			public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				Resources resources = PostStatusActivity.this.getResources();
				// Same limit that onClick enforces; a 145-character text shows -5 in the error
				// colour.
				final int MAX_WORDS = 140;
				int restLength = MAX_WORDS - s.toString().length();
				wordsRestView.setText(String.valueOf(restLength));
				if (restLength < 0) {
					wordsRestView.setTextColor(resources.getColor(R.color.words_rest_length_err_color));
				} else {
					wordsRestView.setTextColor(resources.getColor(R.color.words_rest_length_color));
				}
				// Emoji spans are reapplied over the whole editable on every change, including the
				// emoticon and mention inserts below.
				EmojiSpanner.applyEmojiSpans(editor.getEditableText(), PostStatusActivity.this);
			}
			
			@Override
			public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
			
			@Override
			public final void afterTextChanged(final Editable s) {}
		});
		// Set again after the watcher is attached so the remaining-count view and emoji spans are
		// filled in; an empty draft still shows 140.
		this.editor.setText(draftText);
		this.editor.requestFocus();
		this.editor.setMovementMethod(new MentionMovementMethod());//设置链接跳转
		//设置点击事件
		this.editor.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				// Tapping the text closes an open emoticon panel and resets the button icon.
				if (bottomLayout.getVisibility() != View.GONE) {
					bottomLayout.setVisibility(View.GONE);
					emoButton.setImageResource(R.drawable.emo_drawable);
				}
			}
		});
		//表情item选择监听
		this.emoLayout.setOnEmoItemChooserListener(new EmoScrollLayout.OnEmoItemChooserListener() {
			
			@Override
			public final void onEmoItemSelected(final AppEntry emo) {
				if (emo == null) {
					return;
				}
				editor.requestFocus();
				if (cursorPosition < 0) {
					cursorPosition = 0;
				}
				final Editable et = editor.getEditableText();
				// Inserts at the saved caret and then moves the caret past the label. For example,
				// caret 5 and a 4-character label give caret 9, so consecutive picks appear in
				// order.
				et.insert(cursorPosition, emo.label);
				EmojiSpanner.applyEmojiSpans(et, PostStatusActivity.this);
				editor.setSelection(cursorPosition + emo.label.length());
				cursorPosition = editor.getSelectionStart();
			}
		});
		
		this.editor.setOnKeyListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		this.picLoader.start();
		this.imageLoader.start();
	}
	
	@Override
	protected void onStop() {
		this.picLoader.stop();
		this.imageLoader.stop();
		super.onStop();
	}
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 2000:
				// Request code 2000 is the one the mention button passes to FriendChooserActivity.
				ArrayList<UserBrief> friendList = data.getParcelableArrayListExtra("choosed_friends");
				if (friendList != null) {
					
					//创建span
					SpannableStringBuilder spb = new SpannableStringBuilder();
					final int size = friendList.size();
					for (int i = 0; i < size; i++) {
						UserBrief friend = friendList.get(i);
						if (friend != null) {
							// Each friend becomes "@name(id)" with a LinkSpan covering the whole
							// token, followed by a space; null entries are skipped.
							SpannableString ss = new SpannableString(String.format("@%1$s(%2$s)", friend.name, friend.id));
							ss.setSpan(new LinkSpan(this, friend.id, friend.name), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							spb.append(ss);
							spb.append(" ");
						}
					}
					//在编辑框的光标位置插入span
					this.editor.requestFocus();
					final Editable et = this.editor.getEditableText();
					int filledTextLength = spb.length();
					if (cursorPosition < 0) {
						cursorPosition = 0;
					}
					et.insert(cursorPosition, spb);
					// With caret 3 and two friends producing "@a(1) @b(2) " (12 chars), the caret
					// ends at 15, right after the inserted block.
					cursorPosition = cursorPosition + filledTextLength;
					this.editor.setSelection(cursorPosition);
					cursorPosition = editor.getSelectionStart();
					//显示或隐藏键盘
					if (this.bottomLayout.getVisibility() != View.VISIBLE) {
						showKeyboard();
					} else {
						hideKeyboard();
					}
				}
				break;
			default:
				break;
			}				
		}
	}

	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.status_editor_post:
			// 判断用户是否登陆 
			String userId     = UserPrefs.getUserId(this);
			if (!TextUtils.isEmpty(userId)) {
				String content = this.editor.getText().toString().trim();
				if (TextUtils.isEmpty(content)) {
					this.editor.setError(getString(R.string.user_status_editor_content_cannot_be_empty));
					ToastUtils.showShort(this, getString(R.string.user_status_editor_content_cannot_be_empty));
					break;
				}
				// Length is checked after trim, while the live counter counts untrimmed text, so
				// surrounding spaces can push the counter negative yet still pass here.
				if (content.length() > 140) {
					this.editor.setError(getString(R.string.user_status_editor_content_length_error));
					ToastUtils.showShort(this, getString(R.string.user_status_editor_content_length_error));
					break;
				}
				//隐藏键盘
				hideKeyboard();
				//在后台线程中发送状态
				if (!TextUtils.isEmpty(content)) {
					// Mention ids are taken from the spans in the editable, not from the trimmed
					// string that is sent as content.
					String mentionIds = ImageUtils.joinSpanTexts(editor.getEditableText());					
					new Thread(new StatusPoster(userId, content, mentionIds)).start();
				}
				// The screen closes right away; the result arrives later only as a toast and a
				// draft update.
				finish();
			}
			break;
		case R.id.status_editor_emo:
			// Saves the caret before the keyboard or panel changes so the next emoticon goes where
			// the user was typing.
			cursorPosition = this.editor.getSelectionStart();
			if (bottomLayout.getVisibility() == View.VISIBLE) {
				bottomLayout.setVisibility(View.GONE);
				emoButton.setImageResource(R.drawable.emo_drawable);
				showKeyboard();
			} else {
				hideKeyboard();
				bottomLayout.setVisibility(View.VISIBLE);
				emoButton.setImageResource(R.drawable.emo_selected_drawable);
			}
			break;
		case R.id.status_editor_mention:
			cursorPosition = this.editor.getSelectionStart();
			hideKeyboard();
			Intent intent = new Intent(this, FriendChooserActivity.class);
			startActivityForResult(intent, 2000);
			break;
		default:
			break;
		}	
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.editor.getWindowToken(), 0);
	}
	
	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the keyboard even though no view has asked for it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
		this.editor.requestFocus();
	}
	
	@Override
	public void onBackPressed() {
		if (this.bottomLayout.getVisibility() == View.VISIBLE) {
			this.bottomLayout.setVisibility(View.GONE);
			this.emoButton.setImageResource(R.drawable.emo_drawable);
			showKeyboard();
			// Restores the saved caret only if it still fits the current text length, since
			// setSelection outside the text would throw.
			if (this.cursorPosition >= 0 && this.cursorPosition <= this.editor.getText().length()) {
				editor.setSelection(this.cursorPosition);
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the Delete key-down on an EditText is handled; every other key falls through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && v instanceof EditText) {
			Editable et = ((EditText)v).getText();
			int start = Selection.getSelectionStart(et);
			int end = Selection.getSelectionEnd(et);
			if (start == end && start > 0) {
				// only single cursor
				LinkSpan[] spans = et.getSpans(start - 1, end, LinkSpan.class);
				if (spans.length > 0) {
					et.replace(et.getSpanStart(spans[0]), et.getSpanEnd(spans[0]), "");
					et.removeSpan(spans[0]);
					// Returning true consumes the key, so the default delete does not remove
					// another character.
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Posts one status off the main thread and records the outcome in the draft entry and through
	 * handler.
	 */
	private final class StatusPoster implements Runnable {
		private String userId;
		private String content;
		private String mentionIds;
		
		public StatusPoster(String userId, String content, String mentionIds) {
			this.userId   = userId;
			this.content  = content;
			this.mentionIds = mentionIds;
		}
		
		@Override
		public final void run() {
			try {
				PostStatusActivity context = PostStatusActivity.this;
				String token    = UserPrefs.getOauthToken(context);
				// With no user id or no OAuth token, nothing is sent: no toast is shown and the
				// draft entry is left unchanged.
				if (!TextUtils.isEmpty(this.userId) && !TextUtils.isEmpty(token)) {
					//构建url
					String url = new UrlBuilder()
						.appendPath(this.userId)
						.appendPath("statuses").toString();
					
					//封装参数
					ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("content", this.content));
					if (!TextUtils.isEmpty(this.mentionIds)) {
						nameValuePairs.add(new BasicNameValuePair("mention_ids", this.mentionIds));
					}
					
					//连接服务器
					JSONObject jsonObject = NetUtils.postJson(context, url, token, nameValuePairs);
					//解析返回参数
					if (jsonObject != null && jsonObject.has("id")) {
						prefsEditor.remove("latest_status_draft");
						if (handler != null) {
							handler.sendEmptyMessage(POST_STATUS_SUCCEED);
						}
					} else {
						prefsEditor.putString("latest_status_draft", this.content);
						if (handler != null) {
							handler.sendEmptyMessage(POST_STATUS_FAILED);
						}	
					}
					prefsEditor.commit();
				}
			} catch (NetUtils.NetworkException e) {
				FileLogger.writeLog("Post Status Failed Because Of NetworkError");
				prefsEditor.putString("latest_status_draft", this.content);
				prefsEditor.commit();
				if (handler != null) {
					handler.sendEmptyMessage(NETWORK_CONNECTION_ERROR);
				}
			}
		}
		
	}
}
