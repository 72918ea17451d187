/*
 * Builds its whole layout in code: a horizontal row with an avatar-and-text block taking the spare
 * width, two buttons and a close mark, hidden until popOpen is called. A caller fills it with
 * setPopupFriendsInfos, which sets the texts for the notice type and stores the user and type,
 * then shows it with popOpen and hides it with popClose. All four clickable parts share one
 * onClick, which routes by view identity to the matching listener method and passes the stored
 * user back.
 */
package com.dordador.imagetalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordador.imagetalk.model.UserBrief;
import com.dordador.util.ImageLoader;
import com.dordador.util.PicLoader;
import com.dordador.widget.CircleAvatarView;

/**
 * Bar in the home list header that pops up one friend notice at a time: a contact or weibo friend
 * who joined, or a friend request. It shows the user's avatar and a line of text (the left
 * content), a close mark (the right content) and two buttons; every tap goes to the
 * OnClickListenner with the user the bar was filled with.
 */
public class PopupFriendsNotificationView extends LinearLayout implements View.OnClickListener {
	/**
	 * currentType stays FRIEND_REQUEST until setPopupFriendsInfos sets another; getCurrentType
	 * lets a listener tell accept/reject apart from ignore/add.
	 */
	public enum PopupType {
		FRIEND_REQUEST, CONTACTS, SINA_WEIBO, TENCENT_WEIBO
	}

	/**
	 * The two Btn methods receive the buttons, LeftCtn the avatar-and-text block, and RightCtn the
	 * close mark.
	 */
	public interface OnClickListenner {
		public void LeftBtnOnClickListen(Object ent);

		public void RightBtnOnClickListen(Object ent);

		public void LeftCtnOnClickListen(Object ent);

		public void RightCtnOnClickListen(Object ent);
	}

	private CircleAvatarView avatarView;
	private TextView contentText;
	private TextView closeText;
	private Button leftButton;
	private Button rightButton;
	private View leftContent;

	private PopupType currentType = PopupType.FRIEND_REQUEST;
	/**
	 * null until the first setPopupFriendsInfos; only a UserBrief is ever stored here, so
	 * listeners can cast the Object they receive.
	 */
	private Object entity;
	private OnClickListenner btnClickListener;

	public PopupFriendsNotificationView(Context context) {
		super(context);
		initViews(context);
	}

	public PopupFriendsNotificationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// 6 dp converted to pixels for the screen density, e.g. 12 px at density 2.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
				getResources().getDisplayMetrics());
		setPadding(padding, padding, padding, padding);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setGravity(Gravity.CENTER_VERTICAL);
		avatarView = new CircleAvatarView(context);
		int avatarSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
				getResources().getDisplayMetrics());
		content.addView(avatarView, new LinearLayout.LayoutParams(avatarSize, avatarSize));
		contentText = new TextView(context);
		contentText.setPadding(padding, 0, padding, 0);
		content.addView(contentText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		leftContent = content;
		// Width 0 with weight 1 gives this block whatever width the buttons and the close mark
		// leave over.
		addView(content, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		leftButton = new Button(context);
		addView(leftButton);
		rightButton = new Button(context);
		addView(rightButton);
		closeText = new TextView(context);
		closeText.setText("×");
		closeText.setPadding(padding, 0, 0, 0);
		addView(closeText);

		leftContent.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		closeText.setOnClickListener(this);

		// Starts hidden, so nothing shows until the bar is filled and popOpen is called.
		setVisibility(View.GONE);
	}

	public void setBtnClickListenner(OnClickListenner listener) {
		btnClickListener = listener;
	}

	public PopupType getCurrentType() {
		return currentType;
	}

	/**
	 * Fills the bar with the user and the kind of notice; the same user object is handed back in
	 * the click callbacks.
	 */
	public void setPopupFriendsInfos(PicLoader avatarLoader, ImageLoader imageLoader, UserBrief user, PopupType type) {
		entity = user;
		currentType = type;
		avatarView.setPicItem(avatarLoader, imageLoader, user);
		// Every type sets both button texts, so no label from the previous notice is left behind
		// when the bar is refilled.
		switch (type) {
		case CONTACTS:
			// user.name is read directly, so a null user throws here.
			contentText.setText("你的通讯录好友" + user.name + "加入了ImageTalk");
			leftButton.setText("忽略");
			rightButton.setText("加为好友");
			break;
		case SINA_WEIBO:
			contentText.setText("你的新浪微博好友" + user.name + "加入了ImageTalk");
			leftButton.setText("忽略");
			rightButton.setText("加为好友");
			break;
		case TENCENT_WEIBO:
			contentText.setText("你的腾讯微博好友" + user.name + "加入了ImageTalk");
			leftButton.setText("忽略");
			rightButton.setText("加为好友");
			break;
		case FRIEND_REQUEST:
			contentText.setText(user.name + "请求加你为好友");
			leftButton.setText("拒绝");
			rightButton.setText("接受");
			break;
		default:
			break;
		}
	}

	public void popOpen() {
		setVisibility(View.VISIBLE);
	}

	public void popClose() {
		setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Taps made before a listener is set are ignored.
		if (btnClickListener == null) {
			return;
		}
		if (v == leftButton) {
			btnClickListener.LeftBtnOnClickListen(entity);
		} else if (v == rightButton) {
			btnClickListener.RightBtnOnClickListen(entity);
		} else if (v == leftContent) {
			btnClickListener.LeftCtnOnClickListen(entity);
		} else if (v == closeText) {
			// The bar does not hide itself on close, so the listener must call popClose.
			btnClickListener.RightCtnOnClickListen(entity);
		}
	}
}
