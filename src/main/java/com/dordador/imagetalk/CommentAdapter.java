/*
 * Renders each comment thread as a list row. The first comment appears with its author's name as a
 * clickable user link, followed by a container of reply rows that is rebuilt on every call. The
 * row's reply control is tagged with its thread, so a click handler can tell which thread was
 * chosen.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordador.imagetalk.model.CommentThread;
import com.dordador.imagetalk.model.Comment2;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.view.TypedLinkSpan;
import com.dordador.util.ImageUtils;

import java.util.List;

public final class CommentAdapter extends ArrayAdapter<CommentThread> {
	
	public CommentAdapter(Activity activity, List<CommentThread> threads) {
		super(activity, 0, threads);
		this.activity = activity;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.photo_details_comment_item_text, null);
		}
		
		CommentThread commentThread = getItem(position);

		TextView commentText = (TextView) convertView.findViewById(R.id.photo_details_comment_item_text);
		String colon = getContext().getString(R.string.colon);
		StringBuffer sb = new StringBuffer();
		
		// i is always 0 because the buffer is new. For author "Ann", a colon string ":" and
		// content "hi", the text is "Ann:hi" and the span covers 0 to 3, the name alone.
		int i = sb.length();
		sb.append(commentThread.first.authorName);
		int j = sb.length();
		
		sb.append(colon).append(ImageUtils.removeNewlines(commentThread.first.content));
		// The SPANNABLE buffer type makes getText return a Spannable, which the cast below depends
		// on.
		commentText.setText(sb.toString(), TextView.BufferType.SPANNABLE);
		Spannable t = (Spannable) commentText.getText();

		t.setSpan(new TypedLinkSpan(commentThread.first.authorId, TypedLinkSpan.LinkType.User, activity), i, j, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// Without a link movement method the span is drawn but does not respond to taps.
		commentText.setMovementMethod(LinkMovementMethod.getInstance());
		
		convertView.findViewById(R.id.photo_details_comment_item_reply).setTag(commentThread);
		ViewGroup container = (ViewGroup) convertView.findViewById(R.id.photo_details_comment_item_reply_container);
		// Recycled rows still hold the previous thread's replies, so those are removed before
		// refilling.
		container.removeAllViews();
		
		if (commentThread.comments != null && commentThread.comments.size() > 0) {
			container.setVisibility(View.VISIBLE);
			
			for (int index = 0, count = commentThread.comments.size(); index < count; ++index) {
				View itemView = LayoutInflater.from(getContext()).inflate(R.layout.comment_item_text, null);

				TextView replyText = (TextView) itemView.findViewById(R.id.comment_item_text);
				Comment2 comment2 = commentThread.comments.get(index);
				
				// Newlines are removed before trimming so each reply reads as one line. That same
				// string is handed to linkUserName together with the author.
				String text = ImageUtils.removeNewlines(comment2.authorName + activity.getString(R.string.colon) + comment2.content).trim();
				replyText.setText(text);
				
				UserBrief ub = new UserBrief(comment2.authorId, comment2.authorName);
				
				ImageUtils.linkUserName(replyText, text, ub, activity);
				
				container.addView(itemView, matchWrapParams);
			}
		} else {
			// Hides the empty container so that a thread with no replies, whether the list is null
			// or empty, takes no space.
			container.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	private Activity activity;
	private static final LinearLayout.LayoutParams matchWrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	
}
