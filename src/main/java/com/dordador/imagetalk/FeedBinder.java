/*
 * Fills the child views of one feed row from a Timeline item. Each public bind method casts
 * item.post to the payload class it expects, finds child views by id inside the row view, and
 * writes text, pictures, visibility, tags and click listeners into them. Message lines are built
 * in a SpannableStringBuilder or a StringBuffer, with user, place and album names covered by link
 * spans, and the TextView then gets LinkMovementMethod so those spans can receive touches. Photo
 * rows hand one picture source to setPicItem together with the caller's PicLoader and ImageLoader.
 * Tap areas carry the item as tag and share a single click listener kept in a static field.
 * getFeedType turns the payload class into a view-type number; the bind methods cast without
 * checking, so each must only get items whose payload has its class.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordador.util.EmojiSpanner;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.SpanLinker;
import com.dordador.imagetalk.model.Album;
import com.dordador.imagetalk.model.ChatConversation;
import com.dordador.imagetalk.model.Collection;
import com.dordador.imagetalk.model.ConnectionItem;
import com.dordador.imagetalk.model.EntityRef;
import com.dordador.imagetalk.model.AudioEntry;
import com.dordador.imagetalk.model.FileEntry;
import com.dordador.imagetalk.model.GroupPost;
import com.dordador.imagetalk.model.ImageEntry;
import com.dordador.imagetalk.model.Interaction;
import com.dordador.imagetalk.model.Location2;
import com.dordador.imagetalk.model.LocationPost;
import com.dordador.imagetalk.model.LocationWeather;
import com.dordador.imagetalk.model.Moment;
import com.dordador.imagetalk.model.PlaceCheckin;
import com.dordador.imagetalk.model.Photo;
import com.dordador.imagetalk.model.Place;
import com.dordador.imagetalk.model.PlaceRef;
import com.dordador.imagetalk.model.PlaceTag;
import com.dordador.imagetalk.model.Post;
import com.dordador.imagetalk.model.Post2;
import com.dordador.imagetalk.model.Region;
import com.dordador.imagetalk.model.Reply;
import com.dordador.imagetalk.model.ShareItem;
import com.dordador.imagetalk.model.StaticMap;
import com.dordador.imagetalk.model.Story;
import com.dordador.imagetalk.model.TextEntry;
import com.dordador.imagetalk.model.Timeline;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.model.Upload;
import com.dordador.imagetalk.model.VideoEntry;
import com.dordador.imagetalk.model.Weather;
import com.dordador.imagetalk.view.AlbumLinkSpan;
import com.dordador.imagetalk.view.PhotoView;
import com.dordador.imagetalk.view.PlaceMapView;
import com.dordador.imagetalk.view.TypedLinkSpan;

import java.util.ArrayList;

public final class FeedBinder {

    /**
     * Null until the first getFeedClickListener call, then one instance is handed to every bound
     * tap area. The listener is built with the activity of the caller that created it, and that
     * activity is compared through getActivity() on later calls. Being static, the field outlives
     * any single bind call and is shared by all rows.
     */
    private static FeedGridAdapter.OnFeedClickListener sharedClickListener = null;

    // One shared click listener, recreated when it belongs to another activity
    private static View.OnClickListener getFeedClickListener(final Activity activity) {
        // A null field means no listener has been built yet, so the first caller's activity is
        // used.
        if (FeedBinder.sharedClickListener == null) {
            FeedBinder.sharedClickListener = new FeedGridAdapter.OnFeedClickListener(activity);
        } else if (FeedBinder.sharedClickListener.getActivity() != null
                && FeedBinder.sharedClickListener.getActivity() != activity) {
            // Reached only when the stored listener reports a non-null activity that is not the
            // caller's; a listener whose getActivity() returns null is kept and reused. Views
            // bound earlier keep the instance they were given through setOnClickListener, and only
            // binds made after this point receive the new one. Example: rows bound in activity A
            // get listener A; the first bind from activity B replaces the field with listener B.
            FeedBinder.sharedClickListener = new FeedGridAdapter.OnFeedClickListener(activity);
        }

        return FeedBinder.sharedClickListener;

    }

    /**
     * Binds a PlaceTag payload. The message names the author, and the place as well when
     * post.place is set; below it the description gets emoji and link spans, and a comment counter
     * appears in the bar. Likes only decide whether the bar is visible, because no like view is
     * set in this row. When the payload or the author is missing the method returns before
     * touching any view, so the row keeps whatever it showed before.
     */
    public static final void bindStatusFeed(View skin, Timeline item, Activity activity) {

        TextView textView = (TextView) skin.findViewById(R.id.status_feed_item_message);
        // The cast runs before the null test: a null payload passes the cast and is caught below,
        // while a payload of another class throws ClassCastException.
        PlaceTag post = (PlaceTag) item.post;
        if (post == null || item.author == null) {
            return;
        }
        if (post.place == null) {
            // With no place, the whole sentence comes from a template filled with the author name,
            // and ImageUtils.linkUserName receives both the text and the author to link.
            ImageUtils.linkUserName(textView, String.format(activity.getString(R.string.feed_changed_status_template), item.author.name), item.author, activity);
        } else {
            SpannableStringBuilder span = new SpannableStringBuilder();
            // Offsets are read right before and after each append, so the span covers exactly the
            // appended name: an author name of 3 characters gives 0 to 3. SPAN_EXCLUSIVE_EXCLUSIVE
            // keeps text appended later at either edge outside the span, so the connector text
            // that follows is not part of the user link.
            int authorStart = span.length();
            span.append(item.author.name);
            int authorEnd = span.length();
            span.setSpan(new TypedLinkSpan(item.author.id, TypedLinkSpan.LinkType.User, activity), authorStart, authorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            span.append(activity.getString(R.string.feed_update_status_with_place));

            // The place start is the builder length after the connector string. Example: a
            // 3-character author name plus a 6-character connector puts the place span at 9 up to
            // 9 plus the place name length.
            int placeStart = span.length();
            span.append(post.place.name);
            int placeEnd = span.length();

            span.setSpan(new TypedLinkSpan(post.place.id, TypedLinkSpan.LinkType.Place, activity), placeStart, placeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // SPANNABLE keeps the builder's spans in the view. LinkMovementMethod is the movement
            // method that routes touches on the text to clickable spans; without it the link spans
            // would not respond.
            textView.setText(span, TextView.BufferType.SPANNABLE);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        View likeCommentLayout = skin.findViewById(R.id.status_feed_item_like_comment_layout);
        View contentLayout = skin.findViewById(R.id.status_feed_item_content_layout);
        // The Timeline item is stored as the view tag. One listener instance serves every row, so
        // the tag on the tapped view is the per-row data that travels with the click.
        contentLayout.setTag(item);
        contentLayout.setOnClickListener(FeedBinder.getFeedClickListener(activity));
        TextView contentTextView = (TextView) skin.findViewById(R.id.status_feed_item_content);
        // Setting the text with BufferType.SPANNABLE makes getText() return a Spannable, which the
        // cast on the next line depends on; with the normal buffer type that cast could fail.
        contentTextView.setText(post.description, TextView.BufferType.SPANNABLE);
        Spannable message = (Spannable) contentTextView.getText();
        // Neither helper's result is used, so both act on the Spannable passed in, which is the
        // text the view already holds, and no second setText is needed.
        EmojiSpanner.applyEmojiSpans(message, activity);
        SpanLinker.applyAltLinks(message, activity);
        // The bar shows when either total is non-zero, with a null likers or comments object
        // counted as zero. The counter inside uses greater than zero, so a negative total shows
        // the bar while its counter stays hidden.
        if ((item.likers != null && item.likers.total != 0) || (item.comments != null && item.comments.total != 0)) {
            likeCommentLayout.setVisibility(View.VISIBLE);

            TextView commentText = (TextView) skin.findViewById(R.id.status_feed_item_comment);
            if (item.comments != null && item.comments.total > 0) {
                // String.valueOf is needed because setText(int) would treat the number as a string
                // resource id.
                commentText.setText(String.valueOf(item.comments.total));
                commentText.setVisibility(View.VISIBLE);
            } else {
                // The text is cleared as well as hidden, so a count written by an earlier bind of
                // this same view cannot stay behind.
                commentText.setText("");
                commentText.setVisibility(View.GONE);
            }
        } else {
            likeCommentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a Post payload. The message is the linked author name, a posting phrase, the photo
     * word and, when present, post.link as the photo's name. item.author and the payload are used
     * without null tests, so both must be non-null. The tap area and the like and comment bar
     * follow the shared pattern.
     */
    public static final void bindPhotoFeed(View skin, Timeline item, Activity activity, PicLoader mPicLoader, ImageLoader mImageLoader) {

        Post post = (Post) item.post;

        TextView textView = (TextView) skin.findViewById(R.id.photo_feed_item_message);
        // Plain text is built first and the user span is added after setText, on the Spannable the
        // view holds, using offsets taken from the buffer. Example: author "Lee" gives a span from
        // 0 to 3.
        StringBuffer text = new StringBuffer();
        int start = text.length();
        text.append(item.author.name);
        int end = text.length();
        text.append(activity.getString(R.string.feed_post_photo));

        // TextUtils.isEmpty treats null and "" alike: either gives only the photo word, while any
        // other link gives the photo word, a space and the link text.
        if (TextUtils.isEmpty(post.link)) {
            text.append(activity.getString(R.string.photo));
        } else {
            text.append(activity.getString(R.string.photo)).append(" ").append(post.link);
        }
        textView.setText(text.toString(), TextView.BufferType.SPANNABLE);
        Spannable span = (Spannable) textView.getText();
        span.setSpan(new TypedLinkSpan(item.author.id, TypedLinkSpan.LinkType.User, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setMovementMethod(LinkMovementMethod.getInstance());

        PhotoView photoView = (PhotoView) skin.findViewById(R.id.photo_feed_item_photo);
        // Chooses the picture source: the small image when post.images.small exists, otherwise the
        // Post itself. setPicItem is therefore called with two different argument types, one for
        // each case.
        if (post.images != null) {
            if (post.images.small != null) {
                photoView.setPicItem(mPicLoader, mImageLoader, post.images.small);
            } else {
                photoView.setPicItem(mPicLoader, mImageLoader, post);
            }
        } else {
            photoView.setPicItem(mPicLoader, mImageLoader, post);
        }
        View photoContentLayout = skin.findViewById(R.id.photo_feed_item_photo_layout);
        photoContentLayout.setTag(item);
        photoContentLayout.setOnClickListener(FeedBinder.getFeedClickListener(activity));

        View likeCommentLayout = skin.findViewById(R.id.photo_feed_item_like_comment_layout);

        // Same visibility rule as the status row, but here likes and comments each have their own
        // counter, each hidden and cleared when its total is not above zero.
        if ((item.likers != null && item.likers.total != 0) || (item.comments != null && item.comments.total != 0)) {
            likeCommentLayout.setVisibility(View.VISIBLE);
            TextView likeText = (TextView) skin.findViewById(R.id.photo_feed_item_like);
            if (item.likers != null && item.likers.total > 0) {
                likeText.setText(String.valueOf(item.likers.total));
                likeText.setVisibility(View.VISIBLE);
            } else {
                likeText.setText("");
                likeText.setVisibility(View.GONE);
            }
            TextView commentText = (TextView) skin.findViewById(R.id.photo_feed_item_comment);
            if (item.comments != null && item.comments.total > 0) {
                commentText.setText(String.valueOf(item.comments.total));
                commentText.setVisibility(View.VISIBLE);

            } else {
                commentText.setText("");
                commentText.setVisibility(View.GONE);
            }
        } else {
            likeCommentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a Reply payload. The message is a template filled with the author name and the payload
     * description, and linkUserName receives both the text and the author to link. The picture is
     * reply.contentRef.small when present, otherwise the Reply object itself. item.author must be
     * non-null.
     */
    public static final void bindAvatarFeed(View skin, Timeline item, Activity activity, PicLoader mPicLoader, ImageLoader mImageLoader) {
        Reply reply = (Reply) item.post;

        TextView textView = (TextView) skin.findViewById(R.id.avatar_feed_item_message);
        ImageUtils.linkUserName(textView, String.format(activity.getString(R.string.feed_change_avatar_template), item.author.name, item.post.description), item.author, activity);

        PhotoView photoView = (PhotoView) skin.findViewById(R.id.avatar_feed_item_avatar);
        // The fallback hands the Reply itself to setPicItem both when contentRef is null and when
        // it has no small image.
        if (reply.contentRef != null) {
            if (reply.contentRef.small != null) {
                photoView.setPicItem(mPicLoader, mImageLoader, reply.contentRef.small);
            } else {
                photoView.setPicItem(mPicLoader, mImageLoader, reply);
            }
        } else {
            photoView.setPicItem(mPicLoader, mImageLoader, reply);
        }

        View photoContentLayout = skin.findViewById(R.id.avatar_feed_item_avatar_layout);
        photoContentLayout.setTag(item);
        photoContentLayout.setOnClickListener(FeedBinder.getFeedClickListener(activity));

        View likeCommentLayout = skin.findViewById(R.id.avatar_feed_item_like_comment_layout);
        if ((item.likers != null && item.likers.total != 0) || (item.comments != null && item.comments.total != 0)) {
            likeCommentLayout.setVisibility(View.VISIBLE);
            TextView likeText = (TextView) skin.findViewById(R.id.avatar_feed_item_like);
            if (item.likers != null && item.likers.total > 0) {
                likeText.setText(String.valueOf(item.likers.total));
                likeText.setVisibility(View.VISIBLE);
            } else {
                likeText.setText("");
                likeText.setVisibility(View.GONE);
            }
            TextView commentText = (TextView) skin.findViewById(R.id.avatar_feed_item_comment);
            if (item.comments != null && item.comments.total > 0) {
                commentText.setText(String.valueOf(item.comments.total));
                commentText.setVisibility(View.VISIBLE);
            } else {
                commentText.setText("");
                commentText.setVisibility(View.GONE);
            }
        } else {
            likeCommentLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Binds a ConnectionItem payload. post.target.type selects the template and link kind: "place"
     * links the target as a Place, "profile" links it as a User. With any other type, including
     * null, neither the message text nor the icon is changed, though the movement method is still
     * set. post.target and author must be non-null.
     */
    public static final void bindFollowFeed(View skin, Timeline item, Activity activity) {

        TextView textView = (TextView) skin.findViewById(R.id.follow_feed_item_message);
        ConnectionItem post = (ConnectionItem) item.post;
        UserBrief author = item.author;
        if ("place".equals(post.target.type)) {
            String message = String.format(activity.getString(R.string.feed_follow_place_templace), author.name, post.target.name);
            textView.setText(message, TextView.BufferType.SPANNABLE);
            Spannable span = (Spannable) textView.getText();
            // Both names are located with indexOf in the formatted message, so the first
            // occurrence of each is linked. Example: for a message "Ann follows Cafe", the author
            // span is 0 to 3 and the target span is 12 to 16.
            int start = message.indexOf(author.name);
            int end = start + author.name.length();
            span.setSpan(new TypedLinkSpan(author.id, TypedLinkSpan.LinkType.User, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int start2 = message.indexOf(post.target.name);
            int end2 = start2 + post.target.name.length();
            span.setSpan(new TypedLinkSpan(post.target.id, TypedLinkSpan.LinkType.Place, activity), start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if ("profile".equals(post.target.type)) {

            String message = String.format(activity.getString(R.string.feed_follow_friends_template), author.name, post.target.name);
            textView.setText(message, TextView.BufferType.SPANNABLE);
            Spannable span = (Spannable) textView.getText();
            int start = message.indexOf(author.name);
            int end = start + author.name.length();
            span.setSpan(new TypedLinkSpan(author.id, TypedLinkSpan.LinkType.User, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int start2 = message.indexOf(post.target.name);
            int end2 = start2 + post.target.name.length();
            span.setSpan(new TypedLinkSpan(post.target.id, TypedLinkSpan.LinkType.User, activity), start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView imageView = (ImageView) skin.findViewById(R.id.follow_feed_item_type);

        // The same payload object as post above, cast a second time to choose the icon.
        ConnectionItem post2 = (ConnectionItem) item.post;
        if ("place".equals(post2.target.type)) {
            // The icon follows the same two type strings as the message.
            imageView.setImageResource(R.drawable.icon_feed_place);
        } else if ("profile".equals(post2.target.type)) {
            imageView.setImageResource(R.drawable.icon_feed_friendship);
        }

    }

    /**
     * Binds a ShareItem payload. Unlike the author-led rows, the linked place name opens the
     * sentence, followed by the update phrase and either a default photo name or the photo word
     * with post.link. post.place must be non-null. The picture, tap area and counters follow the
     * shared pattern.
     */
    public static final void bindPlacePhotoUpdateFeed(View skin, Timeline item, Activity activity, PicLoader mPicLoader, ImageLoader mImageLoader) {
        ShareItem post = (ShareItem) item.post;

        TextView textView = (TextView) skin.findViewById(R.id.place_feed_item_message);

        StringBuffer text = new StringBuffer();
        int start = text.length();
        text.append(post.place.name);
        int end = text.length();

        text.append(activity.getString(R.string.feed_place_photo_update));


        // An empty or null link uses a separate default-name string here, not the plain photo word
        // used by bindPhotoFeed.
        if (TextUtils.isEmpty(post.link)) {
            text.append(activity.getString(R.string.feed_place_photo_update_default_name));
        } else {
            text.append(activity.getString(R.string.photo)).append(" ").append(post.link);
        }


        textView.setText(text.toString(), TextView.BufferType.SPANNABLE);
        Spannable span = (Spannable) textView.getText();
        // The span covers only the place name at the start of the buffer, linked as a Place rather
        // than a User.
        span.setSpan(new TypedLinkSpan(post.place.id, TypedLinkSpan.LinkType.Place, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setMovementMethod(LinkMovementMethod.getInstance());

        PhotoView photoView = (PhotoView) skin.findViewById(R.id.place_feed_item_photo);
        if (post.images != null) {
            if (post.images.small != null) {
                photoView.setPicItem(mPicLoader, mImageLoader, post.images.small);
            } else {
                photoView.setPicItem(mPicLoader, mImageLoader, post);
            }
        } else {
            photoView.setPicItem(mPicLoader, mImageLoader, post);
        }

        View photoContentLayout = skin.findViewById(R.id.place_feed_item_photo_layout);
        photoContentLayout.setTag(item);
        photoContentLayout.setOnClickListener(FeedBinder.getFeedClickListener(activity));

        View likeCommentLayout = skin.findViewById(R.id.place_feed_item_like_comment_layout);

        if ((item.likers != null && item.likers.total != 0) || (item.comments != null && item.comments.total != 0)) {
            likeCommentLayout.setVisibility(View.VISIBLE);
            TextView likeText = (TextView) skin.findViewById(R.id.place_feed_item_like);
            if (item.likers != null && item.likers.total > 0) {
                likeText.setText(String.valueOf(item.likers.total));
                likeText.setVisibility(View.VISIBLE);
            } else {
                likeText.setText("");
                likeText.setVisibility(View.GONE);
            }
            TextView commentText = (TextView) skin.findViewById(R.id.place_feed_item_comment);
            if (item.comments != null && item.comments.total > 0) {
                commentText.setText(String.valueOf(item.comments.total));
                commentText.setVisibility(View.VISIBLE);
            } else {
                commentText.setText("");
                commentText.setVisibility(View.GONE);
            }
        } else {
            likeCommentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds an EntityRef whose target is a Photo: the author is linked, then the forward phrase,
     * the photo word and photo.name when present. ref.description fills the content view as plain
     * text with no spans. The picture comes from the photo, and the tap area is tagged with the
     * Timeline item.
     */
    public static final void bindForwardPhotoFeed(View skin, Timeline item, Activity activity, PicLoader mPicLoader, ImageLoader mImageLoader) {
        TextView textView = (TextView) skin.findViewById(R.id.forward_photo_feed_item_message);
        StringBuffer text = new StringBuffer();
        int start = text.length();
        text.append(item.author.name);
        int end = text.length();
        text.append(activity.getString(R.string.forward_photo_feed_forward));

        // A target of another class throws ClassCastException here; getFeedType gives 5 for an
        // EntityRef only when the target is a Photo.
        EntityRef ref = (EntityRef) item.post;
        Photo photo = (Photo) ref.target;
        // Returns after the buffer is filled but before any view is changed, so a null target
        // leaves the row as it was.
        if (photo == null) {
            return;
        }
        // An empty or null photo.name gives only the photo word; otherwise the photo word, a space
        // and the name.
        if (TextUtils.isEmpty(photo.name)) {
            text.append(activity.getString(R.string.photo));
        } else {
            text.append(activity.getString(R.string.photo)).append(" ").append(photo.name);
        }

        textView.setText(text.toString(), TextView.BufferType.SPANNABLE);
        Spannable span = (Spannable) textView.getText();
        span.setSpan(new TypedLinkSpan(item.author.id, TypedLinkSpan.LinkType.User, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setMovementMethod(LinkMovementMethod.getInstance());

        ((TextView) skin.findViewById(R.id.forward_photo_feed_item_content)).setText(ref.description);

        PhotoView photoView = (PhotoView) skin.findViewById(R.id.forward_photo_feed_item_photo);
        // The small image is used when present, otherwise the Photo itself goes to setPicItem.
        if (photo.images != null) {
            if (photo.images.small != null) {
                photoView.setPicItem(mPicLoader, mImageLoader, photo.images.small);
            } else {
                photoView.setPicItem(mPicLoader, mImageLoader, photo);
            }
        } else {
            photoView.setPicItem(mPicLoader, mImageLoader, photo);
        }

        View photoContentLayout = skin.findViewById(R.id.forward_photo_feed_item_photo_layout);
        photoContentLayout.setTag(item);
        photoContentLayout.setOnClickListener(FeedBinder.getFeedClickListener(activity));

        View likeCommentLayout = skin.findViewById(R.id.forward_photo_feed_item_like_comment_layout);

        if ((item.likers != null && item.likers.total != 0) || (item.comments != null && item.comments.total != 0)) {
            likeCommentLayout.setVisibility(View.VISIBLE);
            TextView likeText = (TextView) skin.findViewById(R.id.forward_photo_feed_item_like);
            if (item.likers != null && item.likers.total > 0) {
                likeText.setText(String.valueOf(item.likers.total));
                likeText.setVisibility(View.VISIBLE);
            } else {
                likeText.setText("");
                likeText.setVisibility(View.GONE);
            }
            TextView commentText = (TextView) skin.findViewById(R.id.forward_photo_feed_item_comment);
            if (item.comments != null && item.comments.total > 0) {
                commentText.setText(String.valueOf(item.comments.total));
                commentText.setVisibility(View.VISIBLE);
            } else {
                commentText.setText("");
                commentText.setVisibility(View.GONE);
            }
        } else {
            likeCommentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds an EntityRef whose target is a Place. The author and the place are both linked in one
     * message, a StaticMap built from the place is loaded into the map view, and the name, address
     * and forward description are written below. Address and description are hidden when empty.
     * This row has no like and comment bar.
     */
    public static final void bindForwardPlaceFeed(View skin, Timeline item, Activity activity, PicLoader mPicLoader, ImageLoader mImageLoader) {
        TextView textView = (TextView) skin.findViewById(R.id.forward_place_feed_item_message);

        StringBuffer text = new StringBuffer();
        int start = text.length();
        text.append(item.author.name);
        int end = text.length();

        EntityRef ref = (EntityRef) item.post;
        Place place = (Place) ref.target;
        // Returns before any view is touched; the target must be a Place, since a different class
        // throws on the cast above.
        if (place == null) {
            return;
        }

        text.append(activity.getString(R.string.forward_place_feed_forward));


        // The place start is measured after the forward phrase, so both spans refer to positions
        // in the same buffer that setText receives.
        int startPlace = text.length();
        text.append(place.name);
        int endPlace = text.length();

        textView.setText(text.toString(), TextView.BufferType.SPANNABLE);
        Spannable span = (Spannable) textView.getText();
        span.setSpan(new TypedLinkSpan(item.author.id, TypedLinkSpan.LinkType.User, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new TypedLinkSpan(place.id, TypedLinkSpan.LinkType.Place, activity), startPlace, endPlace, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setMovementMethod(LinkMovementMethod.getInstance());

        View photoContentLayout = skin.findViewById(R.id.forward_place_feed_item_photo_layout);
        // The tag here is the Place object itself, while the other rows tag the Timeline item;
        // whatever reads the tag on click receives a Place for this row.
        photoContentLayout.setTag(place);
        photoContentLayout.setOnClickListener(FeedBinder.getFeedClickListener(activity));

        PlaceMapView mapView = (PlaceMapView) skin.findViewById(R.id.forward_place_feed_item_photo);
        StaticMap staticMap = null;
        // place is already non-null at this point, so only a missing map view leaves staticMap
        // null and skips setPicItem.
        if (place != null && mapView != null) {
            // getDimensionPixelSize turns the dimension resources into whole pixels for the
            // current screen density.
            int w = activity.getResources().getDimensionPixelSize(R.dimen.place_map_view_width);
            int h = activity.getResources().getDimensionPixelSize(R.dimen.place_map_view_height);
            // The coordinates are passed in the order longitude, then latitude, after the place id
            // and before the width and height.
            staticMap = new StaticMap(place.id, place.longitude, place.latitude, w, h);
        }

        if (staticMap != null) {
            mapView.setPicItem(mPicLoader, mImageLoader, staticMap);
        }

        ((TextView) skin.findViewById(R.id.forward_place_feed_item_name)).setText(place.name);

        TextView addressTextView = (TextView) skin.findViewById(R.id.forward_place_feed_item_address);
        // An empty address hides the view without clearing its text; the text is only written when
        // there is an address to show.
        if (TextUtils.isEmpty(place.address)) {
            addressTextView.setVisibility(View.GONE);
        } else {
            addressTextView.setText(place.address);
            addressTextView.setVisibility(View.VISIBLE);
        }

        TextView contentTextView = (TextView) skin.findViewById(R.id.forward_place_feed_item_content);
        // The forward description follows the same rule: hidden when empty, written and shown
        // otherwise.
        if (TextUtils.isEmpty(ref.description)) {
            contentTextView.setVisibility(View.GONE);
        } else {
            contentTextView.setText(ref.description);
            contentTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds a PlaceCheckin payload as a sentence about places the author followed. Two or more
     * checkins are listed by name, up to three, with an extra phrase when the total is above
     * three. Otherwise the single pc.place is named. Only the message view is set.
     */
    public static final void bindFollowPlaceFeed(View skin, Timeline item, Activity activity) {

        PlaceCheckin pc = (PlaceCheckin) item.post;
        // Passes only when the author is set and there is either a non-empty checkin list or a
        // non-null place.
        if (pc.author == null || ((pc.checkins == null || pc.checkins.size() == 0) && pc.place == null)) {
            return;
        }


        TextView textView = (TextView) skin.findViewById(R.id.follow_place_feed_item_message);
        ArrayList<PlaceRef> places = pc.checkins;

        SpannableStringBuilder span = new SpannableStringBuilder();
        int start = span.length();
        span.append(pc.author.name);
        int end = span.length();
        span.setSpan(new TypedLinkSpan(pc.author.id, TypedLinkSpan.LinkType.User, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        span.append(activity.getString(R.string.follow_place_followed));

        // The list branch needs at least two entries; a list of exactly one falls to the else
        // branch, which names pc.place and ignores that entry.
        if (places != null && places.size() > 1) {
            int size = places.size();
            // The limit is three names: a size of 5 gives count 3, a size of 2 gives count 2.
            int count = 3;
            if (size < count) {
                count = size;
            }
            // The lead-in string is added only for two or three places; for four or more the names
            // follow the followed phrase directly.
            if (size <= 3) {
                span.append(activity.getString(R.string.follow_place_followed_place));
            }
            // Null entries are skipped but still count toward the limit, so fewer than count names
            // can appear.
            for (int i = 0; i < count; i++) {
                PlaceRef place = places.get(i);
                if (place == null) {
                    continue;
                }
                int p = span.length();
                span.append(place.name);
                int pe = span.length();
                span.setSpan(new TypedLinkSpan(place.id, TypedLinkSpan.LinkType.Place, activity), p, pe, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // A separator follows every index except count - 1: three names get two
                // separators, two names get one.
                if (i != count - 1) {
                    span.append(activity.getString(R.string.feed_collection_sperate));
                }
            }

            // The larger of the list size and pc.count is reported. Example: 3 entries with count
            // 10 gives 10, and the extra phrase is added since 10 > 3. Three entries with count 0
            // gives 3, which adds no extra phrase.
            int withCount = Math.max(places.size(), pc.count);

            if (withCount > 3) {
                span.append(activity.getString(R.string.follow_place_follow_place_extra, withCount));
            }
        } else {
            // A null pc.place here leaves the sentence ending with the lead-in string and no place
            // name.
            span.append(activity.getString(R.string.follow_place_followed_place));

            if (pc.place != null) {
                int p = span.length();
                span.append(pc.place.name);
                int pe = span.length();
                span.setSpan(new TypedLinkSpan(pc.place.id, TypedLinkSpan.LinkType.Place, activity), p, pe, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        textView.setText(span, TextView.BufferType.SPANNABLE);
        textView.setMovementMethod(LinkMovementMethod.getInstance());


    }

    /**
     * Binds a ChatConversation payload. cc.from is linked first, then a connector, then up to six
     * participants or, for fewer than two, the single cc.to user, and finally either the extra
     * phrase with a number or the plain suffix.
     */
    public static final void bindFollowFriendFeed(View skin, Timeline item, Activity activity) {

        ChatConversation cc = (ChatConversation) item.post;
        // Passes when from is set and there is either a non-empty participant list or a to user.
        if (cc.from == null || ((cc.participants == null || cc.participants.size() == 0) && cc.to == null)) {
            return;
        }

        TextView textView = (TextView) skin.findViewById(R.id.follow_friend_feed_item_message);
        ArrayList<UserBrief> users = cc.participants;
        SpannableStringBuilder span = new SpannableStringBuilder();
        int start = span.length();
        span.append(cc.from.name);
        int end = span.length();
        span.setSpan(new TypedLinkSpan(cc.from.id, TypedLinkSpan.LinkType.User, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        span.append(activity.getString(R.string.follow_friend_and));
        if (users != null && users.size() > 1) {
            int size = users.size();
            // At most six participant names are appended, using the same skip-null and separator
            // rules as the place list.
            int count = 6;
            if (size < count) {
                count = size;
            }
            for (int i = 0; i < count; i++) {
                UserBrief user = users.get(i);
                if (user == null) {
                    continue;
                }
                int s = span.length();
                span.append(user.name);
                int e = span.length();
                span.setSpan(new TypedLinkSpan(user.id, TypedLinkSpan.LinkType.User, activity), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (i != count - 1) {
                    span.append(activity.getString(R.string.feed_collection_sperate));
                }
            }
            // The extra phrase is chosen by the list size, while its number is the larger of the
            // list size and unreadCount. Example: 8 participants with unreadCount 3 show six names
            // and the extra phrase with 8; 5 participants with unreadCount 20 show five names and
            // the plain suffix.
            int withCount = Math.max(users.size(), cc.unreadCount);
            if (users.size() > 6) {
                span.append(activity.getString(R.string.follow_friend_extra, withCount));
            } else {
                span.append(activity.getString(R.string.follow_friend_suffix));
            }
        } else {
            // start and end are reused for the single to user; a null to gives only the connector
            // and the suffix after the from name.
            if (cc.to != null) {
                start = span.length();
                span.append(cc.to.name);
                end = span.length();
                span.setSpan(new TypedLinkSpan(cc.to.id, TypedLinkSpan.LinkType.User, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            span.append(activity.getString(R.string.follow_friend_suffix));
        }

        textView.setText(span, TextView.BufferType.SPANNABLE);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Binds a GroupPost payload as a place gaining followers. The linked place opens the sentence;
     * two or more members are listed by name, up to six, with an extra phrase when the total is
     * above six. Otherwise the single gp.author is named as the follower.
     */
    public static final void bindPlaceFollowerFeed(View skin, Timeline item, Activity activity) {
        GroupPost gp = (GroupPost) item.post;

        PlaceRef place = gp.place;
        // Because gp.place must be non-null to get past the first test, an empty or null members
        // list is accepted here and handled by the else branch.
        if (gp.place == null || gp.author == null || ((gp.members == null || gp.members.size() == 0) && place == null)) {
            return;
        }

        TextView textView = (TextView) skin.findViewById(R.id.place_follower_feed_item_message);
        ArrayList<UserBrief> followers = gp.members;
        SpannableStringBuilder span = new SpannableStringBuilder();
        int s = span.length();
        span.append(place.name);
        int e = span.length();
        span.setSpan(new TypedLinkSpan(place.id, TypedLinkSpan.LinkType.Place, activity), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The list branch needs at least two followers; one follower or none falls to the else
        // branch, which names gp.author instead.
        if (followers != null && followers.size() > 1) {

            span.append(activity.getString(R.string.place_follower_increase_new_follower));

            int size = followers.size();
            int count = 6;
            if (size < count) {
                count = size;
            }
            // count below 6 means five or fewer followers, which adds the follower lead-in before
            // the names; with six or more the names follow the increase phrase directly.
            if (count < 6) {
                span.append(activity.getString(R.string.place_follower_follwer));
            }
            for (int i = 0; i < count; i++) {
                UserBrief follower = followers.get(i);
                if (follower == null) {
                    continue;
                }
                int start = span.length();
                span.append(follower.name);
                int end = span.length();
                span.setSpan(new TypedLinkSpan(follower.id, TypedLinkSpan.LinkType.User, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (i != count - 1) {
                    span.append(activity.getString(R.string.feed_collection_sperate));
                }
            }

            // The larger of the list size and gp.count is reported. Example: 4 members with count
            // 9 gives 9 > 6, so the extra phrase is added with 9; 4 members with count 0 gives 4
            // and no extra phrase.
            int withFollows = Math.max(followers.size(), gp.count);

            if (withFollows > 6) {
                span.append(activity.getString(R.string.place_follower_increase_new_follower_extra, withFollows));
            }
        } else {
            // Both phrases are appended before the author here, matching the order of the list
            // branch when it has fewer than six names.
            span.append(activity.getString(R.string.place_follower_increase_new_follower));
            span.append(activity.getString(R.string.place_follower_follwer));

            int start = span.length();
            span.append(gp.author.name);
            int end = span.length();

            span.setSpan(new TypedLinkSpan(gp.author.id, TypedLinkSpan.LinkType.User, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(span, TextView.BufferType.SPANNABLE);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Binds a Story payload shown as one photo: story.highlight gives the place, the photo name
     * and the picture. The linked place name opens the message, followed by the update phrase and
     * the highlight name or a default name. The tap area and counters follow the shared pattern.
     */
    public static final void bindPlacePhotoFeed(View skin, Timeline item, Activity activity, PicLoader mPicLoader, ImageLoader mImageLoader) {
        Story story = (Story) item.post;
        // Returns before any view is touched, so everything after may rely on highlight and
        // highlight.place being non-null.
        if (story.highlight == null || story.highlight.place == null) {
            return;
        }

        TextView textView = (TextView) skin.findViewById(R.id.place_photo_feed_item_message);


        if (story.highlight != null && story.highlight.place != null) {

            StringBuffer text = new StringBuffer();
            int start = text.length();
            text.append(story.highlight.place.name);
            int end = text.length();

            text.append(activity.getString(R.string.feed_place_photo_update));


            // An empty or null highlight name uses the default-name string; otherwise the photo
            // word, a space and the name.
            if (TextUtils.isEmpty(story.highlight.name)) {
                text.append(activity.getString(R.string.feed_place_photo_update_default_name));
            } else {
                text.append(activity.getString(R.string.photo)).append(" ").append(story.highlight.name);
            }


            textView.setText(text.toString(), TextView.BufferType.SPANNABLE);
            Spannable span = (Spannable) textView.getText();
            span.setSpan(new TypedLinkSpan(story.highlight.place.id, TypedLinkSpan.LinkType.Place, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        PhotoView photoView = (PhotoView) skin.findViewById(R.id.place_photo_feed_item_photo);
        // The picture comes from the highlight's small image when present, otherwise from the
        // highlight itself.
        if (story.highlight.images != null) {
            if (story.highlight.images.small != null) {
                photoView.setPicItem(mPicLoader, mImageLoader, story.highlight.images.small);
            } else {
                photoView.setPicItem(mPicLoader, mImageLoader, story.highlight);
            }
        } else {
            photoView.setPicItem(mPicLoader, mImageLoader, story.highlight);
        }

        View photoContentLayout = skin.findViewById(R.id.place_photo_feed_item_photo_layout);
        photoContentLayout.setTag(item);
        photoContentLayout.setOnClickListener(FeedBinder.getFeedClickListener(activity));

        View likeCommentLayout = skin.findViewById(R.id.place_photo_feed_item_like_comment_layout);

        if ((item.likers != null && item.likers.total != 0) || (item.comments != null && item.comments.total != 0)) {
            likeCommentLayout.setVisibility(View.VISIBLE);
            TextView likeText = (TextView) skin.findViewById(R.id.place_photo_feed_item_like);
            if (item.likers != null && item.likers.total > 0) {
                likeText.setText(String.valueOf(item.likers.total));
                likeText.setVisibility(View.VISIBLE);
            } else {
                likeText.setText("");
                likeText.setVisibility(View.GONE);
            }
            TextView commentText = (TextView) skin.findViewById(R.id.place_photo_feed_item_comment);
            if (item.comments != null && item.comments.total > 0) {
                commentText.setText(String.valueOf(item.comments.total));
                commentText.setVisibility(View.VISIBLE);
            } else {
                commentText.setText("");
                commentText.setVisibility(View.GONE);
            }
        } else {
            likeCommentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a Story payload as a grid: the first item's place is linked and followed by the update
     * phrase and a photo count. The grid gets the caller's item click listener and an adapter over
     * at most three photos. Nothing is written when the list is empty or the first item has no
     * place.
     */
    public static final void bindPlacePhotosFeed(View skin, Timeline item, Activity activity, AdapterView.OnItemClickListener listener, PicLoader mPicLoader, ImageLoader mImageLoader) {
        Story story = (Story) item.post;
        if (story.items == null || story.items.size() == 0) {
            return;
        }

        TextView textView = (TextView) skin.findViewById(R.id.place_photos_feed_item_message);

        SpannableStringBuilder span = new SpannableStringBuilder();
        // Only the first item's place is used, so story.items.get(0) must be non-null.
        PlaceRef place = story.items.get(0).place;

        // With no place on the first item the method ends here, and the message, grid listener and
        // adapter keep whatever the view held before.
        if (place != null) {

            int start = span.length();
            span.append(place.name);
            int end = span.length();
            span.setSpan(new TypedLinkSpan(place.id, TypedLinkSpan.LinkType.Place, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            span.append(activity.getString(R.string.feed_place_photo_update));

            GridView gv = (GridView) skin.findViewById(R.id.place_photos_feed_item_grid);
            gv.setOnItemClickListener(listener);

            if (story.items != null) {
                // The adapter receives at most the first three items, while the count phrase is
                // based on the full list.
                ArrayList<Post2> photos = FeedBinder.limitPlacePhotos(story.items);
                gv.setAdapter(new PlacePhotoGridAdapter(activity, photos, mPicLoader, mImageLoader));
                // The count is the larger of the list size and story.total. Example: 5 items with
                // total 12 gives 12; 2 items with total 0 gives 2.
                span.append(activity.getString(R.string.place_photos_feed_photos_extra, Math.max(story.items.size(), story.total)));
            }

            textView.setText(span, TextView.BufferType.SPANNABLE);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Returns the input list itself when it has three or fewer entries, otherwise a new list
     * holding entries 0 to 2. The input is never changed. Example: five photos give a new list of
     * three, while two photos give the very list held by the Story.
     */
    private static final ArrayList<Post2> limitPlacePhotos(ArrayList<Post2> photos) {
        int count = 3;
        if (photos.size() > count) {
            ArrayList<Post2> tmp = new ArrayList<Post2>();
            for (int i = 0; i < count; i++) {
                tmp.add(photos.get(i));
            }
            photos = tmp;
        }

        return photos;
    }

    /**
     * Binds an Interaction payload. interaction.to is linked first when present, then a connector,
     * then up to six users from interaction.users or, for fewer than two, the interaction.from
     * user, and finally the extra phrase or the plain suffix.
     */
    public static final void bindUserFollowerFeed(View skin, Timeline item, Activity activity) {
        Interaction interaction = (Interaction) item.post;
        // The guard allows interaction.to to be null whenever users is non-empty, so the
        // target name is added only when it is present.
        if (interaction.from == null || ((interaction.users == null || interaction.users.size() == 0) && interaction.to == null)) {
            return;
        }

        TextView textView = (TextView) skin.findViewById(R.id.user_follower_feed_item_message);
        ArrayList<UserBrief> users = interaction.users;
        SpannableStringBuilder span = new SpannableStringBuilder();
        // start stays 0 for the optional leading name, and end is only assigned inside the branch
        // that reads it, which satisfies Java's definite-assignment rule.
        int start = span.length();
        int end;
        if (interaction.to != null) {
            span.append(interaction.to.name);
            end = span.length();
            span.setSpan(new TypedLinkSpan(interaction.to.id, TypedLinkSpan.LinkType.User, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        span.append(activity.getString(R.string.follow_friend_and));
        if (users != null && users.size() > 1) {
            int size = users.size();
            int count = 6;
            if (size < count) {
                count = size;
            }
            for (int i = 0; i < count; i++) {
                UserBrief user = users.get(i);
                if (user == null) {
                    continue;
                }
                int s = span.length();
                span.append(user.name);
                int e = span.length();
                span.setSpan(new TypedLinkSpan(user.id, TypedLinkSpan.LinkType.User, activity), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (i != count - 1) {
                    span.append(activity.getString(R.string.feed_collection_sperate));
                }
            }
            // Unlike bindFollowFriendFeed, the extra phrase here is chosen by the larger of the
            // list size and interaction.total. Example: 4 users with total 9 gives 9 > 6, so four
            // names are shown and the extra phrase with 9.
            int withCount = Math.max(users.size(), interaction.total);
            if (withCount > 6) {
                span.append(activity.getString(R.string.follow_friend_extra, withCount));
            } else {
                span.append(activity.getString(R.string.follow_friend_suffix));
            }
        } else {
            // The guard has already returned on a null from, so this branch always appends it.
            if (interaction.from != null) {
                start = span.length();
                span.append(interaction.from.name);
                end = span.length();
                span.setSpan(new TypedLinkSpan(interaction.from.id, TypedLinkSpan.LinkType.User, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            span.append(activity.getString(R.string.follow_friend_suffix));
        }

        textView.setText(span, TextView.BufferType.SPANNABLE);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Binds a Collection payload as an album grid. The author is linked, then a phrase and the
     * album label, which is linked with an AlbumLinkSpan, then the increase phrase and a photo
     * count. The grid gets the caller's item click listener and an adapter over at most three
     * images.
     */
    public static final void bindAlbumPhotosFeed(View skin, Timeline item, Activity activity, AdapterView.OnItemClickListener listener, PicLoader mPicLoader, ImageLoader mImageLoader) {
        Collection collection = (Collection) item.post;
        if (collection.images == null || collection.images.size() == 0) {
            return;
        }
        // The album is read from the first image, falling back to the cover's album; with neither
        // the method returns before any view is changed. collection.images.get(0) must be
        // non-null.
        Album album = collection.images.get(0).album;
        if (album == null && collection.cover != null) {
            album = collection.cover.album;
        }
        if (album == null) {
            return;
        }

        TextView textView = (TextView) skin.findViewById(R.id.album_photos_feed_item_message);
        SpannableStringBuilder span = new SpannableStringBuilder();
        int start = span.length();
        span.append(item.author.name);
        int end = span.length();
        span.setSpan(new TypedLinkSpan(item.author.id, TypedLinkSpan.LinkType.User, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        span.append(activity.getString(R.string.album_photos_feed_album_suffix));

        int albumStart = span.length();

        // album.type chooses the label: "avatar" and "default" use localized album names, and any
        // other value uses album.name. Calling equals on the literal lets a null type fall through
        // to album.name without an exception.
        if ("avatar".equals(album.type)) {
            span.append(activity.getString(R.string.avatar_album));
        } else if ("default".equals(album.type)) {
            span.append(activity.getString(R.string.default_album));
        } else {
            span.append(album.name);
        }
        int albumEnd = span.length();

        // The span holds the whole Album object rather than an id, unlike the TypedLinkSpan links.
        span.setSpan(new AlbumLinkSpan(album, activity), albumStart, albumEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        span.append(activity.getString(R.string.album_photos_feed_album_increase));


        GridView gv = (GridView) skin.findViewById(R.id.album_photos_feed_item_grid);
        gv.setOnItemClickListener(listener);

        if (collection.images != null) {
            ArrayList<Moment> photos = FeedBinder.limitAlbumPhotos(collection.images);
            // The adapter gets the shortened list and the album, while the count is the larger of
            // the full list size and collection.count. Example: 7 images with count 4 gives 7.
            gv.setAdapter(new FeedGridAdapter(activity, photos, album, mPicLoader, mImageLoader));
            span.append(activity.getString(R.string.album_photos_feed_photos_count, Math.max(collection.images.size(), collection.count)));
        }

        textView.setText(span, TextView.BufferType.SPANNABLE);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Same rule as limitPlacePhotos for Moment lists: three or fewer returns the same list, more
     * returns a new list of the first three.
     */
    private static final ArrayList<Moment> limitAlbumPhotos(ArrayList<Moment> photos) {
        int count = 3;
        if (photos.size() > count) {
            ArrayList<Moment> tmp = new ArrayList<Moment>();
            for (int i = 0; i < count; i++) {
                tmp.add(photos.get(i));
            }
            photos = tmp;
        }

        return photos;
    }

    /**
     * Binds a Collection payload shown as its single cover photo. The message is written only when
     * the cover has an album: author, album label, increase phrase and the photo word with
     * cover.name when present. The picture, tap area and counters are bound either way.
     */
    public static final void bindAlbumPhotoFeed(View skin, Timeline item, Activity activity, PicLoader mPicLoader, ImageLoader mImageLoader) {
        Collection collection = (Collection) item.post;
        // A missing cover returns before any view is changed; getFeedType gives 13 only when a
        // cover exists and there are fewer than two images.
        if (collection.cover == null) {
            return;
        }

        Moment cover = collection.cover;
        if (cover == null) {
            return;
        }

        TextView textView = (TextView) skin.findViewById(R.id.album_photo_feed_item_message);

        // cover is non-null by now, so album depends only on cover.album.
        Album album = (collection.cover != null) ? collection.cover.album : null;
        // Without an album the message view is left as it was, while the photo and counters below
        // are still updated.
        if (album != null) {
            SpannableStringBuilder span = new SpannableStringBuilder();
            int start = span.length();
            span.append(item.author.name);
            int end = span.length();
            span.setSpan(new TypedLinkSpan(item.author.id, TypedLinkSpan.LinkType.User, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            span.append(activity.getString(R.string.album_photos_feed_album_suffix));

            int albumStart = span.length();
            if ("avatar".equals(album.type)) {
                span.append(activity.getString(R.string.avatar_album));
            } else if ("default".equals(album.type)) {
                span.append(activity.getString(R.string.default_album));
            } else {
                span.append(album.name);
            }
            int albumEnd = span.length();
            span.setSpan(new AlbumLinkSpan(album, activity), albumStart, albumEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            span.append(activity.getString(R.string.album_photos_feed_album_increase));
            if (TextUtils.isEmpty(cover.name)) {
                span.append(activity.getString(R.string.photo));
            } else {
                span.append(activity.getString(R.string.photo)).append(" ").append(cover.name);
            }
            textView.setText(span, TextView.BufferType.SPANNABLE);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        PhotoView photoView = (PhotoView) skin.findViewById(R.id.album_photo_feed_item_photo);
        if (cover.images != null) {
            if (cover.images.small != null) {
                photoView.setPicItem(mPicLoader, mImageLoader, cover.images.small);
            } else {
                photoView.setPicItem(mPicLoader, mImageLoader, cover);
            }
        } else {
            photoView.setPicItem(mPicLoader, mImageLoader, cover);
        }

        View photoContentLayout = skin.findViewById(R.id.album_photo_feed_item_photo_layout);
        photoContentLayout.setTag(item);
        photoContentLayout.setOnClickListener(FeedBinder.getFeedClickListener(activity));

        View likeCommentLayout = skin.findViewById(R.id.album_photo_feed_item_like_comment_layout);

        if ((item.likers != null && item.likers.total != 0) || (item.comments != null && item.comments.total != 0)) {
            likeCommentLayout.setVisibility(View.VISIBLE);
            TextView likeText = (TextView) skin.findViewById(R.id.album_photo_feed_item_like);
            if (item.likers != null && item.likers.total > 0) {
                likeText.setText(String.valueOf(item.likers.total));
                likeText.setVisibility(View.VISIBLE);
            } else {
                likeText.setText("");
                likeText.setVisibility(View.GONE);
            }
            TextView commentText = (TextView) skin.findViewById(R.id.album_photo_feed_item_comment);
            if (item.comments != null && item.comments.total > 0) {
                commentText.setText(String.valueOf(item.comments.total));
                commentText.setVisibility(View.VISIBLE);
            } else {
                commentText.setText("");
                commentText.setVisibility(View.GONE);
            }
        } else {
            likeCommentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds an AudioEntry payload as a comment on a photo. The commenters come first: two or more
     * members through appendMentions, otherwise comment.author. The photo owner and name from
     * comment.meta follow, and the picture also comes from meta.
     */
    public static final void bindCommentPhotoFeed(View skin, Timeline item, Activity activity, PicLoader mPicLoader, ImageLoader mImageLoader) {
        AudioEntry entry = (AudioEntry) item.post;

        TextView textView = (TextView) skin.findViewById(R.id.comment_photo_feed_item_message);
        // entry and comment are the same object cast twice; one is used for the text and the other
        // for the picture.
        AudioEntry comment = (AudioEntry) item.post;
        SpannableStringBuilder span = new SpannableStringBuilder();

        ArrayList<UserBrief> mentions = comment.members;
        // A single member or an empty list uses comment.author; if that is also null, nothing is
        // written before the owner part.
        if (mentions != null && mentions.size() > 1) {
            int count = FeedBinder.appendMentions(activity, span, mentions);
            // appendMentions returns its limit, at most 6. Example: 8 members with count 0 gives
            // total 8 > 6, so the numbered template is used with 8. Four members with count 10
            // gives the template with 10. Three members with count 2 gives total 3, not above 3,
            // so the plain comment phrase is used.
            int total = Math.max(mentions.size(), comment.count);
            if (total > count) {
                span.append(activity.getString(R.string.comment_photo_comment_template, total));
            } else {
                span.append(activity.getString(R.string.comment_feed_comment));
            }
        } else if (comment.author != null) {
            int start = span.length();
            span.append(comment.author.name);
            int end = span.length();
            span.setSpan(new TypedLinkSpan(comment.author.id, TypedLinkSpan.LinkType.User, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.append(activity.getString(R.string.comment_feed_comment));
        }

        // The message text is set only when meta is present. The photo below also needs
        // meta.
        if (comment.meta != null) {
            // The owner is linked only when it has a non-empty name; otherwise the photo part
            // follows the commenters directly.
            if (comment.meta.author != null && !TextUtils.isEmpty(comment.meta.author.name)) {
                int authorStart = span.length();
                span.append(comment.meta.author.name);
                int authorEnd = span.length();
                span.setSpan(new TypedLinkSpan(comment.meta.author.id, TypedLinkSpan.LinkType.User, activity), authorStart, authorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // A named photo gets the suffix phrase, a space and the name; an unnamed one gets a
            // prefix and the photo word.
            if (!TextUtils.isEmpty(comment.meta.name)) {
                span.append(activity.getString(R.string.comment_photo_suffix)).append(" ").append(comment.meta.name);
            } else {
                span.append(activity.getString(R.string.comment_photo_no_name_prefix));
                span.append(activity.getString(R.string.photo));
            }
            textView.setText(span);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        PhotoView photoView = (PhotoView) skin.findViewById(R.id.comment_photo_feed_item_photo);
        // The picture is meta's small image when present, otherwise meta itself; with no meta the
        // photo view keeps its previous picture.
        if (entry.meta != null && entry.meta.images != null) {
            if (entry.meta.images.small != null) {
                photoView.setPicItem(mPicLoader, mImageLoader, entry.meta.images.small);
            } else {
                photoView.setPicItem(mPicLoader, mImageLoader, entry.meta);
            }
        } else if (entry.meta != null) {
            photoView.setPicItem(mPicLoader, mImageLoader, entry.meta);
        }

        View photoContentLayout = skin.findViewById(R.id.comment_photo_feed_item_photo_layout);
        photoContentLayout.setTag(item);
        photoContentLayout.setOnClickListener(FeedBinder.getFeedClickListener(activity));

        View likeCommentLayout = skin.findViewById(R.id.comment_photo_feed_item_like_comment_layout);

        if ((item.likers != null && item.likers.total != 0) || (item.comments != null && item.comments.total != 0)) {
            likeCommentLayout.setVisibility(View.VISIBLE);
            TextView likeText = (TextView) skin.findViewById(R.id.comment_photo_feed_item_like);
            if (item.likers != null && item.likers.total > 0) {
                likeText.setText(String.valueOf(item.likers.total));
                likeText.setVisibility(View.VISIBLE);
            } else {
                likeText.setText("");
                likeText.setVisibility(View.GONE);
            }
            TextView commentText = (TextView) skin.findViewById(R.id.comment_photo_feed_item_comment);
            if (item.comments != null && item.comments.total > 0) {
                commentText.setText(String.valueOf(item.comments.total));
                commentText.setVisibility(View.VISIBLE);
            } else {
                commentText.setText("");
                commentText.setVisibility(View.GONE);
            }
        } else {
            likeCommentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds an ImageEntry payload as a comment on an avatar, built like bindCommentPhotoFeed but
     * ending in the avatar suffix, with no photo name. It looks up the comment-photo view ids, so
     * the row view must contain those ids.
     */
    public static final void bindCommentAvatarFeed(View skin, Timeline item, Activity activity, PicLoader mPicLoader, ImageLoader mImageLoader) {
        ImageEntry entry = (ImageEntry) item.post;

        TextView textView = (TextView) skin.findViewById(R.id.comment_photo_feed_item_message);
        ImageEntry comment = (ImageEntry) item.post;
        SpannableStringBuilder span = new SpannableStringBuilder();

        ArrayList<UserBrief> mentions = comment.members;
        // Same commenter rule as the photo comment row: two or more members are listed through
        // appendMentions, otherwise the author is named.
        if (mentions != null && mentions.size() > 1) {
            int count = FeedBinder.appendMentions(activity, span, mentions);
            int total = Math.max(mentions.size(), comment.count);
            if (total > count) {
                span.append(activity.getString(R.string.comment_photo_comment_template, total));
            } else {
                span.append(activity.getString(R.string.comment_feed_comment));
            }
        } else if (comment.author != null) {
            int start = span.length();
            span.append(comment.author.name);
            int end = span.length();
            span.setSpan(new TypedLinkSpan(comment.author.id, TypedLinkSpan.LinkType.User, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.append(activity.getString(R.string.comment_feed_comment));
        }

        if (comment.meta != null) {
            if (comment.meta.author != null && !TextUtils.isEmpty(comment.meta.author.name)) {
                int authorStart = span.length();
                span.append(comment.meta.author.name);
                int authorEnd = span.length();
                span.setSpan(new TypedLinkSpan(comment.meta.author.id, TypedLinkSpan.LinkType.User, activity), authorStart, authorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The avatar suffix is appended whether or not the owner name was added, but only when
            // meta is present.
            span.append(activity.getString(R.string.comment_avatar_suffix));
            textView.setText(span, TextView.BufferType.SPANNABLE);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        PhotoView photoView = (PhotoView) skin.findViewById(R.id.comment_photo_feed_item_photo);
        // The picture comes from meta's small image, then meta itself, and nothing changes without
        // meta.
        if (entry.meta != null && entry.meta.images != null) {
            if (entry.meta.images.small != null) {
                photoView.setPicItem(mPicLoader, mImageLoader, entry.meta.images.small);
            } else {
                photoView.setPicItem(mPicLoader, mImageLoader, entry.meta);
            }
        } else if (entry.meta != null) {
            photoView.setPicItem(mPicLoader, mImageLoader, entry.meta);
        }

        View photoContentLayout = skin.findViewById(R.id.comment_photo_feed_item_photo_layout);
        photoContentLayout.setTag(item);
        photoContentLayout.setOnClickListener(FeedBinder.getFeedClickListener(activity));

        View likeCommentLayout = skin.findViewById(R.id.comment_photo_feed_item_like_comment_layout);

        if ((item.likers != null && item.likers.total != 0) || (item.comments != null && item.comments.total != 0)) {
            likeCommentLayout.setVisibility(View.VISIBLE);
            TextView likeText = (TextView) skin.findViewById(R.id.comment_photo_feed_item_like);
            if (item.likers != null && item.likers.total > 0) {
                likeText.setText(String.valueOf(item.likers.total));
                likeText.setVisibility(View.VISIBLE);
            } else {
                likeText.setText("");
                likeText.setVisibility(View.GONE);
            }
            TextView commentText = (TextView) skin.findViewById(R.id.comment_photo_feed_item_comment);
            if (item.comments != null && item.comments.total > 0) {
                commentText.setText(String.valueOf(item.comments.total));
                commentText.setVisibility(View.VISIBLE);
            } else {
                commentText.setText("");
                commentText.setVisibility(View.GONE);
            }
        } else {
            likeCommentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a FileEntry payload as a comment on a splash image, with the same commenter and owner
     * steps as the other comment rows, the splash suffix, and its own splash view ids.
     */
    public static final void bindCommentSplashFeed(View skin, Timeline item, Activity activity, PicLoader mPicLoader, ImageLoader mImageLoader) {
        FileEntry entry = (FileEntry) item.post;

        TextView textView = (TextView) skin.findViewById(R.id.comment_splash_feed_item_message);
        FileEntry comment = (FileEntry) item.post;
        SpannableStringBuilder span = new SpannableStringBuilder();

        ArrayList<UserBrief> mentions = comment.members;
        // Two or more members are listed through appendMentions, with the numbered template when
        // the total exceeds the names shown.
        if (mentions != null && mentions.size() > 1) {
            int count = FeedBinder.appendMentions(activity, span, mentions);
            int total = Math.max(mentions.size(), comment.count);
            if (total > count) {
                span.append(activity.getString(R.string.comment_photo_comment_template, total));
            } else {
                span.append(activity.getString(R.string.comment_feed_comment));
            }
        } else if (comment.author != null) {
            int start = span.length();
            span.append(comment.author.name);
            int end = span.length();
            span.setSpan(new TypedLinkSpan(comment.author.id, TypedLinkSpan.LinkType.User, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.append(activity.getString(R.string.comment_feed_comment));
        }

        if (comment.meta != null) {
            if (comment.meta.author != null && !TextUtils.isEmpty(comment.meta.author.name)) {
                int authorStart = span.length();
                span.append(comment.meta.author.name);
                int authorEnd = span.length();
                span.setSpan(new TypedLinkSpan(comment.meta.author.id, TypedLinkSpan.LinkType.User, activity), authorStart, authorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // The suffix and setText happen only inside the meta branch, so without meta the
            // message view keeps its previous text.
            span.append(activity.getString(R.string.comment_splash_suffix));
            textView.setText(span, TextView.BufferType.SPANNABLE);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        PhotoView photoView = (PhotoView) skin.findViewById(R.id.comment_splash_feed_item_photo);
        if (entry.meta != null && entry.meta.images != null) {
            if (entry.meta.images.small != null) {
                photoView.setPicItem(mPicLoader, mImageLoader, entry.meta.images.small);
            } else {
                photoView.setPicItem(mPicLoader, mImageLoader, entry.meta);
            }
        } else if (entry.meta != null) {
            photoView.setPicItem(mPicLoader, mImageLoader, entry.meta);
        }

        View photoContentLayout = skin.findViewById(R.id.comment_splash_feed_item_photo_layout);
        photoContentLayout.setTag(item);
        photoContentLayout.setOnClickListener(FeedBinder.getFeedClickListener(activity));

        View likeCommentLayout = skin.findViewById(R.id.comment_splash_feed_item_like_comment_layout);

        if ((item.likers != null && item.likers.total != 0) || (item.comments != null && item.comments.total != 0)) {
            likeCommentLayout.setVisibility(View.VISIBLE);
            TextView likeText = (TextView) skin.findViewById(R.id.comment_splash_feed_item_like);
            if (item.likers != null && item.likers.total > 0) {
                likeText.setText(String.valueOf(item.likers.total));
                likeText.setVisibility(View.VISIBLE);
            } else {
                likeText.setText("");
                likeText.setVisibility(View.GONE);
            }
            TextView commentText = (TextView) skin.findViewById(R.id.comment_splash_feed_item_comment);
            if (item.comments != null && item.comments.total > 0) {
                commentText.setText(String.valueOf(item.comments.total));
                commentText.setVisibility(View.VISIBLE);
            } else {
                commentText.setText("");
                commentText.setVisibility(View.GONE);
            }
        } else {
            likeCommentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a TextEntry payload as a comment on a status. Unlike the photo comment rows, the
     * message is always written and always ends with the status suffix. The commented content, its
     * tap area and the counters are bound only when meta is present.
     */
    public static final void bindCommentStatusFeed(View skin, Timeline item, Activity activity) {
        TextView textView = (TextView) skin.findViewById(R.id.comment_status_feed_item_message);
        TextEntry comment = (TextEntry) item.post;
        SpannableStringBuilder span = new SpannableStringBuilder();
        ArrayList<UserBrief> mentions = comment.members;
        // Commenters follow the shared rule: appendMentions for two or more members, otherwise the
        // author.
        if (mentions != null && mentions.size() > 1) {
            int count = FeedBinder.appendMentions(activity, span, mentions);
            int total = Math.max(mentions.size(), comment.count);
            if (total > count) {
                span.append(activity.getString(R.string.comment_photo_comment_template, total));
            } else {
                span.append(activity.getString(R.string.comment_feed_comment));
            }
        } else if (comment.author != null) {
            int start = span.length();
            span.append(comment.author.name);
            int end = span.length();
            span.setSpan(new TypedLinkSpan(comment.author.id, TypedLinkSpan.LinkType.User, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.append(activity.getString(R.string.comment_feed_comment));
        }

        // The owner name is linked only when meta, its author and a non-empty name are all
        // present.
        if (comment.meta != null && comment.meta.author != null && !TextUtils.isEmpty(comment.meta.author.name)) {
            int authorStart = span.length();
            span.append(comment.meta.author.name);
            int authorEnd = span.length();
            span.setSpan(new TypedLinkSpan(comment.meta.author.id, TypedLinkSpan.LinkType.User, activity), authorStart, authorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        span.append(activity.getString(R.string.comment_status_suffix));
        textView.setText(span, TextView.BufferType.SPANNABLE);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        View likeCommentLayout = skin.findViewById(R.id.comment_status_feed_item_like_comment_layout);
        TextEntry post = (TextEntry) item.post;
        // post is the same object as comment. When meta is null, the content text, its tag and
        // listener, and the bar are all left as they were.
        if (post != null && post.meta != null) {
            View contentLayout = skin.findViewById(R.id.comment_status_feed_item_content_layout);
            contentLayout.setTag(item);
            contentLayout.setOnClickListener(FeedBinder.getFeedClickListener(activity));
            TextView contentTextView = (TextView) skin.findViewById(R.id.comment_status_feed_item_content);
            // Setting the text with BufferType.SPANNABLE lets the cast below work, and the emoji
            // and link helpers then edit that text in place.
            contentTextView.setText(post.meta.content, TextView.BufferType.SPANNABLE);
            Spannable message = (Spannable) contentTextView.getText();
            EmojiSpanner.applyEmojiSpans(message, activity);
            SpanLinker.applyAltLinks(message, activity);
            // The content text view gets the item as tag too, though no listener is attached to it
            // here.
            contentTextView.setTag(item);
            if ((item.likers != null && item.likers.total != 0) || (item.comments != null && item.comments.total != 0)) {
                likeCommentLayout.setVisibility(View.VISIBLE);

                TextView commentText = (TextView) skin.findViewById(R.id.comment_status_feed_item_comment);
                if (item.comments != null && item.comments.total > 0) {
                    commentText.setText(String.valueOf(item.comments.total));
                    commentText.setVisibility(View.VISIBLE);
                } else {
                    commentText.setText("");
                    commentText.setVisibility(View.GONE);
                }
            } else {
                likeCommentLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Binds a VideoEntry payload as a comment on a check-in. The commenters come first, then a
     * template naming the check-in owner and place, with both linked. The commented content, its
     * tap area and the counters are bound when meta is present.
     */
    public static final void bindCommentCheckinFeed(View skin, Timeline item, Activity activity) {
        TextView textView = (TextView) skin.findViewById(R.id.comment_checkin_feed_item_message);
        VideoEntry comment = (VideoEntry) item.post;
        SpannableStringBuilder span = new SpannableStringBuilder();
        ArrayList<UserBrief> mentions = comment.members;
        if (mentions != null && mentions.size() > 1) {
            int count = FeedBinder.appendMentions(activity, span, mentions);
            int total = Math.max(mentions.size(), comment.count);
            if (total > count) {
                span.append(activity.getString(R.string.comment_photo_comment_template, total));
            } else {
                span.append(activity.getString(R.string.comment_feed_comment));
            }
        } else if (comment.author != null) {
            int start = span.length();
            span.append(comment.author.name);
            int end = span.length();
            span.setSpan(new TypedLinkSpan(comment.author.id, TypedLinkSpan.LinkType.User, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.append(activity.getString(R.string.comment_feed_comment));
        }

        // All four parts must be present; otherwise no owner or place text is added, and the
        // message ends after the commenter part.
        if (comment.meta != null && comment.meta.author != null && !TextUtils.isEmpty(comment.meta.author.name) && comment.meta.place != null && !TextUtils.isEmpty(comment.meta.place.name)) {
            int authorStart = span.length();
            String placeMsg = activity.getString(R.string.someone_s_checkin_at_place_template_for_comment_feed, comment.meta.author.name, comment.meta.place.name);
            span.append(placeMsg);
            // Positions inside placeMsg are shifted by authorStart, the builder length before it
            // was appended. Example: 10 characters before, with the owner at 0 in placeMsg, gives
            // a span from 10 to 10 plus the name length. The place uses lastIndexOf, so when both
            // names are equal the later occurrence is linked as the place.
            int i = placeMsg.indexOf(comment.meta.author.name) + authorStart;
            int j = comment.meta.author.name.length() + i;
            span.setSpan(new TypedLinkSpan(comment.meta.author.id, TypedLinkSpan.LinkType.User, activity), i, j, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int is = placeMsg.lastIndexOf(comment.meta.place.name) + authorStart;
            int ie = comment.meta.place.name.length() + is;
            span.setSpan(new TypedLinkSpan(comment.meta.place.id, TypedLinkSpan.LinkType.Place, activity), is, ie, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(span, TextView.BufferType.SPANNABLE);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        View likeCommentLayout = skin.findViewById(R.id.comment_checkin_feed_item_like_comment_layout);
        VideoEntry post = (VideoEntry) item.post;
        if (post != null && post.meta != null) {
            View contentLayout = skin.findViewById(R.id.comment_checkin_feed_item_content_layout);
            contentLayout.setTag(item);
            contentLayout.setOnClickListener(FeedBinder.getFeedClickListener(activity));
            TextView contentTextView = (TextView) skin.findViewById(R.id.comment_checkin_feed_item_content);
            // Empty content hides the text view, while the tag and bar are still set below.
            if (!TextUtils.isEmpty(post.meta.content)) {
                contentTextView.setText(post.meta.content, TextView.BufferType.SPANNABLE);
                contentTextView.setVisibility(View.VISIBLE);
                Spannable message = (Spannable) contentTextView.getText();
                EmojiSpanner.applyEmojiSpans(message, activity);
                SpanLinker.applyAltLinks(message, activity);
            } else {
                contentTextView.setVisibility(View.GONE);
            }
            contentTextView.setTag(item);
            if ((item.likers != null && item.likers.total != 0) || (item.comments != null && item.comments.total != 0)) {
                likeCommentLayout.setVisibility(View.VISIBLE);

                TextView commentText = (TextView) skin.findViewById(R.id.comment_checkin_feed_item_comment);
                if (item.comments != null && item.comments.total > 0) {
                    commentText.setText(String.valueOf(item.comments.total));
                    commentText.setVisibility(View.VISIBLE);
                } else {
                    commentText.setText("");
                    commentText.setVisibility(View.GONE);
                }
            } else {
                likeCommentLayout.setVisibility(View.GONE);
            }
        }
    }

    // Appends up to six linked user names and returns how many were shown
    private static int appendMentions(Activity activity, SpannableStringBuilder span, ArrayList<UserBrief> users) {
        // The returned value is this limit, not the number of names actually appended: null
        // entries are skipped but still counted. Callers compare it with their total to choose the
        // numbered template.
        int size = users.size();
        int count = 6;
        if (size < count) {
            count = size;
        }
        for (int i = 0; i < count; i++) {
            UserBrief user = users.get(i);
            if (user == null) {
                continue;
            }
            int s = span.length();
            span.append(user.name);
            int e = span.length();
            span.setSpan(new TypedLinkSpan(user.id, TypedLinkSpan.LinkType.User, activity), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // A separator follows every index except count - 1, so six users get five separators.
            if (i != count - 1) {
                span.append(activity.getString(R.string.feed_collection_sperate));
            }
        }

        return count;
    }

    /**
     * Binds a Location2 payload as an asleep notice. The whole row is the tap area, the author is
     * linked when named, and a grey tip follows the asleep text, then the date. The counter bar is
     * bound only when the payload is non-null.
     */
    public static final void bindSleepFeed(View skin, Timeline item, Activity activity) {

        View sleepLayout = skin.findViewById(R.id.sleep_feed_item_layout);
        // The tap area is set before any early return, so it is in place even when the payload is
        // null.
        sleepLayout.setTag(item);
        sleepLayout.setOnClickListener(FeedBinder.getFeedClickListener(activity));

        TextView textView = (TextView) skin.findViewById(R.id.sleep_feed_item_message);
        SpannableStringBuilder span = new SpannableStringBuilder();
        if (item.author != null && !TextUtils.isEmpty(item.author.name)) {
            int startName = span.length();
            span.append(item.author.name);
            int endName = span.length();
            span.setSpan(new TypedLinkSpan(item.author.id, TypedLinkSpan.LinkType.User, activity), startName, endName, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        span.append(activity.getString(R.string.someone_has_asleep));

        // startTip is read before the space is appended, so the grey range covers the space as
        // well as the suffix.
        int startTip = span.length();
        span.append(" ").append(activity.getString(R.string.sleep_words_suffix));
        int endTip = span.length();
        span.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.text_color_grey)), startTip, endTip, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(span, TextView.BufferType.SPANNABLE);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        ((TextView) skin.findViewById(R.id.sleep_feed_item_updated_at)).setText(ImageUtils.formatFullDate(activity, item.createdAt * 1000L));

        View likeCommentLayout = skin.findViewById(R.id.sleep_feed_item_like_comment_layout);
        // A null payload returns here and leaves the bar as it was; only the cast needs the
        // payload's class.
        Location2 post = (Location2) item.post;
        if (post == null) {
            return;
        }

        if ((item.likers != null && item.likers.total != 0) || (item.comments != null && item.comments.total != 0)) {
            likeCommentLayout.setVisibility(View.VISIBLE);
            TextView commentText = (TextView) skin.findViewById(R.id.sleep_feed_item_comment);
            if (item.comments != null && item.comments.total > 0) {
                commentText.setText(String.valueOf(item.comments.total));
                commentText.setVisibility(View.VISIBLE);
            } else {
                commentText.setText("");
                commentText.setVisibility(View.GONE);
            }
        } else {
            likeCommentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a LocationWeather payload as a wake-up notice: the row is tappable, the author is
     * linked when named, the wake-up text and the date follow, then the counters and a weather
     * line. A null payload returns before the counters and the weather line are touched.
     */
    public static final void bindWakeupFeed(View skin, Timeline item, Activity activity) {

        View wakeupLayout = skin.findViewById(R.id.wakeup_feed_item_layout);
        wakeupLayout.setTag(item);
        wakeupLayout.setOnClickListener(FeedBinder.getFeedClickListener(activity));

        TextView textView = (TextView) skin.findViewById(R.id.wakeup_feed_item_message);
        SpannableStringBuilder span = new SpannableStringBuilder();
        if (item.author != null && !TextUtils.isEmpty(item.author.name)) {
            int startName = span.length();
            span.append(item.author.name);
            int endName = span.length();
            span.setSpan(new TypedLinkSpan(item.author.id, TypedLinkSpan.LinkType.User, activity), startName, endName, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        span.append(activity.getString(R.string.someone_has_wakeup));

        textView.setText(span, TextView.BufferType.SPANNABLE);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        ((TextView) skin.findViewById(R.id.wakeup_feed_item_updated_at)).setText(ImageUtils.formatFullDate(activity, item.createdAt * 1000L));

        View likeCommentLayout = skin.findViewById(R.id.wakeup_feed_item_like_comment_layout);
        LocationWeather post = (LocationWeather) item.post;
        // Returning here also skips the weather line, so both keep their earlier state.
        if (post == null) {
            return;
        }

        if ((item.likers != null && item.likers.total != 0) || (item.comments != null && item.comments.total != 0)) {
            likeCommentLayout.setVisibility(View.VISIBLE);
            TextView commentText = (TextView) skin.findViewById(R.id.wakeup_feed_item_comment);
            if (item.comments != null && item.comments.total > 0) {
                commentText.setText(String.valueOf(item.comments.total));
                commentText.setVisibility(View.VISIBLE);
            } else {
                commentText.setText("");
                commentText.setVisibility(View.GONE);
            }
        } else {
            likeCommentLayout.setVisibility(View.GONE);
        }


        Weather weather = post.weather;
        Region region = post.location;
        TextView weatherTextView = (TextView) skin.findViewById(R.id.wakeup_feed_item_weather);
        // The weather line needs both weather and region; with either missing it is hidden.
        if (weather != null && region != null) {
            // createdAt is scaled by 1000 with a long literal, so the product is computed in long:
            // a value of 1,700,000,000 times 1000 would wrap around in int arithmetic.
            weatherTextView.setText(ImageUtils.buildWeatherDescription(activity, post.createdAt * 1000L, weather, region));
            weatherTextView.setVisibility(View.VISIBLE);
        } else {
            weatherTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Binds an Upload payload as a changed splash image. The message is a template filled with the
     * author name and the payload description, passed to linkUserName. The picture is the small
     * image when present, else the Upload itself, and the tap area and counters follow the shared
     * pattern.
     */
    public static final void bindSplashFeed(View skin, Timeline item, Activity activity, PicLoader mPicLoader, ImageLoader mImageLoader) {
        Upload post = (Upload) item.post;

        TextView textView = (TextView) skin.findViewById(R.id.splash_feed_item_message);
        ImageUtils.linkUserName(textView, String.format(activity.getString(R.string.feed_change_splash_template), item.author.name, item.post.description), item.author, activity);

        PhotoView photoView = (PhotoView) skin.findViewById(R.id.splash_feed_item_splash);
        if (post.images != null) {
            if (post.images.small != null) {
                photoView.setPicItem(mPicLoader, mImageLoader, post.images.small);
            } else {
                photoView.setPicItem(mPicLoader, mImageLoader, post);
            }
        } else {
            photoView.setPicItem(mPicLoader, mImageLoader, post);
        }

        View photoContentLayout = skin.findViewById(R.id.splash_feed_item_splash_layout);
        photoContentLayout.setTag(item);
        photoContentLayout.setOnClickListener(FeedBinder.getFeedClickListener(activity));

        View likeCommentLayout = skin.findViewById(R.id.splash_feed_item_like_comment_layout);
        if ((item.likers != null && item.likers.total != 0) || (item.comments != null && item.comments.total != 0)) {
            likeCommentLayout.setVisibility(View.VISIBLE);
            TextView likeText = (TextView) skin.findViewById(R.id.splash_feed_item_like);
            if (item.likers != null && item.likers.total > 0) {
                likeText.setText(String.valueOf(item.likers.total));
                likeText.setVisibility(View.VISIBLE);
            } else {
                likeText.setText("");
                likeText.setVisibility(View.GONE);
            }
            TextView commentText = (TextView) skin.findViewById(R.id.splash_feed_item_comment);
            if (item.comments != null && item.comments.total > 0) {
                commentText.setText(String.valueOf(item.comments.total));
                commentText.setVisibility(View.VISIBLE);
            } else {
                commentText.setText("");
                commentText.setVisibility(View.GONE);
            }
        } else {
            likeCommentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a LocationPost payload as a check-in. The author is linked, then up to three mentioned
     * friends, then a suffix naming the place, which is linked. The weather line, the date, the
     * content with emoji and link spans, and the comment counter follow. Returns before any view
     * is set when the payload, author or place is missing.
     */
    public static final void bindCheckinFeed(View skin, Timeline item, Activity activity) {
        TextView textView = (TextView) skin.findViewById(R.id.checkin_feed_item_message);
        LocationPost post = (LocationPost) item.post;
        if (post == null || item.author == null || post.place == null) {
            return;
        }

        SpannableStringBuilder span = new SpannableStringBuilder();
        ArrayList<UserBrief> mentions = post.mentions;
        if (mentions == null || mentions.size() == 0) {
            int start = span.length();
            span.append(item.author.name);
            int end = span.length();
            span.setSpan(new TypedLinkSpan(item.author.id, TypedLinkSpan.LinkType.User, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The two suffix strings differ by whether the post has a description, and both are
            // filled with the place name.
            if (TextUtils.isEmpty(post.description)) {
                span.append(activity.getString(R.string.feed_checkin_surffix_without_content, post.place.name));
            } else {
                span.append(activity.getString(R.string.feed_checkin_surffix_with_content, post.place.name));
            }

            // lastIndexOf searches the whole message, so the place name in the suffix gets the
            // span, not an earlier identical string. Example: author "Park" with place "Park"
            // links the second occurrence.
            int is = span.toString().lastIndexOf(post.place.name);
            int ie = is + post.place.name.length();
            span.setSpan(new TypedLinkSpan(post.place.id, TypedLinkSpan.LinkType.Place, activity), is, ie, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {

            int start = span.length();
            span.append(item.author.name);
            int end = span.length();


            span.setSpan(new TypedLinkSpan(item.author.id, TypedLinkSpan.LinkType.User, activity), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            span.append(activity.getString(R.string.feed_checkin_mentions_prefix));

            int size = mentions.size();
            // At most three mentioned names are written, with the same skip-null and separator
            // rules as the other lists.
            int count = 3;
            if (size < count) {
                count = size;
            }
            for (int i = 0; i < count; i++) {
                UserBrief user = mentions.get(i);
                if (user == null) {
                    continue;
                }
                int s = span.length();
                span.append(user.name);
                int e = span.length();
                span.setSpan(new TypedLinkSpan(user.id, TypedLinkSpan.LinkType.User, activity), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (i != count - 1) {
                    span.append(activity.getString(R.string.feed_collection_sperate));
                }
            }

            // The extra phrase depends only on the list size compared with 6: 4 mentions show
            // three names and no extra; 8 mentions show three names and the extra phrase with 8.
            int withMentions = mentions.size();
            if (withMentions > 6) {
                span.append(activity.getString(R.string.feed_checkin_mentions_friends_extra, withMentions));
            }


            if (TextUtils.isEmpty(post.description)) {
                span.append(activity.getString(R.string.feed_checkin_surffix_without_content, post.place.name));
            } else {
                span.append(activity.getString(R.string.feed_checkin_surffix_with_content, post.place.name));
            }

            int is = span.toString().lastIndexOf(post.place.name);
            int ie = is + post.place.name.length();
            span.setSpan(new TypedLinkSpan(post.place.id, TypedLinkSpan.LinkType.Place, activity), is, ie, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(span, TextView.BufferType.SPANNABLE);
        textView.setMovementMethod(LinkMovementMethod.getInstance());


        // The weather line needs both weather and region; with either missing it is hidden.
        TextView weatherTextView = (TextView) skin.findViewById(R.id.checkin_feed_item_weather);
        Weather weather = post.weather;
        Region region = post.location;
        if (weather != null && region != null) {
            // Multiplying by the long literal 1000L keeps the product in long, so large createdAt
            // values do not wrap around as int arithmetic would.
            weatherTextView.setText(ImageUtils.buildWeatherDescription(activity, post.createdAt * 1000L, weather, region));
            weatherTextView.setVisibility(View.VISIBLE);
        } else {
            weatherTextView.setVisibility(View.GONE);
        }

        ((TextView) skin.findViewById(R.id.checkin_feed_item_update_at)).setText(ImageUtils.formatFullDate(activity, post.createdAt * 1000L));


        View likeCommentLayout = skin.findViewById(R.id.checkin_feed_item_like_comment_layout);

        View contentLayout = skin.findViewById(R.id.checkin_feed_item_content_layout);
        contentLayout.setTag(item);
        contentLayout.setOnClickListener(FeedBinder.getFeedClickListener(activity));

        TextView contentTextView = (TextView) skin.findViewById(R.id.checkin_feed_item_content);
        // Empty or null content hides the text view; otherwise it is set as SPANNABLE so the
        // helpers can add emoji and link spans in place.
        if (!TextUtils.isEmpty(post.description)) {
            contentTextView.setText(post.description, TextView.BufferType.SPANNABLE);
            Spannable message = (Spannable) contentTextView.getText();
            EmojiSpanner.applyEmojiSpans(message, activity);
            SpanLinker.applyAltLinks(message, activity);
            contentTextView.setVisibility(View.VISIBLE);
        } else {
            contentTextView.setVisibility(View.GONE);
        }

        if ((item.likers != null && item.likers.total != 0) || (item.comments != null && item.comments.total != 0)) {
            likeCommentLayout.setVisibility(View.VISIBLE);
            TextView commentText = (TextView) skin.findViewById(R.id.checkin_feed_item_comment);
            if (item.comments != null && item.comments.total > 0) {
                commentText.setText(String.valueOf(item.comments.total));
                commentText.setVisibility(View.VISIBLE);
            } else {
                commentText.setText("");
                commentText.setVisibility(View.GONE);
            }
        } else {
            likeCommentLayout.setVisibility(View.GONE);
        }


    }

    // Maps the payload of a feed item to its list view type, -1 if none matches
    public static final int getFeedType(Timeline item) {
        // instanceof is tested in this order, so if one of these classes extends another, the
        // earlier test wins and a subclass check must come before its superclass. The number
        // matches the payload class each bind method casts to, for example 0 for the PlaceTag used
        // by bindStatusFeed.
        if (item.post instanceof PlaceTag) {
            return 0;
        } else if (item.post instanceof Post) {
            return 1;
        } else if (item.post instanceof Reply) {
            return 2;
        } else if (item.post instanceof ConnectionItem) {
            return 3;
        } else if (item.post instanceof ShareItem) {
            return 4;
        } else if (item.post instanceof EntityRef) {
            // An EntityRef whose target is null or of another class gives no number here and falls
            // through to -1.
            EntityRef er = (EntityRef) item.post;
            if (er.target instanceof Photo) {
                return 5;
            } else if (er.target instanceof Place) {
                return 6;
            }
        } else if (item.post instanceof PlaceCheckin) {
            return 7;
        } else if (item.post instanceof ChatConversation) {
            return 8;
        } else if (item.post instanceof GroupPost) {
            return 9;
        } else if (item.post instanceof Story) {
            // A story with two or more items becomes the grid row (11). Otherwise a highlight gives
            // the single-photo row (10). With neither, the item falls through to -1.
            Story story = (Story) item.post;
            if (story.items != null && story.items.size() > 1) {
                return 11;
            } else if (story.highlight != null) {
                return 10;
            }
        } else if (item.post instanceof Collection) {
            Collection collection = (Collection) item.post;
            Moment photo = collection.cover;
            ArrayList<Moment> photos = collection.images;
            // Two or more images give 14, otherwise a cover gives 13, and neither falls through to
            // -1. The bind methods still apply their own guards, so a type-14 item whose first
            // image and cover have no album writes nothing.
            if (photos != null && photos.size() > 1) {
                return 14;
            } else if (photo != null) {
                return 13;
            }
        } else if (item.post instanceof Interaction) {
            return 12;
        } else if (item.post instanceof TextEntry) {
            // TextEntry gives 16 and AudioEntry gives 15; the numbers follow no class order, and
            // the values returned are 0 through 18, 20 and -1.
            return 16;
        } else if (item.post instanceof AudioEntry) {
            return 15;
        } else if (item.post instanceof Location2) {
            return 17;
        } else if (item.post instanceof LocationWeather) {
            return 18;
        } else if (item.post instanceof Upload) {
            return 20;
        }

        // A null post also ends here, since instanceof is false for null, as do the EntityRef,
        // Story and Collection cases that match no inner test.
        return -1;
    }
}
