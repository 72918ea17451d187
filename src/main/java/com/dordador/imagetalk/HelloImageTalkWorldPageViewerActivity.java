/*
 * Shows a swipeable pager of photo detail pages passed in through the launching Intent, with a
 * comment panel that slides up over the pages and a one-time help overlay on top. Each page is a
 * PhotoDetailsFragment whose header buttons and comment reply items send clicks to this activity's
 * onClick. onClick reads the ActionTag or CommentReplyTag set on the view and remembers that page
 * as currentFragment before acting. The share and more menus, the delete confirmation and comment
 * submission all act through that remembered fragment. Edits returned from the edit screen are
 * merged into the shared photos list, and on back the list and the current position go back to the
 * caller.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dordador.imagetalk.model.Comment2;
import com.dordador.imagetalk.model.CommentThread;
import com.dordador.imagetalk.model.Photo2;
import com.dordador.speexwrapper.RecordPlayer;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 从《Hello ImageTalk！World》列表进入的图片详细信息的查看器。
 */
public class HelloImageTalkWorldPageViewerActivity extends FragmentActivity implements Animation.AnimationListener {

    /**
     * Used for all three overlays added with addContentView, so each fills the window; views added
     * later stack above earlier ones.
     */
    private static final FrameLayout.LayoutParams MATCH_PARENT_PARAMS =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * The list taken from the Intent. The adapter holds the same list, so edits and removals made
     * here reach the pager after notifyDataSetChanged, and the list is returned to the caller on
     * back.
     */
    private ArrayList<Photo2> photos;
    private int startPosition;
    /**
     * The page whose header or reply button was tapped last. The menus, the delete dialog and
     * comment submission act on it, and it stays null until a tap sets it.
     */
    PhotoDetailsFragment currentFragment;

    // Views of this Activity
    ViewPager pager;
    /**
     * Inflated only when the help flag in preferences is unset, so every use checks it for null.
     */
    View helpView;
    private View pageView;
    private View commentsView;
    private EditText commentInput;
    TextView wordsCountView;
    private TextView commentTitleView;
    private TextView replyToView;
    private TextView firstReplyToView;
    private PhotoPagerAdapter pagerAdapter;
    private Animation slideDownAnim;
    private Animation slideUpAnim;
    /**
     * True from the start to the end of either slide animation. While it is set,
     * setCommentPanelVisible ignores calls, so a second tap cannot restart the panel mid-slide.
     */
    private boolean animating;
    /**
     * The comment being answered, or null for a new comment. bindCommentInfo sets it and
     * submission passes it to postComment.
     */
    private Comment2 replyTarget;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Builds one PhotoDetailsFragment per photo and tracks the live ones by position, so the
     * activity can reach a page's fragment after a swipe.
     */
    public static final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<Photo2> photos;
        /**
         * Holds only pages built by getItem and not yet destroyed, so a lookup for a page far off
         * screen returns null.
         */
        private HashMap<Integer, PhotoDetailsFragment> fragments = new HashMap<Integer, PhotoDetailsFragment>();

        public PhotoPagerAdapter(FragmentManager fm, ArrayList<Photo2> photos) {
            super(fm);
            this.photos = photos;
        }

        @Override
        public Fragment getItem(int index) {
            if (photos != null) {
                // The pager asks only for indices below getCount, so get(index) stays within the
                // list.
                PhotoDetailsFragment f = PhotoDetailsFragment.newInstance(index, photos.get(index));
                fragments.put(index, f);
                return f;
            } else {
                return null;
            }
        }

        @Override
        public int getCount() {
            return photos != null ? photos.size() : 0;
        }

