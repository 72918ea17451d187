/*
 * Lets the user pick a place near a location, then either publishes a photo to that place or
 * returns the choice to the caller (optionally starting a check-in). onCreate reads the intent and
 * may reverse-geocode the location on a thread. NearbyLoadTask then fetches the server's nearby
 * places and posts MultiSearchTask, whose Baidu POI callbacks in PoiSearchListener page through
 * results and end by posting ShowFilteredTask to build the list. A keyword search follows the same
 * path through SearchTask, PoiSearchTask and ShowResultsTask. Worker threads and map callbacks
 * share the item lists, selectedItem and the loading flags with the UI thread, and they reach
 * views only through uiHandler. Baidu requests go through the application-wide queue in
 * ImageTalkApplication, where each finished callback dequeues its request and starts the next one.
 */
package com.dordador.imagetalk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.dordador.util.AppConfig;
import com.dordador.util.DistanceFormatter;
import com.dordador.util.FileCache;
import com.dordador.util.GeoUtils;
import com.dordador.util.ImageUtils;
import com.dordador.util.Logger;
import com.dordador.util.NetUtils;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.Photo3;
import com.dordador.imagetalk.model.PhotoGroup;
import com.dordador.imagetalk.model.Place2;
import com.dordador.imagetalk.model.PlaceRef;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.view.XViewAnimator;
import com.dordador.widget.PagedAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces so one instance handles the buttons, the per-row check icons
 * (found through the view tag set in PlaceAdapter.getView) and taps on whole list rows.
 */
