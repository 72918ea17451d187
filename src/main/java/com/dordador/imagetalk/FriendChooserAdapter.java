/*
 * Lists friends to pick from, interleaved with alphabet section headers. An entry whose user name
 * equals one of the letters A to Z or "#" is drawn as a header title; any other is drawn as a row
 * with avatar, name and a checked or unchecked icon. getView and getItemViewType apply the same
 * name test, so a recycled view is reused only for an entry of the same kind. Headers are
 * FriendItems too, so every entry needs a non-null user.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordador.util.ImageLoader;
import com.dordador.util.PicLoader;
import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.UserDetail;
import com.dordador.imagetalk.view.AvatarView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class FriendChooserAdapter extends ArrayAdapter<Identifiable> {
	/**
	 * Wraps a user with its selection state; the display id falls back to an empty string when
	 * there is no user.
	 */
	public static final class FriendItem extends Identifiable {
		public UserDetail user;
		public boolean checked;

		public FriendItem(UserDetail user, boolean checked) {
			this.user = user;
			this.checked = checked;
		}

		@Override
		public String getDisplayId() {
			return user != null ? user.id : "";
		}
	}

	private List<Identifiable> items;
	private PicLoader picLoader;
	private ImageLoader picCache;
	/**
	 * Used only to fill indexSet. The match is on the whole name and is case sensitive, so a user
	 * named exactly "K" would be shown as a header.
	 */
	private String[] indexLetters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
			"Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	private HashSet<String> indexSet = new HashSet<String>();

	public FriendChooserAdapter(Activity activity, ArrayList<Identifiable> data, PicLoader picLoader,
			ImageLoader mImageCache) {
		super(activity, 0, data);
		items = data;
		this.picLoader = picLoader;
		this.picCache = mImageCache;
		for (int i = 0; i < indexLetters.length; i++) {
			indexSet.add(indexLetters[i]);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendItem item = (FriendItem) getItem(position);
		String text = item.user.name;
		View view = convertView;
		if (indexSet.contains(text)) {
			if (view == null || getItemViewType(position) != 0) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.alphabet_index_title_item, null);
			}
			TextView textView = (TextView) view.findViewById(R.id.alphahet_index_title);
			textView.setText(text);
		} else {
			if (view == null || getItemViewType(position) != 1) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.friend_chooser_list_item, null);
			}
			AvatarView avatar = (AvatarView) view
					.findViewById(R.id.friend_chooser_list_item_avatar);
			avatar.setPicItem(picLoader, picCache, item.user);
			TextView textView = (TextView) view
					.findViewById(R.id.friend_chooser_list_item_name);
			textView.setText(item.user.name);
			ImageView checkedIV = (ImageView) view.findViewById(R.id.friend_chooser_list_item_checked);
			// Both states set the icon explicitly because a recycled row still shows the previous
			// item's icon.
			if (item.checked) {
				checkedIV.setImageResource(R.drawable.icon_checked);
			} else {
				checkedIV.setImageResource(R.drawable.icon_unchecked);
			}
		}
		return view;
	}

	@Override
	public int getViewTypeCount() {
		// Only types 0 and 1 are returned below, and both lie under this count.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == items.size())
			return IGNORE_ITEM_VIEW_TYPE;
		else {
			String text = ((FriendItem) getItem(position)).user.name;
			if (indexSet.contains(text)) {
				return 0;
			} else {
				return 1;
			}
		}
	}

}
