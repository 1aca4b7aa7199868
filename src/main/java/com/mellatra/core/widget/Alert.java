/*
 * Wraps one AlertDialog whose two buttons pass clicks to a single listener, together with the
 * Alert and the pressed button's view.
 */
package com.mellatra.core.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A confirm dialog with a title, a text, 确定 on the left and 取消 on the right.
 */
public class Alert {
	private final AlertDialog dialog;
	/**
	 * Read at click time, so it may be set or replaced after show; with none set, a click only
	 * closes the dialog.
	 */
	private OnClickListener listener;

	private Alert(Context context) {
		dialog = new AlertDialog.Builder(context).create();
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (listener != null)
					listener.onLeftClick(Alert.this, dialog.getButton(which));
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (listener != null)
					listener.onRightClick(Alert.this, dialog.getButton(which));
			}
		});
	}

	/**
	 * Each call builds a new dialog for that context.
	 */
	public static Alert getInstance(Context context) {
		return new Alert(context);
	}

	public void setTitle(String title) {
		dialog.setTitle(title);
	}

	public void setContent(String content) {
		dialog.setMessage(content);
	}

	public void setOnClickListener(OnClickListener listener) {
		this.listener = listener;
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public interface OnClickListener {
		void onLeftClick(Alert sender, android.view.View view);

		void onRightClick(Alert sender, android.view.View view);
	}
}
