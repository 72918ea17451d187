/*
 * Dialog button handler that ignores the activity's pending friendship request, passing along
 * whether the dialog's checkbox is ticked, and then updates the tab badges.
 */
package com.dordador.imagetalk;

import android.content.DialogInterface;
import android.widget.CheckBox;

// 对话框确认:按复选框状态处理待处理项
final class NotificationActivity$6 implements DialogInterface.OnClickListener {

	NotificationActivity$6(NotificationActivity notificationActivity,
			CheckBox checkBox) {
		this.activity = notificationActivity;
		this.checkBox = checkBox;
	}

	private final CheckBox checkBox;

	private final NotificationActivity activity;

	public final void onClick(DialogInterface dialoginterface, int i) {
		// The checkbox is read when the button is clicked, so the state left by the user in the
		// open dialog is what gets passed.
		boolean flag = checkBox.isChecked();
		activity.ignoreFriendshipRequest(
				activity.pendingItem, flag);

		activity.updateTabBadges();
	}
}