        // Forget the fragment of a destroyed page.
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            if (fragments != null) {
                fragments.remove(position);
            }
        }

        /**
         * Returns POSITION_NONE for any page object not contained in photos, which makes the pager
         * discard that page and ask getItem for it again after notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            return photos.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
        }

        /**
         * Returns null for a position whose fragment was never made or has been destroyed; callers
         * check for it.
         */
        public PhotoDetailsFragment getFragment(int pos) {
            return fragments != null ? fragments.get(pos) : null;
        }
    }

    /**
     * Loaders shared by the pages. They are created before super.onCreate and started and stopped
     * with the activity in onStart and onStop.
     */
    public PicLoader picLoader;
    public ImageLoader imageLoader;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Made first: super.onCreate rebuilds saved pages, whose onCreate reads both loaders.
        picLoader = new PicLoader(this);
        imageLoader = new ImageLoader();
        super.onCreate(savedInstanceState);

        // Make the volume control keys control the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Either extra may be missing. photos then stays null and the adapter shows no pages, and
        // the start position defaults to 0.
        photos = getIntent().getParcelableArrayListExtra("photo_details_infos");
        startPosition = getIntent().getIntExtra("view_photo_position", 0);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        slideDownAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
        slideUpAnim = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
        // The activity listens to both animations, so onAnimationEnd tells them apart by identity.
        slideDownAnim.setAnimationListener(this);
        slideUpAnim.setAnimationListener(this);

        pageView = getLayoutInflater().inflate(R.layout.hello_imagetalk_world_page_viewer, null);
        addContentView(pageView, MATCH_PARENT_PARAMS);
        commentsView = getLayoutInflater().inflate(R.layout.photo_details_viewer_comments_layout, null);
        addContentView(commentsView, MATCH_PARENT_PARAMS);
        // The panel starts hidden and is shown only through setCommentPanelVisible.
        commentsView.setVisibility(View.GONE);

        pager = (ViewPager) findViewById(R.id.hello_imagetalk_world_page_viewer_pager);
        firstReplyToView = (TextView) findViewById(R.id.photo_details_viewer_comments_first_reply_to_text);
        replyToView = (TextView) findViewById(R.id.photo_details_viewer_comments_reply_to_text);
        replyToView.setVisibility(View.GONE);
        commentTitleView = (TextView) findViewById(R.id.photo_details_viewer_comment_title);
        commentInput = (EditText) findViewById(R.id.photo_details_viewer_comments_content);
        wordsCountView = (TextView) findViewById(R.id.photo_details_viewer_comments_content_words_count);

        // The flag is written as soon as the overlay is shown, so the overlay appears only once
        // even if the user leaves without dismissing it.
        boolean hasViewHelp = prefs.getBoolean("has_view_hello_imagetalk_world_page_viewer_help", false);
        if (!hasViewHelp) {
            helpView = getLayoutInflater().inflate(R.layout.hello_imagetalk_world_page_viewer_help, null);
            addContentView(helpView, MATCH_PARENT_PARAMS);
            prefsEditor.putBoolean("has_view_hello_imagetalk_world_page_viewer_help", true);
            prefsEditor.commit();
        }

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            // When a page becomes current, it is scrolled to the top if its fragment is still
            // tracked; a page not yet made is skipped.
            @Override
            public void onPageSelected(int arg0) {
                PhotoPagerAdapter adapter = (PhotoPagerAdapter) pager.getAdapter();
                PhotoDetailsFragment first = adapter.getFragment(arg0);
                if (first != null) {
                    first.scrollToTop();
                }
            }
        });

        commentInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Shows the characters left out of 140, counted on the raw text. For example, 150
            // typed characters show -10 in the error color. The send check trims the text and
            // drops newlines first, so the two counts can differ.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String words = s.toString();
                int restLength = 140 - words.length();
                wordsCountView.setText(String.valueOf(restLength));
                if (restLength < 0) {
                    wordsCountView.setTextColor(getResources().getColor(R.color.words_rest_length_err_color));
                } else {
                    wordsCountView.setTextColor(getResources().getColor(R.color.words_rest_length_color));
                }
            }
        });

        // Setting the text fires the watcher, which sets the counter to 140 before any typing.
        commentInput.setText("");

        if (helpView != null) helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpView.setVisibility(View.GONE);
            }
        });

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager(), photos);
        pager.setAdapter(pagerAdapter);
        // Pages open on the position the caller passed.
        pager.setCurrentItem(startPosition);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Only request 1000, sent by the edit item of the more menu, is handled; a cancelled
        // result changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1000: {

                    Photo2 photo = data.getParcelableExtra("photo_details_info");
                    if (photo != null && this.photos != null) {
                        for (int i = 0; i < this.photos.size(); i++) {
                            Photo2 p = this.photos.get(i);
                            // Matches by display id and copies only name and audio into the list
                            // entry. If no entry matches, the list is unchanged but the pager is
                            // still refreshed.
                            if (p != null && p.getDisplayId().equals(photo.getDisplayId())) {
                                p.name = photo.name;
                                p.audio = photo.audio;
                                break;
                            }
                        }
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
                break;

            }
        }
    }

    @Override
    protected void onPause() {
        // Stops every playing record before the activity leaves the foreground.
        RecordPlayer.stopAll();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The loaders run only while the activity is started; onStop stops them again.
        picLoader.start();
        imageLoader.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        picLoader.stop();
        imageLoader.stop();
    }

    /**
     * Shows or hides the comment panel with a slide. Both directions finish in onAnimationEnd,
     * which focuses the input or hides the panel. A call made while a slide is running is dropped.
     */
    private void setCommentPanelVisible(boolean visible) {
        if (animating) return;

        if (visible) {
            commentsView.setVisibility(View.VISIBLE);
            commentInput.setFocusable(true);
            commentsView.startAnimation(slideUpAnim);
            // The title follows replyTarget, so bindCommentInfo sets replyTarget before calling
            // here.
            if (replyTarget != null) {
                commentTitleView.setText(R.string.comment_reply);
            } else {
                commentTitleView.setText(R.string.new_comment);
            }
        } else {
            InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is hidden before the slide starts; the panel becomes GONE only when
            // slideDownAnim ends.
            im.hideSoftInputFromWindow(pageView.getWindowToken(),0);
            commentsView.startAnimation(slideDownAnim);
        }
    }

    /**
     * Handles clicks from page header buttons, comment reply items and the panel's done button.
     * Each page action first stops playback and then reads the tag the page put on the view.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hello_imagetalk_world_pager_list_header_share: {
                RecordPlayer.stopAll();
                PhotoDetailsFragment.ActionTag tag = (PhotoDetailsFragment.ActionTag) v.getTag();
                if (tag == null) return;

                this.currentFragment = tag.fragment;
                final Photo2 photo = tag.photoInfo;

                final String userId = UserPrefs.getUserId(this);
                List<String> shareActions = new ArrayList<String>();
                shareActions.add(getString(R.string.share_photo_to_dialog_message));
                shareActions.add(getString(R.string.share_photo_to_dialog_feeds));

                // Only the photo's author gets the last three items, so choices 2 to 4 below can
                // be reached only by the author.
                if (userId.equals(photo.author.id)) {
                    shareActions.add(getString(R.string.share_photo_to_dialog_sina_weibo));
                    shareActions.add(getString(R.string.share_photo_to_dialog_qq_weibo));
                    shareActions.add(getString(R.string.share_photo_to_dialog_contact));
                }

                // The dialog's which index is the position in this list, so the switch below
                // depends on this order.
                String[] items = new String[shareActions.size()];
                shareActions.toArray(items);

                AlertDialog dlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.share_photo_to_dialog_title)
                    .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        ActivityLauncher.shareToMessage(HelloImageTalkWorldPageViewerActivity.this, photo);
                                        break;
                                    case 1: {
                                        ActivityLauncher.shareToFeeds(HelloImageTalkWorldPageViewerActivity.this, photo);
                                    }
                                    break;
                                    case 2:
                                        ActivityLauncher.shareToWeibo(HelloImageTalkWorldPageViewerActivity.this, photo);
                                        break;
                                    case 3:
                                        ActivityLauncher.shareToQqWeibo(HelloImageTalkWorldPageViewerActivity.this, photo);
                                        break;
                                    case 4:
                                        ActivityLauncher.shareBySms(HelloImageTalkWorldPageViewerActivity.this, photo);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                       .create();
                dlg.show();
            }
            break;
            case R.id.hello_imagetalk_world_pager_list_header_comment: {
                RecordPlayer.stopAll();
                PhotoDetailsFragment.ActionTag tag = (PhotoDetailsFragment.ActionTag) v.getTag();
                if (tag != null && tag.fragment != null) {
                    this.currentFragment = tag.fragment;
                    bindCommentInfo(null);
                }
            }
            break;
            case R.id.hello_imagetalk_world_pager_list_header_more: {
                RecordPlayer.stopAll();
                final PhotoDetailsFragment.ActionTag tag = (PhotoDetailsFragment.ActionTag) v.getTag();
                if (tag == null) return;

                this.currentFragment = tag.fragment;

                final Photo2 photo = tag.photoInfo;
                if (photo == null) return;

                try {
                    // Items are added conditionally, so the same index can mean different actions.
                    // For example, an author's photo with a place gives save, edit, report, delete
                    // (count 4); without a place it gives save, edit, delete (count 3); someone
                    // else's photo with a place gives save, report (count 2).
                    List<String> actions = new ArrayList<String>();
                    actions.add(getString(R.string.save_to_library));
                    if (photo.author.id.equals(UserPrefs.getUserId(this))) {
                        actions.add(getString(R.string.edit_photo));
                    }
                    if (!TextUtils.isEmpty(photo.placeId) && 
                        !TextUtils.isEmpty(photo.placeName)) {
                        actions.add(getString(R.string.report_photo));
                    }
                    if (photo.author.id.equals(UserPrefs.getUserId(this))) {
                        actions.add(getString(R.string.delete_photo));
                    }
                    String[] items = new String[actions.size()];
                    actions.toArray(items);
                    
                    // The item count decides below which actions indexes 1 and 2 stand for.
                    final int count = items.length;
                    AlertDialog dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.more)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0: {
                                        if (currentFragment != null) {
                                            currentFragment.savePhoto();
                                        }
                                    }    
                                    break;
                                    case 1: 
                                    case 2:
                                    case 3: {
                                        switch (which) {
                                            case 1: {
                                                // Count 2 only comes from a non-author with a place,
                                                // so index 1 is the report item and opens the photo
                                                // page; otherwise index 1 is edit.
                                                if (count == 2) {
                                                    if (currentFragment != null) {
                                                        currentFragment.openPhotoPage();
                                                    }
                                                } else {
                                                    Intent intent = new Intent(HelloImageTalkWorldPageViewerActivity.this,
                                                                                    EditPhotoDetailsActivity.class);
                                                    intent.putExtra("photo_details_info", photo);
                                                    // Request code 1000 brings the edited photo back to
                                                    // onActivityResult.
                                                    startActivityForResult(intent, 1000);
                                                }
                                            }
                                            break;
                                            
                                            case 2: {
                                                // Count 3 means the author without a place, where
                                                // index 2 is delete; with count 4, index 2 is
                                                // report.
                                                if (count == 3) {
                                                    showDialog(2000);
                                                } else {
                                                    if (currentFragment != null) {
                                                        currentFragment.openPhotoPage();
                                                    }
                                                }
                                            }
                                            break;
                                            
                                            case 3: {
                                                // Index 3 exists only with count 4, where it is
                                                // delete.
                                                showDialog(2000);
                                            }
                                            break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                    default:
                                        break;
                                }
                            }
                        })
                        .create();
                    dlg.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            break;

            case R.id.photo_details_comment_item_reply: {
                RecordPlayer.stopAll();
                PhotoDetailsFragment.CommentReplyTag tag = (PhotoDetailsFragment.CommentReplyTag) v.getTag();
                if (tag != null && tag.comment != null) {
                    // The tag's comment is a whole thread; bindCommentInfo makes its first comment
                    // the reply target.
                    this.currentFragment = tag.fragment;
                    bindCommentInfo(tag.comment);
                }
            }
            break;
            case R.id.photo_details_viewer_comments_done: {
                // Submits only text that, after trimming and removing newlines, is non-empty and
                // at most 140 characters. For example, a 141-character line is refused with an
                // error on the field and a toast.
                String data = commentInput.getText().toString().trim();
                data =  ImageUtils.removeNewlines(data);
                if (TextUtils.isEmpty(data)) {
                    commentInput.setError(getString(R.string.comments_cannot_be_empty));
                    ToastUtils.showShort(this, getString(R.string.comments_cannot_be_empty));
                } else if (data.length() > 140) {
                    commentInput.setError(getString(R.string.comments_words_too_long));
                    ToastUtils.showShort(this, getString(R.string.comments_words_too_long));
                } else {
                    // Without a remembered page, the text stays in the input and nothing is sent.
                    if (this.currentFragment != null) {
                        // The panel is hidden before posting; replyTarget is read afterwards and
                        // still holds the current target.
                        setCommentPanelVisible(false);

                        this.currentFragment.postComment(data, replyTarget);
                        // Clearing the input fires the watcher, which resets the counter to 140.
                        commentInput.setText("");
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Fills the panel header for a reply to commentThread, or clears it for a new comment, and
     * then slides the panel in. For a reply, the first comment becomes replyTarget and is shown on
     * its own line. The last comment is shown below it, preceded by a "... ..." line when the
     * thread holds more than one comment. So a thread of 3 shows the first comment, then the
     * ellipsis, then the last comment.
     */
    private void bindCommentInfo(CommentThread commentThread) {
        if(commentThread!=null){
            StringBuffer sbBuffer = new StringBuffer();
            replyTarget = commentThread.first;
            // Newlines are removed so each quoted comment stays on one line.
            String text = replyTarget.authorName + " " + getString(R.string.colon) + " " + replyTarget.content;
            text = ImageUtils.removeNewlines(text).trim();
            firstReplyToView.setText(text);
            firstReplyToView.setVisibility(View.VISIBLE);
            
            if(commentThread.getCount() > 1){
                sbBuffer.append("... ...");
                sbBuffer.append("\n");
            }
            
            Comment2 last = commentThread.getLastComment();
            if (last != null) {
                text = last.authorName + " " + getString(R.string.colon) + " " + last.content;
                text = ImageUtils.removeNewlines(text).trim();
                sbBuffer.append(text);
                replyToView.setText(sbBuffer.toString());
                replyToView.setVisibility(View.VISIBLE);
            } else {
                replyToView.setVisibility(View.GONE);
            }
        } else {
            // A new comment has no target, so both quote lines are hidden.
            replyTarget = null;
            firstReplyToView.setVisibility(View.GONE);
            replyToView.setVisibility(View.GONE);
        }

        setCommentPanelVisible(true);
    }


    @Override
    public void onAnimationStart(Animation anim) {
        // Set by either slide and cleared in onAnimationEnd.
        animating = true;
    }

    @Override
    public void onAnimationEnd(Animation anim) {
        animating = false;
        // Identity comparison works because both animations are loaded once in onCreate.
        if (anim == slideUpAnim) {
            final EditText editText = commentInput;
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is forced up only after the slide finishes, and then the input takes
            // focus.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                                InputMethodManager.HIDE_NOT_ALWAYS);

            editText.requestFocus();
        } else if (anim == slideDownAnim) {
            // The panel stays VISIBLE during the slide-down and is hidden only here, so
            // onBackPressed still sees it as open until then.
            commentsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation anim) {

    }

    /**
     * Back first dismisses the help overlay, then the comment panel. Only when neither is showing
     * does it return the current position and the possibly changed photos list to the caller and
     * finish.
     */
    @Override
    public void onBackPressed() {
        RecordPlayer.stopAll();
        if (helpView != null && helpView.getVisibility() == View.VISIBLE) {
            helpView.setVisibility(View.GONE);
        } else if (commentsView.getVisibility() == View.VISIBLE) {
            setCommentPanelVisible(false);
        } else {
            Intent intent = new Intent();
            intent.putExtra("view_photo_position", pager.getCurrentItem());
            intent.putExtra("photo_details_infos", photos);
            this.setResult(Activity.RESULT_OK, intent);

            super.onBackPressed();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2000: {
              dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.delete_my_photo_title)
                  .setMessage(R.string.delete_my_photo_msg)
                  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                      public void onClick(DialogInterface dialog, int which) {
                          if (currentFragment != null) {
                              currentFragment.sharePhoto();

                              photos.remove(pager.getCurrentItem());
                              pager.getAdapter().notifyDataSetChanged();
                          }
                      }
                  })
                  .setNegativeButton(R.string.cancel, null)
                  .create();
            }
            break;
            default:
                break;
        }
        return dialog;
    }

}
