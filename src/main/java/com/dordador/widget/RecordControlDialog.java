/*
 * Hosts a recording view in a popup with cancel and done buttons and reports the outcome to a
 * RecordListener. Cancelling, by button or by dialog cancel, cancels the recording and calls
 * onRecordCancel. Done stops the recording and closes the dialog only when an spx file path
 * exists. The nested tasks deliver onRecordDone and refresh the seconds label.
 */
package com.dordador.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dordador.imagetalk.R;
import com.dordador.imagetalk.model.VoiceRecord;

public final class RecordControlDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener{
	private RecordControlView recordControl;
	private TextView timeText;
	private View cancelButton;
	private View doneButton;
	private RecordListener listener;

	public RecordControlDialog(Context context) {
		super(context, R.style.popupStyle);
		setContentView(R.layout.record_control_dialog);

		recordControl = (RecordControlView) findViewById(R.id.record_control_dialog_record_ctrl);
		timeText = (TextView) findViewById(R.id.record_control_dialog_record_time);
		// The view gets the label and this dialog so it can show elapsed time and refer back to
		// the dialog.
		recordControl.setRecordTimeText(timeText);
		recordControl.setRecordControlDialog(this);

		cancelButton = findViewById(R.id.record_control_dialog_cancel);
		cancelButton.setOnClickListener(this);

		doneButton = findViewById(R.id.record_control_dialog_done);
		doneButton.setOnClickListener(this);

		// A back press or outside touch cancels through onCancel, with the same effect as the
		// cancel button.
		setOnCancelListener(this);
	}
	
	public final void setRecordListener(RecordListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
		case R.id.record_control_dialog_cancel:
			// 取消录音
			dismiss();
			if (recordControl != null) {
				recordControl.cancelRecord();
			}
			if (listener != null) {
				listener.onRecordCancel();
			}
			break;
		case R.id.record_control_dialog_done:
			// 录音完成
			if (recordControl != null) {
				recordControl.stopRecord();
			}
			String spxFile = recordControl != null ? recordControl.getSpxFile() : null;
			// A null or empty path means recording failed, and the dialog stays open.
			if (TextUtils.isEmpty(spxFile)) {
				//录音失败
			} else {
				//录音成功
				try {
					// onRecordDone is not called here; only RecordDoneTask calls it.
					dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Dismisses the dialog, then passes the finished record to its listener; with a null dialog it
	 * does nothing.
	 */
	public static final class RecordDoneTask implements Runnable {
		private RecordControlDialog dialog;
		private VoiceRecord record;
		public RecordDoneTask(RecordControlDialog dialog, VoiceRecord record) {
			this.dialog = dialog;
			this.record = record;
		}
		@Override
		public final void run() {
			if (dialog != null) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (dialog.listener != null) {
					dialog.listener.onRecordDone(record);
				}
			}
		}
	}
	
	public final void startRecord() {
		if (recordControl != null) {
			recordControl.startRecord();
		}
	}
	
	public final void resetRecord() {
		if (recordControl != null) {
			recordControl.reset();
		}
		if (timeText != null) {
			// Resets the label to 0 seconds, in the same format TimeUpdateTask uses.
			timeText.setText(String.format("%d″", 0)); 
		}
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (recordControl != null) {
			recordControl.cancelRecord();
		}
		if (listener != null) {
			listener.onRecordCancel();
		}
	}
	
	public static final class TimeUpdateTask implements Runnable {
		private TextView timeText;
		private int seconds;
		private int extra;
		public TimeUpdateTask(TextView timeText, int seconds, int extra) {
			this.timeText = timeText;
			this.seconds = seconds;
			this.extra = extra;
		}
		@Override
		public final void run() {
			timeText.setText(String.format("%d″", seconds)); 
		}
	}
	
	public interface RecordListener {
		public void onRecordDone(VoiceRecord record);
		public void onRecordCancel();
	}
}
