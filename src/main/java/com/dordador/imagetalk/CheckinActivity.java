/*
 * Lets a signed-in user post a check-in at a chosen place, with up to 140 characters of text,
 * emoji and mentioned friends. onCreate reads the place and POI list from the launching intent and
 * wires the character counter, emoji panel and keyboard handling. onClick opens the place and
 * friend choosers, whose results come back through onActivityResult and replace place, poiItems
 * and friends. Pressing OK starts a CheckinTask on a new thread and finishes the activity at once.
 * The task resolves a place id, posts the check-in and reports the outcome to handler as message
 * codes shown as toasts.
 */
package com.dordador.imagetalk;

import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dordador.imagetalk.model.AppEntry;
import com.dordador.imagetalk.model.Place2;
import com.dordador.imagetalk.model.PlaceRef;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.util.EmojiSpanner;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.EmoScrollLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CheckinActivity extends NetworkBaseActivity {
	/**
	 * Friends to mention; the friend chooser result replaces the whole list, and on submit it is
	 * joined into the mention id string.
	 */
	private ArrayList<UserBrief> friends = new ArrayList<UserBrief>();
	EditText contentEdit;
	ScrollView contentScroll;
	View bottomLayout;
	ImageView emoButton;
	TextView wordsRestText;
	private TextView placeText;
	private TextView mentionsText;
	private EmoScrollLayout emoScrollLayout;
	/**
	 * Place to check in at; null until the intent or the place chooser supplies one, and submit is
	 * refused while it is null.
	 */
	private PlaceRef place = null;
	/**
	 * POI list string that came with the place; sent to the "pois" endpoint when a POI-based place
	 * has to be resolved to a place id.
	 */
	private String poiItems = null;
	/**
	 * Set by the running CheckinTask and cleared in its finally block; onClick starts no new task
	 * while it is true.
	 */
	private boolean posting = false;

	/**
	 * Runs on the thread that created the activity, so the worker thread shows toasts by sending a
	 * code: 0 network error, 1 success, 2 failure. Other codes are ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ToastUtils.showShort(CheckinActivity.this, getString(R.string.network_connection_occured_error));
				break;
			case 1:
				ToastUtils.showShort(CheckinActivity.this, getString(R.string.checkin_succeed));
				break;
			case 2:
				ToastUtils.showShort(CheckinActivity.this, getString(R.string.checkin_failed));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both extras may be absent; place then stays null and placeText shows the chooser label
		// instead of a name.
		place = getIntent().getParcelableExtra("place_item");
		poiItems = getIntent().getStringExtra("poi_items");
		setContentView(R.layout.checkin);
		contentEdit = (EditText) findViewById(R.id.checkin_content);
		wordsRestText = (TextView) findViewById(R.id.checkin_words_rest);
		placeText = (TextView) findViewById(R.id.checkin_place_text);
		if (place == null || TextUtils.isEmpty(place.name)) {
			placeText.setText(R.string.place_chooser_activity_label);
		} else {
			placeText.setText(place.name);
		}
		bottomLayout = findViewById(R.id.checkin_bottom_layout);
		// The emoji panel starts hidden; its visibility is the flag that the click, focus and back
		// handlers test to keep the panel and the emo button image in step.
		bottomLayout.setVisibility(View.GONE);
		emoScrollLayout = (EmoScrollLayout) findViewById(R.id.checkin_emo_scroll_layout);
		emoButton = (ImageView) findViewById(R.id.checkin_emo);
		emoButton.setImageResource(R.drawable.emo_drawable);
		mentionsText = (TextView) findViewById(R.id.checkin_mentions_text);
		contentScroll = (ScrollView) findViewById(R.id.checkin_scroll_content);

		contentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public final void onTextChanged(CharSequence s, int start,
					int before, int count) {
				Resources res = getResources();
				// Counts UTF-16 chars of the raw text, spaces included; for example 150 chars
				// shows -10 in the error colour.
				int rest = 140 - s.toString().length();
				wordsRestText.setText(String.valueOf(rest));
				if (rest < 0) {
					wordsRestText.setTextColor(res.getColor(R.color.words_rest_length_err_color));
				} else {
					wordsRestText.setTextColor(res.getColor(R.color.words_rest_length_color));
				}
				// Re-applies emoji spans over the whole text on every change, so typed or pasted
				// emoji labels render as images.
				EmojiSpanner.applyEmojiSpans(contentEdit.getEditableText(), CheckinActivity.this);
			}

			@Override
			public final void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public final void afterTextChanged(Editable s) {
			}
		});
		// Setting empty text fires the watcher once, so the counter shows 140 from the start.
		contentEdit.setText("");
		contentEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				// Tapping the text closes the emoji panel so the keyboard can take its place.
				if (bottomLayout.getVisibility() != View.GONE) {
					bottomLayout.setVisibility(View.GONE);
					emoButton.setImageResource(R.drawable.emo_drawable);
				}
				// The delay lets the keyboard finish resizing the layout before scrolling;
				// scrolling at once would use the old height.
				handler.postDelayed(new Runnable() {

					@Override
					public final void run() {
						contentScroll.scrollTo(0, contentScroll.getBottom());
					}
				}, 300);
			}
		});
		contentEdit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public final void onFocusChange(View v, boolean hasFocus) {
						// Acts only on gaining focus while the panel is open; unlike the click
						// handler it scrolls only in that case.
						if (hasFocus) {
							if (bottomLayout.getVisibility() != View.GONE) {
								bottomLayout.setVisibility(View.GONE);
								emoButton.setImageResource(R.drawable.emo_drawable);
								handler.postDelayed(new Runnable() {

									@Override
									public final void run() {
										contentScroll.scrollTo(0, contentScroll
												.getBottom());
									}
								}, 300);
							}
						}
					}
				});

		emoScrollLayout
				.setOnEmoItemChooserListener(new EmoScrollLayout.OnEmoItemChooserListener() {

					@Override
					public final void onEmoItemSelected(AppEntry emoitem) {
						if (emoitem != null) {
							contentEdit.requestFocus();
							// selectionStart is saved when the emoji button is pressed and can be
							// -1 when the field has no selection, so it is clamped to 0 before
							// inserting.
							if (selectionStart < 0) {
								selectionStart = 0;
							}
							Editable edit = contentEdit.getEditableText();
							edit.insert(selectionStart, emoitem.label);
							EmojiSpanner.applyEmojiSpans(edit, CheckinActivity.this);
							// Moves the caret past the inserted label; for example caret 5 and a
							// 4-char label put it at 9, and storing that lets repeated picks
							// append in order.
							contentEdit.setSelection(selectionStart
									+ emoitem.label.length());
							selectionStart = contentEdit.getSelectionStart();
						}
					}
				});
	}

	/**
	 * Dispatches clicks by view id; the request codes used here pick the branch in
	 * onActivityResult.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.checkin_ok:
			// Without a stored user id the OK press does nothing.
			if (!TextUtils.isEmpty(UserPrefs.getUserId(this))) {
				if (place == null) {
					ToastUtils.showShort(this, getString(R.string.please_choose_a_place_to_post));
					return;
				}
				// Length is checked after trimming, so leading and trailing spaces don't count
				// against the 140 limit.
				String content = contentEdit.getText().toString().trim();
				if (content.length() > 140) {
					contentEdit
							.setError(getString(R.string.user_status_editor_content_length_error));
					ToastUtils.showShort(this, getString(R.string.user_status_editor_content_length_error));
				} else {
					hideKeyboard();
					String mentions = ImageUtils.joinUserIds(friends);
					// The activity finishes whether or not a task was started, so the result
					// toasts appear after the screen has closed.
					if (!posting) {
						new Thread(new CheckinTask(content, mentions)).start();
					}
					finish();
				}
			}
			break;
		case R.id.checkin_place_text: {
			hideKeyboard();
			Intent i = new Intent(this, PlaceChooserActivity.class);
			i.putExtra("place_item", place);
			i.putExtra("post_photo", false);
			i.putExtra("for_checkin", true);
			i.putExtra("no_choose_place_hint", true);
			// Request code 1000 routes the result to the place branch of onActivityResult; 2000
			// below routes to the friends branch.
			startActivityForResult(i, 1000);
			break;
		}
		case R.id.checkin_mentions_text: {
			hideKeyboard();
			Intent i = new Intent(CheckinActivity.this,
					FriendChooserActivity.class);
			// Passes the current selection so the chooser starts from it.
			i.putExtra("choosed_friends", friends);
			startActivityForResult(i, 2000);
			break;
		}
		case R.id.checkin_emo:
			// Saved before the panel opens so an emoji pick inserts at the caret the user left.
			selectionStart = contentEdit.getSelectionStart();
			if (bottomLayout.getVisibility() == View.VISIBLE) {
				bottomLayout.setVisibility(View.GONE);
				emoButton.setImageResource(R.drawable.emo_drawable);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Closing the panel brings the keyboard back and returns focus to the text.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
						InputMethodManager.HIDE_NOT_ALWAYS);
				contentEdit.requestFocus();
			} else {
				hideKeyboard();
				bottomLayout.setVisibility(View.VISIBLE);
				emoButton.setImageResource(R.drawable.emo_selected_drawable);
				// Scrolls the panel into view once the hidden keyboard has let the layout settle.
				handler.postDelayed(new Runnable() {

					@Override
					public final void run() {
						contentScroll.scrollTo(0, bottomLayout.getBottom());
					}
				}, 300);
			}
			break;

		}
	}

	/**
	 * Caret offset for the next emoji insert; set by the emoji button and advanced after each
	 * insert.
	 */
	private int selectionStart = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results leave place, poiItems and friends as they were.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1000:
			{
				PlaceRef pl = data.getParcelableExtra("place_item");
				// Only a non-null place or a non-empty POI list replaces the current one, so a
				// result without them keeps the previous choice.
				if (pl != null) {
					place = pl;
				}
				String poiTs = data.getStringExtra("poi_items");
				if (!TextUtils.isEmpty(poiTs)) {
					poiItems = poiTs;
				}
				
				if (place != null && !TextUtils.isEmpty(place.name)) {
					placeText.setText(place.name);
				} else {
					placeText.setText(R.string.place_chooser_activity_label);
				}
				break;
			}
			case 2000:
			{
				ArrayList<UserBrief> users = data.getParcelableArrayListExtra("choosed_friends");
				UserBrief u = null;
				// A null list keeps the current friends; a non-null one replaces them, skipping
				// null entries.
				if (users != null) {
					friends.clear();
					for (int i = 0; i < users.size(); i++) {
						u = users.get(i);
						if (u != null) {
							friends.add(u);
						}
					}
					if (friends == null || friends.size() == 0) {
						mentionsText.setText(R.string.checkin_with_somebody);
					} else {
						// Shows at most three names. With five friends the first three names are
						// joined by the separator and the more-than-three template also gets the
						// count 5; with two friends both names go into the plain template.
						final int minFriends = Math.min(3, friends.size());
						StringBuffer buffer = new StringBuffer();
						for (int i = 0; i < minFriends; i++) {
							u = friends.get(i);
							if (u != null && !TextUtils.isEmpty(u.name)) {
								buffer.append(u.name);
								if (i != minFriends - 1) {
									buffer.append(getString(R.string.feed_collection_sperate));
								}
							}
						}
						if (friends.size() > minFriends) {
							mentionsText.setText(getString(R.string.checkin_with_somebody_more_than_three_template, buffer.toString(), friends.size()));
						} else {
							mentionsText.setText(getString(R.string.checkin_with_somebody_template, buffer.toString()));
						}
					}
				}
				break;
			}
			}
		}
	}

	/**
	 * Posts a new place to "places" with name, address and coordinates, and builds a Place2 only
	 * when the response has an "id". A network failure sends message 0; any failure returns null.
	 */
	private Place2 createPlace(String name, String address, Location loc) {
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("name", name));
			params.add(new BasicNameValuePair("address", address));
			double longitude = 0, latitude = 0;
			// -1 means no accuracy. Accuracy is sent only when positive and not Float.MAX_VALUE,
			// so a null location sends long and lat as 0 with no accuracy.
			float locAccuracy = -1.0f;
			if (loc != null) {
				longitude = loc.getLongitude();
				latitude = loc.getLatitude();
				locAccuracy = loc.getAccuracy();
			}
			params.add(new BasicNameValuePair("long", Double
					.toString(longitude)));
			params.add(new BasicNameValuePair("lat", Double.toString(latitude)));
			if (locAccuracy != Float.MAX_VALUE && locAccuracy > 0) {
				params.add(new BasicNameValuePair("loc_accuracy", Float
						.toString(locAccuracy)));
			}
			String url = new UrlBuilder().appendPath("places").toString();
			String oauthToken = ImageUtils.getOauthToken(this);
			JSONObject result = NetUtils.postJson(this, url, oauthToken, params);

			if (result != null && result.has("id")) {
				String picture = result.optString("picture");
				String id = result.optString("id");
				Place2 pPlace = new Place2();
				pPlace.id = id;
				pPlace.name = name;
				pPlace.address = address;
				pPlace.longitude = longitude;
				pPlace.latitude = latitude;
				pPlace.author = new UserBrief(UserPrefs.getUserId(this), UserPrefs.getUserName(this));
				pPlace.picture = picture;
				// Seconds since the epoch, not milliseconds.
				pPlace.updatedAt = System.currentTimeMillis()/1000l;
				pPlace.participantCount = 0;
				pPlace.custom = true;
				return pPlace;
			}
		} catch (NetUtils.NetworkException e) {
			handler.sendEmptyMessage(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds and posts one check-in off the UI thread; content and mentions are captured when OK
	 * is pressed, while place and poiItems are read from the activity when it runs.
	 */
	private class CheckinTask implements Runnable
	{
		private String content;
		private String mentionIds;

		public CheckinTask(String content, String mentionIds) {
			super();
			this.content = content;
			this.mentionIds = mentionIds;
		}

		@Override
		public final void run() {
			try {
				List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
				// Empty content is left out of the request rather than sent blank.
				if (!TextUtils.isEmpty(content)) {
					nvps.add(new BasicNameValuePair("content", content));
				}
				Location loc = UserPrefs.getSavedLocation(CheckinActivity.this);
				posting = true;
				// Chooses the place_id source: create a new place, resolve a POI, or use the
				// existing place id.
				if (place.newPlace) {
					// The place does not exist on the server yet: create it first
					if (loc == null) {
						// A new place needs a saved location; without one the task reports failure
						// and posts nothing.
						handler.sendEmptyMessage(2);
						return;
					}
					Place2 pPlace = createPlace(place.name, place.address, loc);
					if (pPlace != null) {
						nvps.add(new BasicNameValuePair("place_id", pPlace.id));
					}
				} else if (place.poiBased) {
					// Resolve the chosen POI to a place id
					String placeId = null;
					String poiId = place.id;
					String poiTs = poiItems;
					String oauthToken = UserPrefs.getOauthToken(CheckinActivity.this);
					// The lookup needs both the POI id and the POI list; otherwise placeId stays
					// null and the task ends with message 2.
					if (!TextUtils.isEmpty(poiId) && !TextUtils.isEmpty(poiTs)) {
						String url = new UrlBuilder().appendPath("pois").toString();
						List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						params.add(new BasicNameValuePair("poi_id", poiId));
						params.add(new BasicNameValuePair("pois", poiTs));
						JSONObject result = NetUtils.postJson(CheckinActivity.this, url, oauthToken, params);
						if (result != null) {
							placeId = result.optString("place_id");
						}
					}
					if (!TextUtils.isEmpty(placeId)) {
						nvps.add(new BasicNameValuePair("place_id", placeId));
					} else {
						handler.sendEmptyMessage(2);
						return;
					}
				} else {
					nvps.add(new BasicNameValuePair("place_id", place.id));
				}
				// Coordinates are added only when the saved location passes isValidLocation.
				if (loc != null && ImageUtils.isValidLocation(loc)) {
					nvps.add(new BasicNameValuePair("long", String.valueOf(loc
							.getLongitude())));
					nvps.add(new BasicNameValuePair("lat", String.valueOf(loc
							.getLatitude())));
					nvps.add(new BasicNameValuePair("loc_accuracy", String
							.valueOf(loc.getAccuracy())));
				}
				if (!TextUtils.isEmpty(mentionIds)) {
					nvps.add(new BasicNameValuePair("mention_ids", mentionIds));
				}
				String url = new UrlBuilder().appendPath("checkins").toString();
				JSONObject result = NetUtils.postJson(CheckinActivity.this, url, UserPrefs
						.getOauthToken(CheckinActivity.this), nvps);

				// Success is judged only by an "id" in the response.
				if (result != null && result.has("id")) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				// Any exception, network errors included, is reported as code 0; finally clears
				// posting on every path, early returns included.
				posting = false;
				handler.sendEmptyMessage(0);
			} finally {
				posting = false;
			}
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Uses the text field's window token, so it hides the keyboard only for this window.
		imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
	}
	
	@Override
	public void onBackPressed() {
		// Back closes an open emoji panel first; a second press leaves the activity.
		if (bottomLayout.getVisibility() == View.VISIBLE) {
			bottomLayout.setVisibility(View.GONE);
			emoButton.setImageResource(R.drawable.emo_drawable);
		} else {
			super.onBackPressed();
		}
	}

}
