/*
 * Loads a list of places from a bundled JSON asset, shows each in a list row with a follow toggle,
 * and sends the chosen places to the server when the user leaves. Tapping a row or its follow
 * button flips that Place2's following flag in the shared places list, and the adapter redraws the
 * button. On the done button or back, submitFollowing joins the ids of the followed places and
 * posts them on a new thread through FollowRunnable. A network failure is sent back as message
 * 1000 to FollowPlacesHandler, which shows a toast.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dordador.util.NetUtils;
import com.dordador.util.ToastUtils;
import com.dordador.util.Transitions;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.imagetalk.model.Place2;

public class FollowPlacesActivity
  extends Activity
  implements View.OnClickListener, AdapterView.OnItemClickListener
{
  /**
   * Checked together with handler before FollowRunnable posts the failure message.
   */
  boolean detached = false;
  /**
   * Created during construction on the main thread, so the no-argument Handler constructor binds
   * it to the main looper and failure messages from the worker thread are handled there.
   */
  private Handler handler = new FollowPlacesHandler(this);
  private PlaceAdapter adapter;
  private ListView listView;
  private TextView doneView;
  /**
   * One list shared by everything here: the adapter wraps this same list, toggleFollow changes its
   * elements' flags, and submitFollowing reads those flags.
   */
  private ArrayList<Place2> places = new ArrayList();
  
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.choose_follow_place_list);
    listView = ((ListView)findViewById(R.id.choose_follow_place_listview));
    doneView = ((TextView)findViewById(R.id.choose_follow_place_done));
    places.clear();
    try
    {
      // Each line is trimmed and appended with no separator, so the whole asset must parse as one
      // JSON array once line breaks are removed.
      StringBuffer sb = new StringBuffer();
      InputStream inputStream = getAssets().open("choose_place.txt");
      BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
      String line;
      while ((line = br.readLine()) != null)
      {
        sb.append(line.trim());
      }
      String jsonString = sb.toString();
      JSONArray jsonArr = new JSONArray(jsonString);
      int grades = jsonArr.length();
      // Every group object's data array is flattened into the single places list, in file order,
      // so rows show no grouping.
      for (int gradesPosition = 0; gradesPosition < grades; gradesPosition++)
      {
        JSONObject gradeObject = jsonArr.optJSONObject(gradesPosition);
        if (gradeObject != null)
        {
          gradeObject.optString("kind");
          JSONArray placesArray = gradeObject.optJSONArray("data");
          if (placesArray != null)
          {
            int length = placesArray.length();
            for (int placesPosition = 0; placesPosition < length; placesPosition++)
            {
              // Entries that Place2.fromJson rejects (returns null) are dropped.
              Place2 place = Place2.fromJson(placesArray.optJSONObject(placesPosition));
              if (place != null) {
                places.add(place);
              }
            }
          }
        }
      }
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
    }
    if (listView != null)
    {
      adapter = new PlaceAdapter(this, places);
      listView.setAdapter(adapter);
    }
    listView.setOnItemClickListener(this);
    doneView.setOnClickListener(this);
  }
  
  protected void onStart()
  {
    super.onStart();
  }
  
  protected void onStop()
  {
    super.onStop();
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    if ((parent.getAdapter() instanceof PlaceAdapter)) {
      toggleFollow(view);
    }
  }
  
  /**
   * @category 设置为 checked 状态
   * 
   */
  public void setChecked(TextView button, boolean checked)
  {
    // 17 is Gravity.CENTER and 19 is Gravity.CENTER_VERTICAL | Gravity.LEFT. The followed state
    // drops the icon and padding and centers the text, while the unfollowed state adds the left
    // icon with dimension-based padding.
    if (checked)
    {
      button.setBackgroundResource(R.drawable.btn_blue_selected_background);
      button.setPadding(0, 0, 0, 0);
      button.setGravity(17);
      button.setText(getResources().getString(R.string.followed));
      button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }
    else
    {
      button.setBackgroundResource(R.drawable.btn_blue_drawable);
      int paddingLeft = getResources().getDimensionPixelSize(R.dimen.btn_base_with_drawable_left_padding_left);
      int paddingRight = getResources().getDimensionPixelSize(R.dimen.btn_base_with_drawable_left_padding_right);
      button.setPadding(paddingLeft, 0, paddingRight, 0);
      button.setGravity(19);
      button.setText(getResources().getString(R.string.follow_here));
      button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_follow, 0, 0, 0);
    }
  }
  
  @Override
  public void onBackPressed()
  {
    // -1 is Activity.RESULT_OK. The submit runs after finish() because finish only schedules the
    // close, so places and the context are still usable.
    setResult(-1);
    finish();
    Transitions.playExitAnimation(this);
    submitFollowing();
  }
  
  public void onClick(View v)
  {
    switch (v.getId())
    {
    case R.id.choose_follow_place_done: 
      setResult(-1);
      finish();
      Transitions.playExitAnimation(this);
      submitFollowing();
      break;
    case R.id.choose_place_list_item_follow_btn: 
      toggleFollow(v);
      break;
    }
  }
  
  private void toggleFollow(View view)
  {
    // The tag is the Place2 set in getView. Both the row and its follow button carry it, so
    // either view can be passed here.
    Place2 place = (Place2)view.getTag();
    // notifyDataSetChanged makes getView run again for visible rows, which calls setChecked to
    // redraw the button for the new flag.
    place.following = (!place.following);
    adapter.notifyDataSetChanged();
  }
  
  private final class PlaceAdapter
    extends ArrayAdapter<Place2>
  {
    public PlaceAdapter(Context paramContext, List<Place2> paramList)
    {
      super(paramContext, 0, paramList);
    }
    
    public final View getView(int position, View convertView, ViewGroup parent)
    {
      // Rows are recycled, so tags, texts and button state are set again on every bind to avoid
      // showing a previous place's data.
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(R.layout.choose_place_list_item, null);
      }
      Place2 place = getItem(position);
      if (place != null)
      {
        convertView.setTag(place);
        TextView nameText = (TextView)convertView.findViewById(R.id.choose_place_list_item_name_text);
        TextView addressText = (TextView)convertView.findViewById(R.id.choose_place_list_item_address_text);
        nameText.setText(place.name);
        addressText.setText(place.address);
        TextView followButton = (TextView)convertView.findViewById(R.id.choose_place_list_item_follow_btn);
        followButton.setTag(place);
        setChecked(followButton, place.following);
      }
      return convertView;
    }
  }
  
  private final class FollowRunnable
    implements Runnable
  {
    Context context;
    String ids;
    
    FollowRunnable(Context paramContext, String ids)
    {
      this.ids = ids;
      context = paramContext;
    }
    
    /**
     * Runs on the worker thread started by submitFollowing. It posts the ids as one form field to
     * a URL built from the stored user id and "following_objects", using the stored OAuth token.
     */
    public final void run()
    {
      try
      {
        String token = UserPrefs.getOauthToken(context);
        String userId = UserPrefs.getUserId(context);
        String url = new UrlBuilder().append(userId).append("following_objects").toString();
        List<BasicNameValuePair> list = new ArrayList();
        list.add(new BasicNameValuePair("ids", ids));
        NetUtils.postJson(context, url, token, list);
      }
      catch (NetUtils.NetworkException e)
      {
        e.printStackTrace();
        // Only network failures reach here. The toast itself is shown on the main thread by
        // FollowPlacesHandler.
        if ((handler != null) && (!detached)) {
          handler.sendEmptyMessage(1000);
        }
      }
    }
  }
  
  final void submitFollowing()
  {
    // Each followed id is prepended, so the order is reversed. For example, followed ids 3, 5 and
    // 9 give "3", then "5,3", then "9,5,3".
    String ids = "";
    int size = places.size();
    for (int i = 0; i < size; i++) {
      if ((places.get(i)).following) {
        ids = places.get(i).id + (TextUtils.isEmpty(ids) ? "" : ",") + ids;
      }
    }
    // When nothing is followed, ids stays empty and no request or thread is made.
    if (!TextUtils.isEmpty(ids)) {
      new Thread(new FollowRunnable(getBaseContext(), ids)).start();
    }
  }
  
  /**
   * 1000: following the chosen places failed.
   */
  private static final class FollowPlacesHandler extends Handler
  {
    /**
     * Holds the activity passed in as this, used to load and show the failure string for message
     * 1000.
     */
    private final Context context;
    
    FollowPlacesHandler(Context context)
    {
      this.context = context;
    }
    
    @Override
    public void handleMessage(android.os.Message msg)
    {
      if (msg.what == 1000) {
        ToastUtils.showShort(context, context.getString(R.string.follow_place_failed));
      }
    }
  }
}
