/*
 * Shows a progress dialog whose bar and message line are driven by Messages posted to its handler.
 * The Builder collects an optional title and up to two labelled buttons with listeners, and
 * create() inflates the layout, hides any absent title or button, hands the bar and message views
 * to the dialog, and fixes the content width at 280 dp. Callers then post to getHandler(): arg1
 * sets the bar, and a String in obj replaces the message. The handler is bound to the Looper of
 * the thread that constructs the dialog, so that thread needs one.
 */
package org.rennenix.priv.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.rennenix.priv.R;
import org.rennenix.priv.utils.UITools;

/**
 * 升级进度对话框: title, a progress bar and two buttons, built from views_dialog_update with the
 * Dialog style. Progress is posted through {@link #getHandler()}.
 */
public class UpdateDialog extends Dialog {

	/**
	 * Filled only by Builder.create; a dialog made straight through the constructor leaves both
	 * views null, which is why the handler checks them.
	 */
	private ProgressBar mProgressBar;
	private TextView mMessage;

	/**
	 * msg.arg1 is the progress in percent; a String in msg.obj replaces the line under the bar.
	 */
	private final Handler mHandler = new Handler() {
		// Runs on the Looper of the thread that built the dialog, because the Handler was made
		// without one, so worker threads can post here instead of touching the views.
		public void handleMessage(Message msg) {
			if (mProgressBar != null) {
				mProgressBar.setProgress(msg.arg1);
			}
			// A message whose obj is null or not a String keeps the earlier text, so a
			// progress-only message does not blank the line.
			if (mMessage != null && msg.obj instanceof String) {
				mMessage.setText((String) msg.obj);
			}
		}
	};

	public UpdateDialog(Context context, int theme) {
		super(context, theme);
	}

	public Handler getHandler() {
		return mHandler;
	}

	public static class Builder {
		private Context context;
		private String title;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public UpdateDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final UpdateDialog dialog = new UpdateDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.views_dialog_update, null);

			TextView titleView = (TextView) layout.findViewById(R.id.views_dialog_title);
			// Only null hides the title row; an empty string still shows an empty row.
			if (title != null) {
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.GONE);
			}
			// The Builder may write these private fields because it is nested in UpdateDialog.
			dialog.mProgressBar = (ProgressBar) layout.findViewById(R.id.views_dialog_progress);
			dialog.mMessage = (TextView) layout.findViewById(R.id.views_dialog_message);

			TextView positiveButton = (TextView) layout.findViewById(R.id.views_dialog_positive);
			TextView negativeButton = (TextView) layout.findViewById(R.id.views_dialog_negative);
			setButton(dialog, positiveButton, positiveButtonText, positiveButtonClickListener,
					Dialog.BUTTON_POSITIVE);
			setButton(dialog, negativeButton, negativeButtonText, negativeButtonClickListener,
					Dialog.BUTTON_NEGATIVE);

			// The width is fixed at 280 dp, converted to pixels for this context, and the height
			// wraps the content.
			dialog.setContentView(layout, new ViewGroup.LayoutParams(UITools.dip2px(context, 280),
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return dialog;
		}

		/**
		 * A button without text is hidden; without a listener it does nothing.
		 */
		private void setButton(final Dialog dialog, TextView button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// With null text the button is hidden and its listener ignored; an empty string still
			// shows it.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			// Without a listener the button shows but does nothing, and it does not dismiss the
			// dialog either; closing is left to the listener.
			if (listener != null) {
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Passing BUTTON_POSITIVE or BUTTON_NEGATIVE lets one listener tell the
						// two buttons apart.
						listener.onClick(dialog, which);
					}
				});
			}
		}
	}
}