public class PlaceChooserActivity extends NetworkBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * "学校" "餐饮" "购物" "娱乐" "风景" "住宿" "生活" "交通" "公司企业" "住宅"
	 */
	private static final String[] searchCategories = { "学校", "餐饮", "购物", "娱乐",
			"风景", "住宿", "生活", "交通", "公司企业", "住宅" };

	/**
	 * A single shared stateless comparator, used to sort every list of PlaceItem by the distance
	 * each item cached when it was built.
	 */
	static final DistanceComparator distanceComparator = new DistanceComparator();

	/**
	 * Created while the activity is being constructed on the main thread, so worker threads send
	 * codes here to touch views. The codes are: 100/200/300 for keyword-search progress, done and
	 * failure; 1000/2000/3000 for photo posting; 10000/20000/30000 for place creation; and 1 for a
	 * network error.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			PlaceChooserActivity activity = PlaceChooserActivity.this;

			switch (msg.what) {
			case 100:
				progressDialog.setTitle(R.string.find);
				progressDialog.setMessage(getString(R.string.finding));
				progressDialog.show();
				break;
			case 200:
				progressDialog.dismiss();
				break;
			case 300:
				ToastUtils.showShort(PlaceChooserActivity.this,
						getString(R.string.find_faield));
				progressDialog.dismiss();
				break;
			case 1000:
				progressDialog.setTitle(R.string.post_photo_activity_label);
				progressDialog.setMessage(getString(R.string.posting_photo));
				progressDialog.show();
				break;
			case 2000:
				progressDialog.dismiss();
				ToastUtils.showShort(activity,
						getString(R.string.post_photo_succeed));

				// Case 2000 relies on PublishPhotoTask setting postedPhoto before it sends this
				// code. The handler shows a one-photo viewer, returns the photo as the result and
				// closes the chooser.
				ImageUtils.saveLatestPostedPhoto(activity, postedPhoto);

				Intent intent = new Intent(activity,
						PlacePhotosViewerActivity.class);

				ArrayList<Photo3> photos = new ArrayList<Photo3>();
				photos.add(postedPhoto);

				ArrayList<UserBrief> users = new ArrayList<UserBrief>();
				users.add(new UserBrief(UserPrefs.getUserId(activity),
						UserPrefs.getUserName(activity)));

				// Wraps the single posted photo and the current user in a group. The time argument
				// is in seconds, to match the other server timestamps set in this class.
				PhotoGroup photoGroup = new PhotoGroup(postedPhoto.placeId,
						postedPhoto.placeName, postedPhoto.placeAddress, 0,
						System.currentTimeMillis() / 1000, 1, photos,
						photoLatitude, photoLongitude);
				intent.putExtra("place_photo_info", photoGroup);
				intent.putExtra("image_event_pref_img_uuid", photoGroup.id);
				activity.startActivity(intent);

				Intent data = new Intent();
				data.putExtra("photo_info", postedPhoto);
				activity.setResult(RESULT_OK, data);

				activity.finish();
				break;
			case 3000:
				progressDialog.dismiss();
				ToastUtils.showShort(activity,
						getString(R.string.post_photo_failed));
				break;
			case 10000:
				progressDialog.setTitle(R.string.place_create_activity_label);
				progressDialog.setMessage(getString(R.string.creating_place));
				progressDialog.show();

				break;
			// Case 20000 merges the selected place into the cached nearest-places JSON so that
			// later screens see it. It skips the add when a nearby item already has the same id,
			// and it builds a fresh {"data":[place]} object when nothing is cached.
			case 20000:
				progressDialog
						.setMessage(getString(R.string.create_place_succeed));

				if (!postPhoto) {
					JSONObject placeJson = null;
					JSONArray places = null;
					Place2 createdPlace = null;
					// check latest nearest places
					placeJson = FileCache.getNearstPlaces();
					if (placeJson != null) {
						places = placeJson.optJSONArray("data");

						if (places != null && selectedItem != null) {
							createdPlace = selectedItem.placeRecord.place;
							boolean isExist = false;
							for (int i = 0; i < nearbyItems.size(); i++) {
								if (nearbyItems.get(i).placeRecord.place.id
										.equals(createdPlace.id)) {
									isExist = true;
								}
							}

							if (!isExist) {
								places.put(createdPlace.toJson());
							}
						}
					} else if (selectedItem != null) {
						try {
							placeJson = new JSONObject();
							places = new JSONArray();
							places.put(selectedItem.placeRecord.place.toJson());
							placeJson.put("data", places);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// refresh persistent cache
					FileCache.setNearstPlaces(placeJson);
				}
				break;
			case 30000:
				progressDialog.dismiss();
				ToastUtils.showShort(activity,
						getString(R.string.create_place_failed));
				break;
			// Code 1 is sent from every catch of NetUtils.NetworkException in this class. It only
			// dismisses the dialog and shows a toast.
			case 1:
				progressDialog.dismiss();
				ToastUtils.showShort(activity,
						getString(R.string.network_connection_occured_error));
				break;
			}
		}
	};

	private ProgressDialog progressDialog;

	ListView placeListView;
	EditText searchInput;
	Geocoder geocoder;
	PagedAdapter<Identifiable> pagedAdapter;
	private View createPlaceLayout;

	TextView cannotFindHint;
	View createPlaceHint;
	private TextView createPlaceHintText;
	View tipNextButton;
	View tipDoneLayout;
	private ImageView newPlaceChecked;
	private View createPlaceTip;

	/**
	 * Origin for every distance and every search in this activity. When it is still null at the
	 * end of onCreate, the activity finishes at once.
	 */
	Location currentLocation;
	/**
	 * Place passed in by the caller. filterPlaces pre-checks the row with a matching id, and the
	 * first row tap or check-icon tap clears it.
	 */
	PlaceRef initialPlace;

	/**
	 * True means the OK button publishes photoInfo. False means OK returns the chosen place (plus
	 * the POI list) to the caller or to CheckinActivity.
	 */
	private boolean postPhoto = true;

	/**
	 * These three address parts come from preferences, from the Geocoder thread in initFromIntent,
	 * or from onGetAddrResult. streetName feeds defaultStreet and the new-place address hint.
	 */
	String localityName;
	String streetName;
	String cityName;

	/**
	 * The current choice: either a row's PlaceItem or newPlaceItem. The code keeps at most one of
	 * these checked and stores it here.
	 */
	PlaceItem selectedItem;

	List<PoiDistance> poiDistances = new ArrayList<PoiDistance>();
	/**
	 * Paging state from the first nearby server response. ShowFilteredTask hands it to
	 * PagedAdapter so that scrolling loads further pages through SearchPlacesTask.
	 */
	PagedAdapter.PagingInfo nearbyPaging;
	PagedAdapter.PageRequest nearbyRequest;

	private String searchKeyword;
	private PagedAdapter.PagingInfo searchPaging;
	private PagedAdapter.PageRequest searchRequest;

	private double photoLatitude;
	private double photoLongitude;

	private void initFromIntent() {
		initialPlace = getIntent().getParcelableExtra("place_item");
		postPhoto = getIntent().getBooleanExtra("post_photo", true);
		photoInfo = getIntent().getParcelableExtra("photo_info");

		// In pick mode, the location and address parts are read back from what earlier geocoding
		// saved. In post mode, only a location built from the photo's coordinates is set, so the
		// address fields stay empty and geocoding below runs.
		if (!postPhoto) {
			currentLocation = UserPrefs.getSavedLocation(this);
			streetName = PreferenceManager.getDefaultSharedPreferences(this)
					.getString("street_road", "");
			cityName = UserPrefs.getAddress(this);
			localityName = PreferenceManager.getDefaultSharedPreferences(this)
					.getString("address_locality", "");
		}	else if (photoInfo != null) {
				currentLocation = new Location(
						"constructed_location_provider");
				currentLocation
						.setLongitude(photoInfo.longitude);
				currentLocation
						.setLatitude(photoInfo.latitude);
			}

		if (geocoder == null) {
			geocoder = new Geocoder(this);
		}

		// Geocodes only when a location exists and at least one address part is missing. The
		// Geocoder call blocks, so it runs on its own thread.
		if (currentLocation != null
				&& (TextUtils.isEmpty(cityName)
						|| TextUtils.isEmpty(localityName) ||
				TextUtils.isEmpty(streetName))) {
			// Posted instead of run directly, because initFromIntent is called before
			// setContentView and the loading views do not exist yet. The post runs after onCreate
			// returns.
			uiHandler.post(new ShowLoadingTask());

			// Copied into a final local so the anonymous Runnable can capture it.
			final Location location = currentLocation;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Asks for at most one address. Each loop pass overwrites the three
						// fields, so the last non-null address read wins unless a street is found.
						List<Address> addresses = geocoder.getFromLocation(
								location.getLatitude(),
								location.getLongitude(), 1);
						if (addresses != null) {
							for (int i = 0; i < addresses.size(); i++) {
								Address addr = addresses.get(i);
								if (addr != null) {
									localityName = addr.getSubLocality();
									cityName = addr.getLocality();
									streetName = addr.getThoroughfare();

									// Accepts the first address that has a street. The house
									// number is appended with no separator, so "X Road" plus "12"
									// becomes "X Road12". It then saves the parts under the same
									// preference keys that initFromIntent reads in pick mode.
									if (!TextUtils.isEmpty(streetName)) {
										String subThoroughfare = addr
												.getSubThoroughfare();
										if (!TextUtils.isEmpty(subThoroughfare)) {
											streetName = streetName
													+ subThoroughfare;
										}

										UserPrefs
												.saveAddress(
														PlaceChooserActivity.this,
														cityName);

										Editor pref = PreferenceManager
												.getDefaultSharedPreferences(
														PlaceChooserActivity.this)
												.edit();
										pref.putString("address_locality",
												localityName);
										pref.putString("street_road",
												streetName);
										pref.commit();

										break;
									}
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

					uiHandler.post(new HideLoadingTask());
				}
			}).start();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// try to reset search queue
		ImageTalkApplication.requests.clear();

		ImageTalkApplication app = (ImageTalkApplication) getApplication();
		// The map manager lives on the application object and is created lazily here and again in
		// onStart. Both places turn off the SDK's own providers 0 and 1 before use.
		if (app.mapManager == null) {
			app.mapManager = new BMapManager(getApplication());
			app.mapManager
					.init("YOUR_BAIDU_MAP_KEY",
							new ImageTalkApplication.GeneralErrorListener());

			// disable providers
			MKLocationManager locManager = app.mapManager.getLocationManager();
			if (locManager != null) {
				locManager.disableProvider(0);
				locManager.disableProvider(1);
			}
		}
		app.mapManager.start();

		// Each POI page holds up to 10 results. With the 50-result cap in PoiSearchListener, one
		// search reads several pages through goToPoiPage.
		MKSearch.setPoiPageCapacity(10);
		mkSearch = new MKSearch();

		// Must run before the currentLocation check at the end of onCreate, because it decides
		// whether a location exists at all.
		initFromIntent();

		noChooseHint = getIntent()
				.getBooleanExtra("no_choose_place_hint", false);

		forCheckin = getIntent().getBooleanExtra("for_checkin", false);

		fromMain = getIntent().getBooleanExtra("from_main", false);

		setContentView(R.layout.place_chooser);

		searchInput = (EditText) findViewById(R.id.place_chooser_search_input);
		placeListView = (ListView) findViewById(R.id.place_chooser_place_list);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		cannotFindHint = (TextView) findViewById(R.id.place_chooser_cannot_find_place_hint);
		cannotFindHint.setVisibility(View.GONE);
		createPlaceHint = findViewById(R.id.place_chooser_create_place_hint);
		createPlaceHint.setVisibility(View.GONE);
		newPlaceNameText = (TextView) findViewById(R.id.place_chooser_new_place_item_name);
		newPlaceAddressText = (TextView) findViewById(R.id.place_chooser_new_place_item_address);
		createPlaceLayout = findViewById(R.id.place_chooser_operate_create_new_place_layout);
		newPlaceChecked = (ImageView) findViewById(R.id.place_chooser_new_place_checked);

		locationLoadingHint = findViewById(R.id.place_chooser_location_loading_hint);
		locationLoadingText = (TextView) findViewById(R.id.place_chooser_location_loading_hint_text);
		locationLoadFailedHint = findViewById(R.id.place_chooser_location_load_failed_hint);
		placeContent = findViewById(R.id.place_chooser_content);
		createPlaceHintText = (TextView) findViewById(R.id.place_chooser_create_place_hint_text);
		createPlaceTip = findViewById(R.id.place_chooser_create_place_tip);

		tipAnimator = (XViewAnimator)findViewById(R.id.place_chooser_tip_animator);

		// Four tip pages. The page listener below hides the animator and shows the done layout
		// once the last one is reached.
		tipAnimator.addView(getLayoutInflater().inflate(R.layout.tip1, null));
		tipAnimator.addView(getLayoutInflater().inflate(R.layout.tip2, null));
		tipAnimator.addView(getLayoutInflater().inflate(R.layout.tip3, null));
		tipAnimator.addView(getLayoutInflater().inflate(R.layout.tip4, null));

		tipNextButton = findViewById(R.id.place_chooser_create_place_tip_next);

		tipNextButton.setVisibility(View.VISIBLE);
		tipDoneLayout = findViewById(R.id.place_chooser_tip_done_hint_layout);
		tipDoneLayout.setVisibility(View.GONE);

		if (noChooseHint) {
			findViewById(R.id.place_chooser_help).setVisibility(View.GONE);
		}

		// Every edit rebuilds the list locally from the data already loaded, with no network call.
		// ShowFilteredTask does nothing once usingSearchPoi is true, so after a keyword search,
		// typing no longer refilters.
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (nearbyItems != null) {
					ShowFilteredTask showFilteredTask = new ShowFilteredTask();
					showFilteredTask.run();
				}
			}
		});

		placeListView.setOnItemClickListener(this);

		tipAnimator.setAnimatorListener(new XViewAnimator.OnPageChangedListener() {
			@Override
			public void onPageChanged(int whichView) {
				// Page indexes start at 0, so with four children the tip ends when page 3 is
				// shown.
				if (whichView >= (tipAnimator.getChildCount()-1)){
					tipAnimator.setVisibility(View.GONE);
					tipNextButton.setVisibility(View.GONE);
					tipDoneLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		// Loading starts only when a location exists. Without one, the toast text depends on
		// forCheckin and the screen closes.
		if (currentLocation != null) {
			if (!loadingNearby) {
				new Thread(new NearbyLoadTask()).start();
			}
		} else {
			if (forCheckin) {
				ToastUtils.showLong(this,
						getString(R.string.has_no_location_to_checkin));
			} else {
				ToastUtils.showLong(this,
						getString(R.string.photo_has_no_location_to_post));
			}
			finish();
		}
	}

	private boolean noChooseHint = false;
	private boolean forCheckin = false;
	private boolean fromMain = false;
	XViewAnimator tipAnimator;
	private TextView locationLoadingText;


	/**
	 * Recreates the shared map manager if the application dropped it while stopped. start() here
	 * is paired with stop() in onStop.
	 */
	@Override
	protected void onStart() {
		// restore baidu map service
		super.onStart();

		ImageTalkApplication app = (ImageTalkApplication) getApplication();
		if (app.mapManager == null) {
			app.mapManager = new BMapManager(getApplication());
			app.mapManager
					.init("YOUR_BAIDU_MAP_KEY",
							new ImageTalkApplication.GeneralErrorListener());

			// disable providers
			MKLocationManager locManager = app.mapManager.getLocationManager();
			if (locManager != null) {
				locManager.disableProvider(0);
				locManager.disableProvider(1);
			}
		}
		if (app.mapManager != null) {
			app.mapManager.start();
		}
	}

	@Override
	protected void onStop() {
		// stop baidu map service
		ImageTalkApplication app = (ImageTalkApplication) getApplication();
		if (app.mapManager != null) {
			app.mapManager.stop();
		}

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Drops queued Baidu requests so none are executed later with this activity's listener
		// after it is gone.
		ImageTalkApplication.requests.clear();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.place_chooser_ok:
			ImageUtils.hideKeyboard(this, searchInput);
			// Posting needs a selection. photoPosting stops a second tap from starting a parallel
			// upload while PublishPhotoTask runs.
			if (postPhoto) {
				if (selectedItem == null) {
					ToastUtils.showShort(
							this,
							getString(R.string.please_choose_a_place_to_post));
					return;
				}

				Photo3 photo = photoInfo;
				PlaceItem item = selectedItem;
				if (photo != null && item != null && !photoPosting) {
					new Thread(new PublishPhotoTask(photo, item)).start();
				}

			} else {
				// In pick mode, the result carries the chosen place together with its poiBased and
				// newPlace flags. The POI list comes from whichever search built the current list,
				// so the caller can resolve POI-based choices.
				Intent data = new Intent();
				if (selectedItem != null) {
					Place2 place = selectedItem.placeRecord.place;

					PlaceRef placeItem = new PlaceRef(place.id, place.name,
							place.address);
					placeItem.poiBased = selectedItem.placeRecord.poiBased;
					placeItem.newPlace = selectedItem.isNewPlace;

					data.putExtra("place_item", placeItem);
				}

				if (usingSearchPoi) {
					if (searchPoiResults != null) {
						data.putExtra("poi_items",
								poiListToJson(searchPoiResults).toString());
					}
				} else {
					if (poiResults != null) {
						data.putExtra("poi_items",
								poiListToJson(poiResults).toString());
					}
				}

				// A check-in falls back to initialPlace when nothing is selected and refuses only
				// when both are missing.
				if (forCheckin) {
					if (selectedItem == null) {
						if (initialPlace == null) {
							ToastUtils
									.showShort(
											this,
											getString(R.string.please_choose_a_place_to_checkin));
							return;
						}

						data.putExtra("place_item", initialPlace);
					}

					if (fromMain) {
						// finish() only marks the activity to close, so the following
						// startActivity still launches CheckinActivity with the same extras and
						// for_checkin set.
						finish();
						data.setClass(this, CheckinActivity.class);
						data.putExtra("for_checkin", true);
						startActivity(data);
					} else {
						setResult(RESULT_OK, data);
						finish();
					}
				} else {
					setResult(RESULT_OK, data);
					finish();
				}
			}
			break;
		// Starts a keyword search only when the location is known, no search is running, and the
		// trimmed text is not empty.
		case R.id.place_chooser_find:
			if (currentLocation == null) {
				ToastUtils.showShort(this,
						getString(R.string.loading_current_location));
				return;
			}

			if (!searchingText) {
				String keyword = searchInput.getText().toString().trim();
				if (!TextUtils.isEmpty(keyword)) {
					searchKeyword = keyword;
					new Thread(new SearchTask(searchKeyword, currentLocation))
							.start();
				}
			}
			break;
		case R.id.place_chooser_location_load_failed_hint_refresh:
			// Only swaps the hint views back to the loading state; no load is started here.
			locationLoadingHint.setVisibility(View.VISIBLE);
			placeContent.setVisibility(View.GONE);
			locationLoadFailedHint.setVisibility(View.GONE);

			break;
		case R.id.place_chooser_new_place_checked:
			toggleNewPlaceChecked();
			break;
		case R.id.place_chooser_consummate_new_place:
			// Opens the managed name dialog. onPrepareDialog refills its field from the current
			// new-place name each time it is shown.
			showDialog(1000);
			break;
		case R.id.place_chooser_create_new_place:
			createNewPlace();
			break;
		case R.id.place_chooser_help:
			showCreatePlaceTip(true);
			break;
		case R.id.place_chooser_create_place_tip_next:
			tipAnimator.showRightNext();
			break;
		case R.id.place_chooser_create_place_tip_i_got_it:
			showCreatePlaceTip(false);
			tipAnimator.showFirstView();
			break;
		case R.id.place_item_checked: {
			// The tag is the PlaceItem that PlaceAdapter.getView bound to this check icon.
			PlaceItem placeItem = (PlaceItem) v.getTag();

			if (pagedAdapter != null) {
				selectItem(placeItem);

			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Toggles the user-made place and unchecks every list row, so the list and the new place are
	 * never checked at the same time. Unchecking the new place leaves nothing selected.
	 */
	private void toggleNewPlaceChecked() {
		if (newPlaceItem != null) {
			newPlaceItem.checked = !newPlaceItem.checked;
			if (newPlaceItem.checked) {
				selectedItem = newPlaceItem;
			} else {
				selectedItem = null;
			}
		}

		if (pagedAdapter != null) {
			for (int i = 0; i < pagedAdapter.getCount(); i++) {
				PlaceItem item = (PlaceItem) pagedAdapter
						.getItem(i);
				if (item != null) {
					item.checked = false;
				}
			}

			pagedAdapter.notifyDataSetChanged();
		}

		updateNewPlaceIcon();
	}

	/**
	 * Called after a list row is chosen, so the new-place icon no longer shows as checked.
	 */
	private void uncheckNewPlace() {
		if (newPlaceItem != null) {
			newPlaceItem.checked = false;
		}

		updateNewPlaceIcon();
	}

	private void updateNewPlaceIcon() {
		// update new place display
		if (newPlaceItem != null) {
			if (newPlaceItem.checked) {
				newPlaceChecked.setImageResource(R.drawable.icon_checked);
			} else {
				newPlaceChecked.setImageResource(R.drawable.icon_unchecked);
			}
		}
	}

	/**
	 * Builds a local, unsaved place with an empty id, the entered name and the current street.
	 * PublishPhotoTask creates it on the server later, because its id is empty and isNewPlace is
	 * set.
	 */
	private void createNewPlace() {
		Place2 place = new Place2();
		place.address = defaultStreet();
		place.name = newPlaceNameText.getText().toString().trim();
		if (currentLocation != null) {
			place.longitude = currentLocation.getLongitude();
			place.latitude = currentLocation.getLatitude();
		}

		// Not POI-based and already checked. It becomes the selection and replaces the create
		// button with its check icon.
		newPlaceItem = new PlaceItem(new PlaceRecord(place, false), true);
		newPlaceItem.isNewPlace = true;
		selectedItem = newPlaceItem;
		createPlaceLayout.setVisibility(View.GONE);
		newPlaceChecked.setImageResource(R.drawable.icon_checked);
		newPlaceChecked.setVisibility(View.VISIBLE);
		if (pagedAdapter != null) {
			for (int i = 0; i < pagedAdapter.getCount(); i++) {
				PlaceItem item = (PlaceItem) pagedAdapter
						.getItem(i);
				if (item != null) {
					item.checked = false;
				}
			}

			pagedAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds the list of nearby places and POIs, filtered by the keyword when
	 * one is given, sorted by distance.
	 */
	private ArrayList<Identifiable> filterPlaces(String keyword) {
		ArrayList<PlaceItem> items = new ArrayList<PlaceItem>();
		// With no keyword, every nearby item and every POI is listed. A row is pre-checked when
		// its id equals initialPlace's id, and for POIs that id is the poiKey string.
		if (TextUtils.isEmpty(keyword)) {
			if (nearbyItems != null) {
				for (int i = 0; i < nearbyItems.size(); i++) {
					PlaceItem item = nearbyItems.get(i);
					if (initialPlace != null
							&& initialPlace.id.equals(item.placeRecord.place.id)) {
						item.checked = true;
					} else {
						item.checked = false;
					}
					items.add(item);
				}
			}

			if (poiResults != null) {
				for (int i = 0; i < poiResults.size(); i++) {
					MKPoiInfo poiInfo = poiResults.get(i);
					if (poiInfo != null) {
						if (initialPlace != null
								&& initialPlace.id.equals(poiKey(poiInfo))) {
							// POI rows are rebuilt on each call, so their checked state does not
							// carry over from earlier lists, unlike the reused nearbyItems.
							items.add(new PlaceItem(toPlaceRecord(poiInfo), true));
						} else {
							items.add(new PlaceItem(toPlaceRecord(poiInfo), false));
						}
					}
				}
			}
		} else {
			// A keyword keeps only names that contain it, using a case-sensitive substring test.
			// For example, "Park" matches "Central Park" but not "park".
			if (nearbyItems != null) {
				for (int i = 0; i < nearbyItems.size(); i++) {
					PlaceItem item = nearbyItems.get(i);
					item.checked = false;
					if (item != null) {
						Place2 place = item.placeRecord.place;
						if (!TextUtils.isEmpty(place.name)
								&& place.name.indexOf(keyword) != -1) {
							items.add(item);
						}
					}
				}
			}

			if (poiResults != null) {
				for (int i = 0; i < poiResults.size(); i++) {
					MKPoiInfo poiInfo = poiResults.get(i);
					if (poiInfo != null && !TextUtils.isEmpty(poiInfo.name)
							&& poiInfo.name.indexOf(keyword) != -1) {
						items.add(new PlaceItem(toPlaceRecord(poiInfo), false));
					}
				}
			}
		}

		// Sorts by distance first, then moves an exact name match to the top and selects it.
		// Without a keyword, selectMatchingItem changes nothing.
		Collections.sort(items, distanceComparator);
		selectMatchingItem(items, keyword);

		// Copied into a list of Identifiable because PlaceAdapter takes List<Identifiable>, and an
		// ArrayList<PlaceItem> cannot be passed as one.
		ArrayList<Identifiable> filteredList = new ArrayList<Identifiable>();
		for (int i = 0; i < items.size(); i++) {
			filteredList.add(items.get(i));
		}
		return filteredList;
	}

	/**
	 * Clears the selection and builds the unfiltered list of nearby places
	 * and POIs, sorted by distance.
	 */
	private ArrayList<Identifiable> listAllPlaces() {
		// Unlike filterPlaces, this clears the selection and pre-checks nothing, not even
		// initialPlace.
		selectedItem = null;
		ArrayList<PlaceItem> items = new ArrayList<PlaceItem>();
		if (nearbyItems != null) {
			for (int i = 0; i < nearbyItems.size(); i++) {
				PlaceItem item = nearbyItems.get(i);
				item.checked = false;
				if (item != null) {
					items.add(item);
				}
			}
		}

		if (poiResults != null) {
			for (int i = 0; i < poiResults.size(); i++) {
				MKPoiInfo poiInfo = poiResults.get(i);
				if (poiInfo != null) {
					items.add(new PlaceItem(toPlaceRecord(poiInfo), false));
				}
			}
		}

		Collections.sort(items, distanceComparator);

		ArrayList<Identifiable> allList = new ArrayList<Identifiable>();
		for (int i = 0; i < items.size(); i++) {
			allList.add(items.get(i));
		}
		return allList;
	}

	private int selectMatchingItem(ArrayList<PlaceItem> placeItems,
			String keyword) {
		// Returns the index the first exact name match had before it was moved, or -1. For
		// example, [A, B, C] with keyword "C" becomes [C, A, B] and returns 2. With a keyword but
		// no match, the selection is cleared. With no keyword, the selection is left as it is.
		if (placeItems != null && !TextUtils.isEmpty(keyword)) {
			for (int i = 0; i < placeItems.size(); i++) {
				PlaceItem placeItem = placeItems.get(i);
				if (placeItem.placeRecord.place.name.equals(keyword)) {
					// move the exact match to the top and select it
					placeItems.remove(i);
					placeItem.checked = true;
					selectedItem = placeItem;
					placeItems.add(0, placeItem);
					return i;
				}
			}

			selectedItem = null;
			return -1;
		}

		return -1;
	}

	/**
	 * Turns a Baidu POI into a place whose id is its poiKey. It builds a readable address and
	 * converts the Baidu coordinates back to raw ones so they can be compared with
	 * currentLocation.
	 */
	private PlaceRecord toPlaceRecord(final MKPoiInfo poiInfo) {
		Place2 p = new Place2();
		p.id = poiKey(poiInfo);
		p.name = poiInfo.name;

		String address = localityName;
		String city = "";
		String fullAddress = "";
		if (poiInfo != null) {
			city = poiInfo.city;
			fullAddress = poiInfo.address;
			// A POI without an address falls back to the current street, which may itself be "".
			if (TextUtils.isEmpty(fullAddress)) {
				fullAddress = defaultStreet();
			} else if (TextUtils.isEmpty(address)) {
				if (!TextUtils.isEmpty(city)) {
					if (fullAddress.startsWith(city)) {
						
					} else {
						fullAddress = city + " " + fullAddress;
					}
				}
			} else {
				// Finds the last space-separated locality token that the POI address starts with,
				// then prepends the part of the locality before it. For example, locality "A B C"
				// and address "B Road 1" give prefix "B" at index 2, and the result is "A B Road
				// 1". A match on the first token (index 0) adds nothing.
				String[] candidates = address.split(" ");
				String prefix = "";
				if (candidates != null && candidates.length > 0) {
					for (String candidate : candidates) {
						if (!TextUtils.isEmpty(candidate)) {
							if (fullAddress.startsWith(candidate)) {
								prefix = candidate;
							}
						}
					}

					if (!TextUtils.isEmpty(prefix)) {
						int index = address.indexOf(prefix);
						if (index > 0) {
							fullAddress = address.substring(0, index) +
									fullAddress;
						}
					} else {
						// When no token matches and the address's first two characters do not
						// occur in the locality, every token except the last is prepended. For
						// example, locality "A B C" and address "Xy Road" give "A B Xy Road". The
						// length test keeps substring(0, 2) in range.
						if (fullAddress.length() > 2) {
							if (!address.contains(fullAddress.substring(0, 2))) {
								StringBuffer sb = new StringBuffer();

								for (int i = 0; i < candidates.length - 1; i++) {
									sb.append(candidates[i]).append(" ");
								}

								sb.append(fullAddress);
								fullAddress = sb.toString();
							}
						}
					}
				}
			}
		}

		p.address = fullAddress;

		// The Baidu-minus-raw offset is measured once at currentLocation and reused for every POI.
		// This treats the offset as constant near the user. poiListToJson and poiDistance fill the
		// same two fields the same way.
		if (latOffset == null
				|| lngOffset == null) {
			GeoPoint wgsPoint = new GeoPoint((int) (currentLocation
					.getLatitude() * 1E6),
					(int) (currentLocation.getLongitude() * 1E6));
			GeoPoint baiduPoint = CoordinateConvert
					.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(wgsPoint));

			latOffset = (baiduPoint.getLatitudeE6() - wgsPoint
					.getLatitudeE6()) / 1E6;
			lngOffset = (baiduPoint.getLongitudeE6() - wgsPoint
					.getLongitudeE6()) / 1E6;
		}

		// Subtracting the offset approximates raw coordinates. Since distanceToPlace measures from
		// currentLocation, POI distances and server-place distances are then on the same basis.
		double offsetLng = (poiInfo.pt.getLongitudeE6() / 1E6)
				- lngOffset;
		double offsetLat = (poiInfo.pt.getLatitudeE6() / 1E6)
				- latOffset;
		p.latitude = offsetLat;
		p.longitude = offsetLng;

		return new PlaceRecord(p, true);
	}

	/**
	 * Toggles the row equal to the tapped item and unchecks all others, so tapping a checked row
	 * clears the selection. The scan stops at the first null item.
	 */
	private void selectItem(PlaceItem itemToSelect) {
		if (pagedAdapter != null) {
			for (int i = 0; i < pagedAdapter.getCount(); i++) {
				PlaceItem item = (PlaceItem) pagedAdapter.getItem(i);
				if (item == null) {
					break;
				}

				if (item.equals(itemToSelect)) {
					item.checked = !item.checked;
					if (item.checked) {
						selectedItem = item;
					} else {
						selectedItem = null;
					}
				} else {
					item.checked = false;
				}
			}
		}

		// Cleared so that a later filterPlaces call does not re-check the caller's initial place
		// over the user's choice.
		initialPlace = null;
		pagedAdapter.notifyDataSetChanged();

		uncheckNewPlace();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// ListView positions count header views, so the header count is subtracted before indexing
		// into pagedAdapter.
		Adapter la = parent.getAdapter();
		if (la instanceof HeaderViewListAdapter) {
			int headerCount = ((HeaderViewListAdapter) la).getHeadersCount();
			position = position - headerCount;
		}

		if (position < 0 || position >= pagedAdapter.getCount()) {
			return;
		}

		if (pagedAdapter != null) {
			for (int i = 0; i < pagedAdapter.getCount(); i++) {
				PlaceItem item = (PlaceItem) pagedAdapter.getItem(i);
				if (item == null) {
					break;
				}

				// Same toggle rule as selectItem, but chosen by position instead of by item.
				if (i == position) {
					item.checked = !item.checked;
					if (item.checked) {
						selectedItem = item;
					} else {
						selectedItem = null;
					}
				} else {
					item.checked = false;
				}
			}
		}

		initialPlace = null;
		pagedAdapter.notifyDataSetChanged();

		// uncheck new place
		uncheckNewPlace();
	}

	/**
	 * The user-made place from createNewPlace. It stays null until the create button is used.
	 */
	private PlaceItem newPlaceItem = null;

	/**
	 * Name-based de-duplication. HashMap.put returns the previous address, so null means the name
	 * is new. A name whose earlier address was null is also let through again.
	 */
	private HashMap<String, String> nearbyNames = new HashMap<String, String>();
	private HashMap<String, String> searchNames = new HashMap<String, String>();
	private Photo3 photoInfo = null;

	/**
	 * Managed dialogs are created once per id and then cached. Dialog 1000 copies the typed name
	 * into newPlaceNameText, while dialog 2000 only hides the keyboard.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case 1000: {
			final EditText nameInput = new EditText(this);
			nameInput.setSingleLine(true);
			nameInput.setEllipsize(TextUtils.TruncateAt.END);
			nameInput.setId(android.R.id.edit);
			dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.consummate_place_name)
					.setView(nameInput)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									newPlaceNameText.setText(nameInput
											.getText());
									ImageUtils.hideKeyboard(
											PlaceChooserActivity.this,
											nameInput);
								}
							}).setNegativeButton(R.string.cancel, null)
					.create();
		}
			break;
		case 2000: {
			final EditText nameInput = new EditText(this);
			nameInput.setSingleLine(true);
			nameInput.setEllipsize(TextUtils.TruncateAt.END);
			nameInput.setId(android.R.id.edit);
			dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.consummate_place_name)
					.setView(nameInput)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ImageUtils.hideKeyboard(
											PlaceChooserActivity.this,
											nameInput);
								}
							}).setNegativeButton(R.string.cancel, null)
					.create();
		}
			break;
		}

		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 1000: {
			EditText nameInput = (EditText) dialog
					.findViewById(android.R.id.edit);
			nameInput.setText(newPlaceNameText.getText());
		}
			break;
		}
	}

	/**
	 * Holds the last place created on the server. createPlace also returns it.
	 */
	private Place2 createdPlace;

	/**
	 * Called from PublishPhotoTask's worker thread. It reports progress with codes
	 * 10000/20000/30000, or 1 on a network error, and returns null on any failure.
	 */
	private Place2 createPlace(String placeName, String placeAddr) {
		try {
			uiHandler.sendEmptyMessage(10000);

			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("name", placeName));
			params.add(new BasicNameValuePair("address", placeAddr));

			double longitude = 0.0;
			double latitude = 0.0;
			float accuracy = -1.0f;
			if (currentLocation != null) {
				longitude = currentLocation.getLongitude();
				latitude = currentLocation.getLatitude();
				accuracy = currentLocation.getAccuracy();
			}

			JSONObject jsonPoint = new JSONObject();
			// The point is always sent as "raw". Inside China, the Baidu-converted point is sent
			// as well, in degrees from the E6 integers.
			if (GeoUtils.isInChina(this, latitude, longitude)) {
				GeoPoint baiduPoint = GeoUtils.toGeoPoint(currentLocation);
				JSONObject baiduFormat = new JSONObject();
				baiduFormat.put("latitude", baiduPoint.getLatitudeE6() / 1E6);
				baiduFormat.put("longitude", baiduPoint.getLongitudeE6() / 1E6);
				jsonPoint.put("baidu", baiduFormat);
			}

			JSONObject rawFormat = new JSONObject();
			rawFormat.put("latitude", latitude);
			rawFormat.put("longitude", longitude);
			jsonPoint.put("raw", rawFormat);

			params.add(new BasicNameValuePair("point_formats", jsonPoint
					.toString()));

			// The accuracy is -1 when there is no location, and that value and Float.MAX_VALUE
			// both leave loc_accuracy out of the request.
			if (accuracy != Float.MAX_VALUE && accuracy > 0) {
				params.add(new BasicNameValuePair("loc_accuracy", Float
						.toString(accuracy)));
			}

			String requestUrl = new UrlBuilder().addPath("places").toString();
			JSONObject response = NetUtils.postJson(this, requestUrl,
					ImageUtils.getOauthToken(this), params);
			// Success is judged only by an "id" in the response. The local Place2 is then filled
			// from the request values instead of from the reply.
			if (response != null && response.has("id")) {
				String pid = response.optString("id");

				String picUrl = response.optString("picture");
				createdPlace = new Place2();
				createdPlace.id = pid;
				createdPlace.name = placeName;
				createdPlace.address = placeAddr;
				createdPlace.longitude = longitude;
				createdPlace.latitude = latitude;
				createdPlace.author = new UserBrief(UserPrefs
						.getUserId(PlaceChooserActivity.this),
						UserPrefs
								.getUserName(PlaceChooserActivity.this));
				createdPlace.picture = picUrl;
				// Timestamps are in seconds, like the PhotoGroup timestamp in the handler.
				createdPlace.updatedAt = System.currentTimeMillis() / 1000;
				createdPlace.photoCount = 0;
				createdPlace.following = false;

				uiHandler.sendEmptyMessage(20000);

				return createdPlace;
			} else {
				uiHandler.sendEmptyMessage(30000);
			}
		} catch (NetUtils.NetworkException e) {
			uiHandler.sendEmptyMessage(1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private Double latOffset = null;
	private Double lngOffset = null;

	/**
	 * Builds a map from each POI's poiKey to its JSON. It returns null if a JSONException occurs,
	 * and skips POIs whose JSON or key is empty.
	 */
	private JSONObject poiListToJson(ArrayList<MKPoiInfo> poiList) {
		JSONObject json = null;

		try {
			json = new JSONObject();

			if (poiList != null) {
				// The offsets are computed before the loop so that poiToJson can add "raw"
				// coordinates for every POI. This needs currentLocation to be set.
				if (latOffset == null
						|| lngOffset == null) {
					GeoPoint wgsPoint = new GeoPoint(
							(int) (currentLocation.getLatitude() * 1E6),
							(int) (currentLocation.getLongitude() * 1E6));
					GeoPoint baiduPoint = CoordinateConvert
							.bundleDecode(CoordinateConvert
									.fromWgs84ToBaidu(wgsPoint));

					latOffset = (baiduPoint.getLatitudeE6() - wgsPoint
							.getLatitudeE6()) / 1E6;
					lngOffset = (baiduPoint.getLongitudeE6() - wgsPoint
							.getLongitudeE6()) / 1E6;
				}

				for (int i = 0; i < poiList.size(); i++) {
					MKPoiInfo poi = poiList.get(i);
					JSONObject poiJson = poiToJson(poi);
					String key = poiKey(poi);
					if (poiJson != null && !TextUtils.isEmpty(key)) {
						json.put(key, poiJson);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}

		return json;
	}

	/**
	 * Sends the Baidu coordinates under "baidu" and, once the offsets are known, the derived raw
	 * ones under "raw". alt_address carries the current street when the POI has no address.
	 */
	private JSONObject poiToJson(MKPoiInfo poi) {
		JSONObject json = null;
		if (poi != null) {
			try {
				json = new JSONObject();
				json.put("poi_id", poiKey(poi));
				json.put("name", poi.name);
				json.put("address", poi.address);
				json.put("tel", poi.phoneNum);
				json.put("city_name", poi.city);
				if (TextUtils.isEmpty(poi.address)) {
					json.put("alt_address", defaultStreet());
				}

				json.put("postcode", poi.postCode);

				GeoPoint geoPoint = poi.pt;
				if (geoPoint != null) {
					double poiLatitude = geoPoint.getLatitudeE6() / 1E6;
					double poiLongitude = geoPoint.getLongitudeE6() / 1E6;

					JSONObject listPoints = new JSONObject();
					JSONObject baiduPointJson = new JSONObject();
					baiduPointJson.put("latitude", poiLatitude);
					baiduPointJson.put("longitude", poiLongitude);
					listPoints.put("baidu", baiduPointJson);

					if (latOffset != null
							&& lngOffset != null) {
						JSONObject wgsPointJson = new JSONObject();
						wgsPointJson.put("latitude", poiLatitude - latOffset);
						wgsPointJson.put("longitude", poiLongitude - lngOffset);

						listPoints.put("raw", wgsPointJson);
					}

					json.put("point_formats", listPoints);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				json = null;
			}
		}

		return json;
	}

	/**
	 * Identifies a POI by its E6 coordinates and name. For example, longitude E6 1000000, latitude
	 * E6 2000000 and name "Cafe" give "1000000_2000000_Cafe". It is used both as the Place2 id and
	 * as the JSON key.
	 */
	static String poiKey(MKPoiInfo poi) {
		return poi.pt.getLongitudeE6() + "_" + poi.pt.getLatitudeE6() + "_"
				+ poi.name;
	}

	/**
	 * One scratch Location reused by poiDistance and distanceToPlace. Only its coordinates are
	 * set; the provider string is just a label.
	 */
	private Location tempLocation = new Location(
			"constructed_location_provider");

	/**
	 * A single MKSearch that is re-initialised with the current listener before each direct
	 * search. Queued requests carry their own listener and MKSearch reference.
	 */
	private MKSearch mkSearch = null;

	private MKSearchListener searchListener = null;

	/**
	 * Uses the same queue pattern as the other search tasks. If the queue is empty, the request is
	 * enqueued and started at once, staying at the head. Otherwise it is only enqueued, and a
	 * later pollPendingRequest starts it.
	 */
	final class ReverseGeocodeTask implements Runnable {
		private Location location;

		public ReverseGeocodeTask(Location location) {
			this.location = location;
		}

		@Override
		public void run() {
			GeoPoint geoPoint = GeoUtils.toGeoPoint(location);

			ImageTalkApplication app = (ImageTalkApplication) getApplication();

			// Its listener has nearbySearch false, but only onGetAddrResult matters for a reverse
			// geocode.
			searchListener = new PoiSearchListener(false);

			if (ImageTalkApplication.isQueueEmpty()) {
				ImageTalkApplication.enqueue(new ImageTalkApplication.ReverseGeocodeRequest(
						app.mapManager, searchListener, mkSearch, geoPoint));

				if (app != null && app.mapManager != null) {
					mkSearch.init(app.mapManager, searchListener);
				}

				mkSearch.reverseGeocode(geoPoint);
				Logger.logDebugTagged(
						"PlaceChooserActivity",
						"reverseGeocode in "
								+ PlaceChooserActivity.class.getSimpleName());

			} else {
				ImageTalkApplication.enqueue(new ImageTalkApplication.ReverseGeocodeRequest(
						app.mapManager, searchListener, mkSearch, geoPoint));
				Logger.logDebugTagged(
						"PlaceChooserActivity",
						"Put ReverseGeoCodeRequest to queue in "
								+ PlaceChooserActivity.class.getSimpleName());
			}
		}
	}

	/**
	 * One listener class for both searches. nearbySearch decides whether results fill poiResults
	 * for the nearby list or searchPoiResults and searchItems for a keyword search.
	 */
	public final class PoiSearchListener implements MKSearchListener {
		private boolean nearbySearch = true;

		public PoiSearchListener(boolean nearbySearch) {
			this.nearbySearch = nearbySearch;
		}

		@Override
		public void onGetPoiResult(MKPoiResult result, int queryType,
				int iError) {
			if (result == null) {
				Log.e("PlaceChooserActivity", "Result is null");
			}

			Logger.logDebugTagged("PlaceChooserActivity",
					"onGetPoiResult in " + PlaceChooserActivity.class.getSimpleName());
			if (nearbySearch) {
				// A null result ends nearby loading with whatever has been collected so far, and
				// it still passes the queue on.
				if (result == null) {
					Logger.logDebugTagged("PlaceChooserActivity", "POI Size: "
							+ poiResults.size());
					loadingNearby = false;
					uiHandler.post(new HideLoadingTask());
					uiHandler.post(new ShowFilteredTask());
					pollPendingRequest();
					return;
				}

				// A multi-search returns one result per category. The largest page count and the
				// largest current page index across categories decide whether another page is
				// fetched.
				ArrayList<MKPoiResult> multiPoiResults = result
						.getMultiPoiResult();
				if (multiPoiResults != null) {
					int maxCount = 0;
					int index = 0;
					for (int j = 0; j < multiPoiResults.size(); j++) {
						MKPoiResult singleResult = multiPoiResults.get(j);
						if (singleResult != null) {
							int count = singleResult.getNumPages();
							if (maxCount < count) {
								maxCount = count;
							}

							if (index < singleResult.getPageIndex()) {
								index = singleResult.getPageIndex();
							}

							if (singleResult != null) {
								ArrayList<MKPoiInfo> list = singleResult
										.getAllPoi();
								if (list != null) {
									for (int k = 0; k < list.size(); k++) {
										MKPoiInfo poiInfo = list.get(k);
										if (poiInfo != null) {
											// A POI is kept only if its name is new and it lies
											// within 3000 m after converting to raw coordinates.
											// The Baidu search radius itself is 1500 m.
											String listAddr = nearbyNames.put(
													poiInfo.name,
													poiInfo.address);

											if (listAddr == null) {
												if (poiDistance(poiInfo) <= 3000) {
													Logger.logVerbose(poiInfo == null ? ""
															: new StringBuffer()
																	.append("name: "
																			+ poiInfo.name)
																	.append(", address: "
																			+ poiInfo.address)
																	.append(", city: "
																			+ poiInfo.city)
																	.toString());
													poiResults.add(poiInfo);
												}
											}
										}
									}
								}
							}

							// Hardcode POI results count to 50
							if (poiResults.size() >= 50) {
								Logger.logDebugTagged("PlaceChooserActivity",
										"POI Size: " + poiResults.size());
								loadingNearby = false;
								uiHandler.post(new HideLoadingTask());
								uiHandler.post(new ShowFilteredTask());
								pollPendingRequest();
								return;
							}
						}
					}

					Logger.logDebugTagged("PlaceChooserActivity", "Page:"
							+ index + ", PagesNum: " + maxCount);

					// When more pages remain, goToPoiPage triggers another onGetPoiResult call,
					// and this call returns without finishing. For example, with 3 pages, index 0
					// requests page 1, while index 2 ends loading. A return value of -1 means the
					// request failed, so loading ends here.
					if (index >= 0 && index < maxCount - 1) {
						int result1 = mkSearch.goToPoiPage(index + 1);
						Logger.logDebugTagged("PlaceChooserActivity",
								"GotoPoiPage: " + (index + 1) + "=" + result1);

						boolean loadFinished = false;
						if (result1 == -1) {
							loadFinished = true;
						}

						if (loadFinished) {
							Logger.logDebugTagged("PlaceChooserActivity",
									"POI Size: " + poiResults.size());
							loadingNearby = false;
							uiHandler.post(new HideLoadingTask());
							uiHandler.post(new ShowFilteredTask());
							pollPendingRequest();
							return;
						}
					} else {
						Logger.logDebugTagged("PlaceChooserActivity",
								"POI Size: " + poiResults.size());
						loadingNearby = false;
						uiHandler.post(new HideLoadingTask());
						uiHandler.post(new ShowFilteredTask());
						pollPendingRequest();
						return;
					}
				} else {
					Logger.logDebugTagged("PlaceChooserActivity", "POI Size: "
							+ poiResults.size());
					loadingNearby = false;
					uiHandler.post(new HideLoadingTask());
					uiHandler.post(new ShowFilteredTask());
					pollPendingRequest();
					return;
				}
			} else {
				// A null keyword result still shows the server matches that SearchTask gathered in
				// searchItems.
				if (result == null) {
					// put nearest convenient places to search results
					ArrayList<Identifiable> sortedList = new ArrayList<Identifiable>();
					Collections.sort(searchItems, distanceComparator);
					// true means an exact name match was found and selected. It is passed as
					// keepHints, so the create-place hints appear only when no exact match exists.
					boolean selected = selectMatchingItem(searchItems,
							searchKeyword) != -1;
					for (int i = 0; i < searchItems.size(); i++) {
						sortedList.add(searchItems.get(i));
					}

					Logger.logDebugTagged("PlaceChooserActivity", "POI Size: "
							+ searchPoiResults.size());
					searchingText = false;
					uiHandler.sendEmptyMessage(200);
					uiHandler.post(new ShowResultsTask(sortedList, selected));
					pollPendingRequest();
					return;
				} else {
					// A keyword search returns a single result, so its own page count and index
					// drive paging.
					int maxCount = result.getNumPages();
					int index = result.getPageIndex();

					ArrayList<MKPoiInfo> list = result.getAllPoi();
					if (list != null) {
						for (int k = 0; k < list.size(); k++) {
							MKPoiInfo poiInfo = list.get(k);
							if (poiInfo != null) {
								String listAddr = searchNames.put(
										poiInfo.name,
										poiInfo.address);

								if (listAddr == null) {
									if (poiDistance(poiInfo) <= 3000) {
										// Each kept POI goes both into searchPoiResults, for
										// upload and the caller's result, and into searchItems,
										// for display.
										searchPoiResults.add(poiInfo);
										
										PlaceItem placeItem = new PlaceItem(
												toPlaceRecord(poiInfo), false);
										searchItems.add(placeItem);

										// Hardcode POI results count to 50
										if (searchPoiResults.size() >= 50) {
											// put nearest convenient places to search
											// results
											ArrayList<Identifiable> sortedList = new ArrayList<Identifiable>();
											Collections.sort(searchItems, distanceComparator);
											boolean selected = selectMatchingItem(searchItems,
													searchKeyword) != -1;

											for (int i = 0; i < searchItems.size(); i++) {
												sortedList.add(searchItems.get(i));
											}

											Logger.logDebugTagged("PlaceChooserActivity",
													"POI Size: " + searchPoiResults.size());
											searchingText = false;
											uiHandler.sendEmptyMessage(200);
											uiHandler.post(new ShowResultsTask(sortedList, selected));

											pollPendingRequest();
											return;
										}
									}
								}
							}
						}
					}

					// Same paging rule as the nearby branch. Each exit below sorts, selects any
					// exact match, dismisses the progress dialog and shows the list.
					if (index >= 0 && index < maxCount - 1) {
						int result1 = mkSearch.goToPoiPage(index + 1);
						Logger.logDebugTagged("PlaceChooserActivity",
								"GotoPoiPage: " + (index + 1) + "=" + result1);

						boolean loadFinished = false;
						if (result1 == -1) {
							loadFinished = true;
						}

						if (loadFinished) {
							// put nearest convenient places to search results
							Logger.logDebugTagged("PlaceChooserActivity",
									"POI Size: " + searchPoiResults.size());
							ArrayList<Identifiable> sortedList = new ArrayList<Identifiable>();
							Collections.sort(searchItems, distanceComparator);
							boolean selected = selectMatchingItem(searchItems,
									searchKeyword) != -1;

							for (int i = 0; i < searchItems.size(); i++) {
								sortedList.add(searchItems.get(i));
							}

							searchingText = false;
							uiHandler.sendEmptyMessage(200);
							uiHandler.post(new ShowResultsTask(sortedList, selected));

							pollPendingRequest();
							return;
						}
					} else {
						// put nearest convenient places to search results
						ArrayList<Identifiable> sortedList = new ArrayList<Identifiable>();
						Collections.sort(searchItems, distanceComparator);
						boolean selected = selectMatchingItem(searchItems,
								searchKeyword) != -1;

						for (int i = 0; i < searchItems.size(); i++) {
							sortedList.add(searchItems.get(i));
						}

						Logger.logDebugTagged("PlaceChooserActivity",
								"POI Size: " + searchPoiResults.size());
						searchingText = false;
						uiHandler.sendEmptyMessage(200);
						uiHandler.post(new ShowResultsTask(sortedList, selected));

						pollPendingRequest();
						return;
					}
				}
			}
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult result,
				int iError) {
			Logger.logDebugTagged("PlaceChooserActivity",
					"onGetDrivingRouteResult in " + PlaceChooserActivity.class.getSimpleName());
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult result,
				int iError) {
			Logger.logDebugTagged("PlaceChooserActivity",
					"onGetTransitRouteResult in " + PlaceChooserActivity.class.getSimpleName());
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult result,
				int iError) {
			Logger.logDebugTagged("PlaceChooserActivity",
					"onGetWalkingRouteResult in " + PlaceChooserActivity.class.getSimpleName());
		}

		@Override
		public void onGetAddrResult(MKAddrInfo result, int iError) {
			Logger.logDebugTagged("PlaceChooserActivity",
					"onGetAddrResult in " + PlaceChooserActivity.class.getSimpleName());

			// Only fills the in-memory address fields and does not save them to preferences,
			// unlike the Geocoder thread.
			if (result != null) {
				localityName = GeoUtils.getLocalityText(result);
				cityName = GeoUtils.getAddressText(result);
				streetName = GeoUtils.getStreetText(result);
			}

			pollPendingRequest();
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {
			Logger.logDebugTagged("PlaceChooserActivity",
					"onGetBusDetailResult in " + PlaceChooserActivity.class.getSimpleName());
		}

		private void pollPendingRequest() {
			// Removes the request whose result just arrived, since requests stay at the head of
			// the queue while they run.
			ImageTalkApplication.SearchRequest request1 = ImageTalkApplication
					.dequeue();

			if (request1 != null) {
				Logger.logDebugTagged(
						"PlaceChooserActivity",
						"Poll request " + request1 + " in "
								+ PlaceChooserActivity.class.getSimpleName());
			}

			// Executed but left at the head until its own result arrives.
			ImageTalkApplication.SearchRequest request2 = ImageTalkApplication.requests
					.peek();
			if (request2 != null) {
				request2.execute();
			}
		}
	}

	/**
	 * A list row. The distance from currentLocation is computed once at construction and cached,
	 * so sorting does not recompute it and a later location change does not update it.
	 */
	final class PlaceItem extends Identifiable {
		public PlaceRecord placeRecord;
		public boolean checked;
		public int distance;

		public boolean isNewPlace;

		public PlaceItem(PlaceRecord placeRecord, boolean checked) {
			this.placeRecord = placeRecord;
			this.checked = checked;
			this.distance = distanceToPlace(this.placeRecord.place);
		}

		@Override
		public String getDisplayId() {
			return (placeRecord != null && placeRecord.place != null) ? placeRecord.place.id
					: "";
		}
	}

	/**
	 * Pairs a POI with a distance in metres. poiDistances is the only field typed with it.
	 */
	final class PoiDistance {
		public MKPoiInfo poiInfo;
		public int distance;

		public PoiDistance(MKPoiInfo poiInfo, int distance) {
			this.poiInfo = poiInfo;
			this.distance = distance;
		}
	}

	/**
	 * poiBased is true for places built from Baidu POIs, whose id is a poiKey instead of a server
	 * id. PublishPhotoTask exchanges such an id for a server place_id before publishing.
	 */
	private final class PlaceRecord {
		public Place2 place;
		public boolean poiBased;

		public PlaceRecord(Place2 place, boolean poiBased) {
			this.place = place;
			this.poiBased = poiBased;
		}
	}

	/**
	 * Set by SearchTask. While it is true, ShowFilteredTask does nothing, and OK and publishing
	 * send searchPoiResults instead of poiResults.
	 */
	boolean usingSearchPoi = false;

	/**
	 * Recycles convertView and binds each row's name, address, formatted distance and check icon.
	 * In verbose logging, POI rows get a "(poi)" suffix.
	 */
	final class PlaceAdapter extends ArrayAdapter<Identifiable> {
		public PlaceAdapter(Context context, List<Identifiable> list) {
			super(context, 0, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.place_item, null);
			}

			PlaceItem placeItem = (PlaceItem) getItem(position);
			Place2 place = placeItem.placeRecord.place;

			TextView nameText = (TextView) v
					.findViewById(R.id.place_item_name);
			if (!TextUtils.isEmpty(place.name)) {
				nameText.setText(place.name);
				if (placeItem.placeRecord.poiBased && AppConfig.verboseLogging) {
					nameText.setText(place.name + " (poi)");
				}
			}

			TextView addressText = (TextView) v
					.findViewById(R.id.place_item_address);
			if (!TextUtils.isEmpty(place.address)) {
				addressText.setText(place.address);
			} else {
				addressText
						.setText(getString(R.string.place_address_unknown));
			}

			TextView distanceText = (TextView) v
					.findViewById(R.id.place_item_distance);
			String distanceStr = DistanceFormatter.formatDistance(
					PlaceChooserActivity.this, placeItem.distance);
			distanceText.setText(distanceStr);

			ImageView checkIcon = (ImageView) v
					.findViewById(R.id.place_item_checked);
			if (placeItem.checked) {
				checkIcon.setImageResource(R.drawable.icon_checked);
			} else {
				checkIcon.setImageResource(R.drawable.icon_unchecked);
			}
			// The tag lets onClick find the row's PlaceItem when the icon itself, rather than the
			// row, is tapped.
			checkIcon.setTag(placeItem);
			checkIcon.setOnClickListener(PlaceChooserActivity.this);

			return v;
		}
	}

	/**
	 * Written by worker threads and by map callbacks and read on the UI thread. They block
	 * duplicate searches and tell SearchTimeoutTask whether a search is still running.
	 */
	private boolean loadingNearby = false;
	private boolean searchingText = false;

	private View placeContent;
	private View locationLoadingHint;
	private View locationLoadFailedHint;
	private TextView newPlaceNameText;
	private TextView newPlaceAddressText;

	/**
	 * Server places within 3000 m, with unique names, in arrival order. SearchPlacesTask appends
	 * later pages here so that local filtering can see them.
	 */
	ArrayList<PlaceItem> nearbyItems = new ArrayList<PlaceItem>();

	ArrayList<MKPoiInfo> poiResults = new ArrayList<MKPoiInfo>();

	/**
	 * Keyword-search rows and the raw POIs behind them. SearchTask clears both at the start of
	 * each search.
	 */
	private ArrayList<PlaceItem> searchItems = new ArrayList<PlaceItem>();
	private ArrayList<MKPoiInfo> searchPoiResults = new ArrayList<MKPoiInfo>();


	/**
	 * Set when the create-place hints appear for a keyword search with no exact match.
	 * onBackPressed consumes it.
	 */
	boolean createPlaceHintShown = false;

	private void showCreatePlaceTip(boolean visible) {
		if (visible) {
			createPlaceTip.setVisibility(View.VISIBLE);
		} else {
			createPlaceTip.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the street, or "" when it is null or empty, so callers never get null.
	 */
	private String defaultStreet() {
		String address = "";
		if (TextUtils.isEmpty(streetName)) {
			address = "";
		} else {
			address = streetName;
		}

		return address;
	}

	/**
	 * Runs off the UI thread. It validates its inputs, creates the place on the server when the
	 * choice is new, maps a POI-based choice to a server place_id by uploading the POI list, then
	 * publishes. The outcome is reported as code 2000 or 3000.
	 */
	private final class PublishPhotoTask implements Runnable {
		private Photo3 photoInfo;
		private PlaceItem placeItem;

		public PublishPhotoTask(Photo3 photoInfo, PlaceItem placeItem) {
			this.photoInfo = photoInfo;
			this.placeItem = placeItem;
		}

		@Override
		public void run() {
			PlaceChooserActivity activity = PlaceChooserActivity.this;
			String userId = UserPrefs.getUserId(activity);
			String oauthToken = UserPrefs.getOauthToken(activity);

			if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(oauthToken)
					|| placeItem == null || photoInfo == null
					|| placeItem.placeRecord == null
					|| placeItem.placeRecord.place == null) {
				return;
			}

			try {
				photoPosting = true;

				uiHandler.sendEmptyMessage(1000);

				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				// set photo info
				params.add(new BasicNameValuePair("photo_id", photoInfo.id));

				// A new place has an empty id until createPlace succeeds. The id is written back
				// so that a retry does not create it again.
				if (TextUtils.isEmpty(placeItem.placeRecord.place.id)
						&& placeItem.isNewPlace) {
					Place2 place = createPlace(
							placeItem.placeRecord.place.name,
							placeItem.placeRecord.place.address);
					if (place != null) {
						placeItem.isNewPlace = false;
						placeItem.placeRecord.place.id = place.id;
					} else {
						uiHandler.sendEmptyMessage(30000);
						return;
					}
				}

				// set point id
				if (placeItem.placeRecord.poiBased) {
					String poisJson = null;

					if (usingSearchPoi) {
						poisJson = poiListToJson(searchPoiResults)
								.toString();
					} else {
						poisJson = poiListToJson(poiResults)
								.toString();
					}
					if (!TextUtils.isEmpty(poisJson)
							&& !TextUtils
									.isEmpty(placeItem.placeRecord.place.id)) {
						String poiPlaceId = null;

						if (!TextUtils
								.isEmpty(placeItem.placeRecord.place.id)
								&& !TextUtils.isEmpty(poisJson)) {
							// upload pois
							String poiUrl = new UrlBuilder().addPath("pois")
									.toString();

							ArrayList<BasicNameValuePair> params2 = new ArrayList<BasicNameValuePair>();
							params2.add(new BasicNameValuePair("poi_id",
									placeItem.placeRecord.place.id));
							params2.add(new BasicNameValuePair("pois", poisJson));

							JSONObject poiStatus = NetUtils.postJson(activity,
									poiUrl, oauthToken, params2);
							if (poiStatus != null) {
								poiPlaceId = poiStatus
										.optString("place_id");
							}
						}

						// Without a server place_id, the photo cannot be attached, so posting
						// stops with code 3000.
						if (TextUtils.isEmpty(poiPlaceId)) {
							// failed
							uiHandler.sendEmptyMessage(3000);
							return;
						}

						params.add(new BasicNameValuePair("place_id",
								poiPlaceId));
					}
				} else {
					params.add(new BasicNameValuePair("place_id",
							placeItem.placeRecord.place.id));
				}

				String requestUrl = new UrlBuilder().addPath(userId)
						.addPath("photos").addPath("publish").toString();
				JSONObject url = NetUtils.postJson(activity, requestUrl,
						oauthToken, params);
				// Success needs status "ok". The same Photo3 object is updated and stored in
				// postedPhoto before code 2000, so the handler reads the final values.
				if (url != null && "ok".equals(url.optString("status"))) {
					String placeId = url.optString("place_id");
					postedPhoto = photoInfo;
					postedPhoto.placeId = placeId;
					postedPhoto.placeName = placeItem.placeRecord.place.name;
					postedPhoto.placeAddress = placeItem.placeRecord.place.address;
					uiHandler.sendEmptyMessage(2000);
				} else {
					uiHandler.sendEmptyMessage(3000);
				}
			} catch (NetUtils.NetworkException e) {
				// Shows the network error and then the posting failure. The finally block resets
				// photoPosting on every path through the try, including its early returns.
				photoPosting = false;
				uiHandler.sendEmptyMessage(1);
				uiHandler.sendEmptyMessage(3000);
				return;
			} finally {
				photoPosting = false;
			}
		}
	}

	private Photo3 postedPhoto;

	private boolean photoPosting = false;

	/**
	 * Clears all nearby state, fetches up to 50 server places, and keeps those under 3000 m with
	 * unique names. It records a PageRequest for later pages, then hands off to MultiSearchTask on
	 * the UI thread for the POI search.
	 */
	private final class NearbyLoadTask implements Runnable {
		private boolean loadCancelled = false;

		public NearbyLoadTask() {
			super();
		}

		@Override
		public void run() {
			poiResults.clear();
			nearbyItems.clear();
			nearbyNames.clear();
			nearbyPaging = null;
			nearbyRequest = null;
			try {
				loadingNearby = true;
				// && binds tighter than ||, so the loading hint appears when there is no adapter
				// yet, or when the current adapter's source is empty.
				if (!loadCancelled && pagedAdapter == null
						|| pagedAdapter.getSource() != null
						&& pagedAdapter.getSource().getCount() == 0) {
					uiHandler.post(new ShowLoadingTask());
				}

				if (currentLocation != null && !loadCancelled) {
					// add place nearby info using native place info
					String requestUrl = new UrlBuilder().addPath("search")
							.addPath("place")
							.addParam("long",
									String.valueOf(currentLocation.getLongitude()))
							.addParam("lat",
									String.valueOf(currentLocation.getLatitude()))
							.addParam("start", "0")
							.addParam("count", String.valueOf(50)).toString();
					JSONObject result = NetUtils.getJson(
							PlaceChooserActivity.this, requestUrl,
							ImageUtils.getOauthToken(PlaceChooserActivity.this));
					if (result != null && result.has("data")) {
						JSONArray array = result.optJSONArray("data");
						nearbyPaging = PagedAdapter.PagingInfo.fromJson(result
								.optJSONObject("paging"));
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject json = array.optJSONObject(i);
								Place2 place = Place2.fromJson(json);
								if (place != null) {
									PlaceItem item = new PlaceItem(
											new PlaceRecord(place, false), false);
									if (currentLocation != null
											&& distanceToPlace(place) < 3000) {
										String address = nearbyNames.put(
												place.name, place.address);
										if (address == null) {
											nearbyItems.add(item);
										}
									}
								}
							}
						}
					}

					ArrayList<String> path = new ArrayList<String>();
					path.add("search");
					path.add("place");
					ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("long", String
							.valueOf(currentLocation.getLongitude())));
					params.add(new BasicNameValuePair("lat", String
							.valueOf(currentLocation.getLatitude())));
					// Built from the same path and coordinates as the first request, without
					// start/count, for PagedAdapter to page from.
					nearbyRequest = new PagedAdapter.PageRequest(path, params);

					uiHandler.post(new MultiSearchTask());
				}
			} catch (Exception e) {
				if (!loadCancelled) {
					loadingNearby = false;
					uiHandler.sendEmptyMessage(1);

					uiHandler.post(new HideLoadingTask());
					uiHandler.post(new ShowFilteredTask());
				}
			}
		}
	}

	/**
	 * Runs off the UI thread. It queries the server by name near the given location, keeps results
	 * under 3000 m with unique names in searchItems, then posts PoiSearchTask so Baidu results are
	 * added. A network failure shows an empty list together with the create hints.
	 */
	private final class SearchTask implements Runnable {
		private String keyword;
		private Location location;

		public SearchTask(String keyword, Location location) {
			this.keyword = keyword;
			this.location = location;
		}

		@Override
		public void run() {
			if (!TextUtils.isEmpty(keyword) && location != null) {
				searchNames.clear();
				searchItems.clear();
				searchPoiResults.clear();
				ArrayList<PlaceItem> items = new ArrayList<PlaceItem>();
				try {
					usingSearchPoi = true;
					searchingText = true;
					uiHandler.sendEmptyMessage(100);

					String requestUrl = new UrlBuilder().addPath("search")
							.addPath("place")
							.addParam("long",
									String.valueOf(location.getLongitude()))
							.addParam("lat",
									String.valueOf(location.getLatitude()))
							.addParam("name", keyword)
							.addParam("start", "0")
							.addParam("count", String.valueOf(50)).toString();
					JSONObject result = NetUtils.getJson(
							PlaceChooserActivity.this, requestUrl,
							ImageUtils.getOauthToken(PlaceChooserActivity.this));
					if (result != null) {
						searchPaging = PagedAdapter.PagingInfo.fromJson(result
								.optJSONObject("paging"));
						JSONArray array = result.optJSONArray("data");
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								Place2 place = Place2.fromJson(array
										.optJSONObject(i));
								if (place != null) {
									PlaceItem item = new PlaceItem(
											new PlaceRecord(place, false), false);
									if (currentLocation != null
											&& distanceToPlace(place) < 3000) {
										items.add(item);
										if (searchNames.put(place.name,
												place.address) == null) {
											searchItems.add(item);
										}
									}
								}
							}
						}
					}

					ArrayList<String> path = new ArrayList<String>();
					path.add("search");
					path.add("place");
					ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("long", String
							.valueOf(location.getLongitude())));
					params.add(new BasicNameValuePair("lat", String
							.valueOf(location.getLatitude())));
					params.add(new BasicNameValuePair("name", String
							.valueOf(keyword)));
					searchRequest = new PagedAdapter.PageRequest(path, params);

					uiHandler.post(new PoiSearchTask(keyword));
				} catch (NetUtils.NetworkException e) {
					searchingText = false;
					uiHandler.sendEmptyMessage(1);
					uiHandler.post(new ShowResultsTask(
							new ArrayList<Identifiable>(), false));
				}
			}
		}
	}

	/**
	 * Swaps the content area for the loading hint with the nearby-search text. HideLoadingTask
	 * undoes the swap.
	 */
	private final class ShowLoadingTask implements Runnable {
		@Override
		public void run() {
			locationLoadingHint.setVisibility(View.VISIBLE);
			placeContent.setVisibility(View.GONE);
			locationLoadFailedHint.setVisibility(View.GONE);

			locationLoadingText.setText(R.string.searching_nearst_place);
		}
	}

	private final class HideLoadingTask implements Runnable {
		@Override
		public void run() {
			locationLoadingHint.setVisibility(View.GONE);
			placeContent.setVisibility(View.VISIBLE);
			locationLoadFailedHint.setVisibility(View.GONE);
		}
	}

	/**
	 * Searches every category within 1500 m of the current location. A 6-second SearchTimeoutTask
	 * ends nearby loading if callbacks stop arriving.
	 */
	private final class MultiSearchTask implements Runnable {
		@Override
		public void run() {
			// initialize search
			ImageTalkApplication app = (ImageTalkApplication) getApplication();

			searchListener = new PoiSearchListener(true);

			GeoPoint point = GeoUtils.toGeoPoint(currentLocation);

			if (ImageTalkApplication.isQueueEmpty()) {
				ImageTalkApplication.enqueue(new ImageTalkApplication.MultiSearchRequest(
						app.mapManager, searchListener, mkSearch, point,
						searchCategories));

				if (app != null && app.mapManager != null) {
					mkSearch.init(app.mapManager, searchListener);
				}
				mkSearch.poiMultiSearchNearBy(searchCategories, point,
						1500);
				Logger.logDebugTagged(
						"PlaceChooserActivity",
						"poiMultiSearchNearBy in "
								+ PlaceChooserActivity.class.getSimpleName());
			} else {
				ImageTalkApplication.enqueue(new ImageTalkApplication.MultiSearchRequest(
						app.mapManager, searchListener, mkSearch, point,
						searchCategories));
				Logger.logDebugTagged(
						"PlaceChooserActivity",
						"Put MultiSearchRequest to queue in "
								+ PlaceChooserActivity.class.getSimpleName());
			}

			uiHandler.postDelayed(new SearchTimeoutTask(true),
					6000L);
		}
	}

	/**
	 * The keyword counterpart of MultiSearchTask. It uses the same queue pattern and the same
	 * 6-second timeout.
	 */
	private final class PoiSearchTask implements Runnable {
		private String keyword;

		public PoiSearchTask(String keyword) {
			this.keyword = keyword;
		}

		@Override
		public void run() {
			// initialize search
			final GeoPoint point = GeoUtils.toGeoPoint(currentLocation);

			searchListener = new PoiSearchListener(false);

			ImageTalkApplication app = (ImageTalkApplication) getApplication();

			if (ImageTalkApplication.isQueueEmpty()) {
				ImageTalkApplication.enqueue(new ImageTalkApplication.PoiSearchRequest(
						app.mapManager, searchListener, mkSearch, point,
						keyword));

				if (app != null && app.mapManager != null) {
					mkSearch.init(app.mapManager, searchListener);
				}
				mkSearch.poiSearchNearBy(keyword, point, 1500);
				Logger.logDebugTagged(
						"PlaceChooserActivity",
						"poiSearchNearBy in "
								+ PlaceChooserActivity.class.getSimpleName());
			} else {
				ImageTalkApplication.enqueue(new ImageTalkApplication.PoiSearchRequest(
						app.mapManager, searchListener, mkSearch, point,
						keyword));
				Logger.logDebugTagged(
						"PlaceChooserActivity",
						"Put PoiSearchRequest to queue in "
								+ PlaceChooserActivity.class.getSimpleName());
			}

			uiHandler.postDelayed(new SearchTimeoutTask(false),
					6000L);
		}
	}

	/**
	 * Rebuilds the nearby list from the current search text and pages further server results
	 * through SearchPlacesTask. It does nothing after a keyword search.
	 */
	private final class ShowFilteredTask implements Runnable {
		@Override
		public void run() {
			if (!usingSearchPoi) {
				PlaceAdapter adapter = new PlaceAdapter(
						PlaceChooserActivity.this,
						filterPlaces(searchInput.getText().toString()));
				pagedAdapter = new PagedAdapter<Identifiable>(
						PlaceChooserActivity.this,
						adapter,
						nearbyRequest,
						nearbyPaging) {
					@Override
					protected void loadPage(String url) {
						new SearchPlacesTask(pagedAdapter, url).execute();
					}
				};

				// filterPlaces resets the checked flags on nearbyItems, so the row whose server id
				// matches selectedItem is checked again. The loop stops at the first match.
				for (int i = 0; i < pagedAdapter.getCount(); i++) {
					PlaceItem placeItem = (PlaceItem) pagedAdapter.getItem(i);
					if (placeItem != null && placeItem.placeRecord != null
							&& !placeItem.placeRecord.poiBased) {
						if (selectedItem != null
								&& selectedItem.placeRecord != null
								&& selectedItem.placeRecord.place != null
								&& !TextUtils
										.isEmpty(selectedItem.placeRecord.place.id)) {
							if (selectedItem.placeRecord.place.id
									.equals(placeItem.placeRecord.place.id)) {
								placeItem.checked = true;
								break;
							}
						}
					}
				}

				placeListView.setAdapter(pagedAdapter);
				placeListView.setVisibility(View.VISIBLE);
				createPlaceHint.setVisibility(View.GONE);
				cannotFindHint.setVisibility(View.GONE);
				placeContent.setVisibility(View.VISIBLE);
				locationLoadingHint.setVisibility(View.GONE);
				locationLoadFailedHint.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * In nearby mode, it ends loading only if it is still running and no keyword search is active.
	 * In keyword mode, it shows whatever searchItems holds. Either way, it then empties the shared
	 * request queue.
	 */
	private final class SearchTimeoutTask implements Runnable {
		private boolean nearbyMode = true;

		public SearchTimeoutTask(boolean nearbyMode) {
			this.nearbyMode = nearbyMode;
		}

		@Override
		public void run() {
			if (nearbyMode) {
				if (loadingNearby) {
					if (!searchingText) {
						loadingNearby = false;
						uiHandler.post(new HideLoadingTask());
						uiHandler.post(new ShowFilteredTask());
					}
				}
			} else {
				if (searchingText) {
					// put nearest convenient places to search results
					ArrayList<Identifiable> sortedList = new ArrayList<Identifiable>();
					Collections.sort(searchItems, distanceComparator);
					boolean selected = selectMatchingItem(searchItems,
							searchKeyword) != -1;

					for (int i = 0; i < searchItems.size(); i++) {
						sortedList.add(searchItems.get(i));
					}

					searchingText = false;
					uiHandler.sendEmptyMessage(200);
					uiHandler.post(new ShowResultsTask(sortedList, selected));
				}
			}

			// finish search
			ImageTalkApplication.requests.clear();
		}
	}

	/**
	 * keepHints false shows the create-place panel prefilled with the keyword and "street +
	 * nearby", and clears the selection. The list then pages through LoadMorePlacesTask using
	 * searchRequest.
	 */
	private final class ShowResultsTask implements Runnable {
		private ArrayList<Identifiable> places;
		private boolean keepHints = false;

		public ShowResultsTask(ArrayList<Identifiable> places,
				boolean keepHints) {
			this.places = places;
			this.keepHints = keepHints;
		}

		@Override
		public void run() {
			ImageUtils.hideKeyboard(PlaceChooserActivity.this, searchInput);

			if (!keepHints) {
				cannotFindHint.setVisibility(View.VISIBLE);
				createPlaceHint.setVisibility(View.VISIBLE);
				createPlaceLayout.setVisibility(View.VISIBLE);
				newPlaceChecked.setVisibility(View.INVISIBLE);
				createPlaceHintShown = true;

				String keyword = searchKeyword;
				String address = "";
				if (streetName == null || TextUtils.isEmpty(streetName)) {
					address = "";
				} else {
					address = streetName + getString(R.string.nearby);
				}

				newPlaceNameText.setText(keyword);
				newPlaceAddressText.setText(address);

				// no selection
				selectedItem = null;
			} else {
				cannotFindHint.setVisibility(View.GONE);
				createPlaceHint.setVisibility(View.GONE);
			}

			PlaceAdapter adapter = new PlaceAdapter(PlaceChooserActivity.this,
					places);
			pagedAdapter = new PagedAdapter<Identifiable>(
					PlaceChooserActivity.this,
					adapter,
					searchRequest,
					searchPaging) {
				@Override
				protected void loadPage(String url) {
					new LoadMorePlacesTask(pagedAdapter, url).execute();
				}
			};
			placeListView.setAdapter(pagedAdapter);
			// The hint text includes the number of rows currently in the adapter.
			cannotFindHint
					.setText(getString(
							R.string.you_can_choose_place_from_following_places,
							pagedAdapter.getCount()));
			// With any rows, the hint switches to the no-suitable-place text and
			// createPlaceHintShown is reset. With none, only the create hint remains visible.
			if (pagedAdapter.getCount() > 0) {
				createPlaceHintText
						.setText(R.string.has_no_suitable_place);
				placeListView.setVisibility(View.VISIBLE);
				createPlaceHintShown = false;
			} else {
				cannotFindHint.setVisibility(View.GONE);
				placeListView.setVisibility(View.GONE);
				createPlaceHintText.setText(R.string.cannot_find_place);
			}

			placeContent.setVisibility(View.VISIBLE);
			locationLoadingHint.setVisibility(View.GONE);
			locationLoadFailedHint.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads the next keyword-result page from the URL the adapter passes in. Every place under
	 * 3000 m goes to the adapter, but only first-seen names are added to searchItems. It returns
	 * null on a network error.
	 */
	private final class LoadMorePlacesTask extends FeedAppendTask {
		public LoadMorePlacesTask(
				PagedAdapter<Identifiable> pagedAdapter, String url) {
			super(pagedAdapter, url);
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			return loadMorePlaces();
		}

		private PagedAdapter.PageResult loadMorePlaces() {
			PagedAdapter.PagingInfo pageInfo = null;
			try {
				String requestUrl = query;
				ArrayList<Identifiable> items = new ArrayList<Identifiable>();

				JSONObject result = NetUtils.getJson(
						PlaceChooserActivity.this, requestUrl,
						ImageUtils.getOauthToken(PlaceChooserActivity.this));
				if (result != null) {
					pageInfo = PagedAdapter.PagingInfo.fromJson(result
							.optJSONObject("paging"));

					JSONArray array = result.optJSONArray("data");
					if (array != null && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.optJSONObject(i);
							Place2 place = Place2.fromJson(json);
							if (place != null) {
								PlaceItem item = new PlaceItem(new PlaceRecord(
										place, false), false);
								if (currentLocation != null
										&& distanceToPlace(place) < 3000) {
									items.add(item);
									String address = searchNames.put(place.name,
											place.address);
									if (address == null) {
										searchItems.add(item);
									}
								}
							}
						}
					}
				}

				return new PagedAdapter.PageResult(items, pageInfo);
			} catch (NetUtils.NetworkException e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Loads the next nearby page. Only first-seen names are returned and appended to nearbyItems,
	 * and the current search text is applied. It updates nearbyPaging so that a rebuilt adapter
	 * resumes from the new page.
	 */
	final class SearchPlacesTask extends FeedAppendTask {
		public SearchPlacesTask(
				PagedAdapter<Identifiable> pagedAdapter, String url) {
			super(pagedAdapter, url);
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			return loadSearchPlaces();
		}

		private PagedAdapter.PageResult loadSearchPlaces() {
			try {
				String requestUrl = query;
				ArrayList<Identifiable> items = new ArrayList<Identifiable>();
				PagedAdapter.PagingInfo pageInfo = null;

				JSONObject result = NetUtils.getJson(
						PlaceChooserActivity.this, requestUrl,
						ImageUtils.getOauthToken(PlaceChooserActivity.this));
				if (result != null && result.has("data")) {
					JSONArray array = result.optJSONArray("data");
					pageInfo = PagedAdapter.PagingInfo.fromJson(result
							.optJSONObject("paging"));
					nearbyPaging = PagedAdapter.PagingInfo
							.fromJson(result.optJSONObject("paging"));
					if (array != null
							&& array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.optJSONObject(i);
							Place2 place = Place2.fromJson(json);
							if (place != null) {
								PlaceItem item = new PlaceItem(new PlaceRecord(
										place, false), false);
								if (currentLocation != null
										&& distanceToPlace(place) < 3000) {
									String address = nearbyNames.put(
											place.name, place.address);
									if (address == null) {
										nearbyItems.add(item);
										items.add(item);
									}
								}
							}
						}
					}
				}

				return new PagedAdapter.PageResult(filterByName(items,
						searchInput.getText().toString()), pageInfo);
			} catch (NetUtils.NetworkException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Same case-sensitive substring rule as filterPlaces. An empty keyword returns the input
		 * list itself.
		 */
		private ArrayList<Identifiable> filterByName(
				ArrayList<Identifiable> items, String keyword) {
			if (TextUtils.isEmpty(keyword)) {
				return items;
			}

			ArrayList<Identifiable> filteredList = new ArrayList<Identifiable>();
			for (int i = 0; i < items.size(); i++) {
				PlaceItem item = (PlaceItem) items.get(i);
				if (item != null) {
					Place2 place = item.placeRecord.place;
					if (!TextUtils.isEmpty(place.name)
							&& place.name.indexOf(keyword) != -1) {
						filteredList.add(item);
					}
				}
			}

			return filteredList;
		}
	}

	/**
	 * Converts the POI's Baidu point to raw coordinates with the shared offsets, then measures to
	 * currentLocation in metres, truncated. For example, 2999.7 m becomes 2999. A null POI gives
	 * 0, which passes the 3000 m filters.
	 */
	private int poiDistance(MKPoiInfo poiInfo) {
		if (poiInfo == null) {
			return 0;
		}

		if (latOffset == null
				|| lngOffset == null) {
			GeoPoint wgsPoint = new GeoPoint(
					(int) (currentLocation.getLatitude() * 1E6),
					(int) (currentLocation.getLongitude() * 1E6));
			GeoPoint baiduPoint = CoordinateConvert
					.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(wgsPoint));

			latOffset = (baiduPoint.getLatitudeE6() - wgsPoint.getLatitudeE6()) / 1E6;
			lngOffset = (baiduPoint.getLongitudeE6() - wgsPoint
					.getLongitudeE6()) / 1E6;
		}

		// convert baidu location to original WGS 84
		double offsetLng = (poiInfo.pt.getLongitudeE6() / 1E6) - lngOffset;
		double offsetLat = (poiInfo.pt.getLatitudeE6() / 1E6) - latOffset;

		tempLocation.setLongitude(offsetLng);
		tempLocation.setLatitude(offsetLat);

		return (int) tempLocation.distanceTo(currentLocation);
	}

	/**
	 * Gives 0 when the place or the location is missing. Such places pass the under-3000 m filters
	 * and sort first.
	 */
	private int distanceToPlace(Place2 place) {
		if (place == null) {
			return 0;
		}

		double lng = place.longitude;
		double lat = place.latitude;
		if (currentLocation != null) {
			tempLocation.setLongitude(lng);
			tempLocation.setLatitude(lat);

			return (int) currentLocation.distanceTo(tempLocation);
		}

		return 0;
	}

	/**
	 * Ascending by cached distance. Collections.sort is stable, so equal distances keep their
	 * insertion order, with nearby server places before POIs.
	 */
	private static final class DistanceComparator implements
			Comparator<Identifiable> {
		@Override
		public int compare(Identifiable obj1, Identifiable obj2) {
			PlaceItem placeItem1 = (PlaceItem) obj1;
			PlaceItem placeItem2 = (PlaceItem) obj2;

			if (placeItem1.distance < placeItem2.distance) {
				return -1;
			} else if (placeItem1.distance > placeItem2.distance) {
				return 1;
			}

			return 0;
		}
	}

	@Override
	public void onBackPressed() {
		// Back undoes one layer at a time: it closes the tip, then clears the search hints, the
		// selection or the search text. Clearing the text refilters through the TextWatcher. Only
		// when nothing is left to clear does it cancel and close.
		if (createPlaceTip.getVisibility() == View.VISIBLE) {
			showCreatePlaceTip(false);
		} else if (createPlaceHintShown) {
			createPlaceHintShown = false;
			selectedItem = null;
			searchInput.setText("");
		} else if (selectedItem != null) {
			selectedItem = null;
			searchInput.setText("");
		} else if (!TextUtils.isEmpty(searchInput.getText())) {
			selectedItem = null;
			searchInput.setText("");
		} else {
			setResult(RESULT_CANCELED);
			super.onBackPressed();
		}
	}
}
