/*
 * Builds a CustomDialog from settings the Builder collects: title, message, content view, and text
 * plus listener for each button. create() inflates a new layout on every call, fills or hides each
 * part, wires the buttons to their listeners and sets the content 280 dp wide. Only settings made
 * before create() take effect.
 */
package org.rennenix.priv.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.rennenix.priv.R;
import org.rennenix.priv.utils.UITools;

/**
 * Dialog with an optional title, a message or a custom content view, and up to two buttons,
 * built from views_dialog_custom with the Dialog style. A part that is not set is hidden, so a
 * content view with its own buttons is shown alone.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		/**
		 * Each field stays null until set, and null means that part is hidden.
		 */
		private Context context;
		private String title;
		private String message;
		private View contentView;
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

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Replaces the message area.
		 */
		public Builder setContentView(View v) {
			// A content view takes precedence: create() then ignores any message. The view must
			// not already have a parent, because addView throws in that case.
			this.contentView = v;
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

		public CustomDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			// The layout is inflated without a parent, so its root size is ignored; the width
			// comes from setContentView below.
			View layout = inflater.inflate(R.layout.views_dialog_custom, null);

			TextView titleView = (TextView) layout.findViewById(R.id.views_dialog_title);
			if (title != null) {
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.GONE);
			}

			if (contentView != null) {
				FrameLayout content = (FrameLayout) layout.findViewById(R.id.views_dialog_content);
				// Any views the layout puts in the frame are removed, so the given view is its
				// only child.
				content.removeAllViews();
				content.addView(contentView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				TextView messageView = (TextView) layout.findViewById(R.id.views_dialog_message);
				if (message != null) {
					messageView.setText(message);
				} else {
					// With neither a message nor a content view, the message view is hidden.
					messageView.setVisibility(View.GONE);
				}
			}

			TextView positiveButton = (TextView) layout.findViewById(R.id.views_dialog_positive);
			TextView negativeButton = (TextView) layout.findViewById(R.id.views_dialog_negative);
			// Each button is hidden when its text is null. Otherwise it gets its own listener and
			// its own which value.
			setButton(dialog, positiveButton, positiveButtonText, positiveButtonClickListener,
					Dialog.BUTTON_POSITIVE);
			setButton(dialog, negativeButton, negativeButtonText, negativeButtonClickListener,
					Dialog.BUTTON_NEGATIVE);
			// With no buttons at all, the button bar and its divider line are hidden too.
			if (positiveButtonText == null && negativeButtonText == null) {
				layout.findViewById(R.id.views_dialog_buttons).setVisibility(View.GONE);
				layout.findViewById(R.id.views_dialog_button_line).setVisibility(View.GONE);
			}

			// 280 dp is converted to pixels by UITools.dip2px; the height wraps the content.
			dialog.setContentView(layout, new ViewGroup.LayoutParams(UITools.dip2px(context, 280),
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return dialog;
		}

		/**
		 * A button without text is hidden; without a listener it does nothing.
		 */
		private void setButton(final Dialog dialog, TextView button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// Only null hides the button; an empty string still shows an empty button.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			if (listener != null) {
				// The click does not dismiss the dialog; the listener must close it if needed.
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// which is BUTTON_POSITIVE or BUTTON_NEGATIVE, so one listener can serve
						// both buttons.
						listener.onClick(dialog, which);
					}
				});
			}
		}
	}
}
