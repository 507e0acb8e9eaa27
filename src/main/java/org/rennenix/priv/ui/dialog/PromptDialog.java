/*
 * The Builder stores a message, a button label and a listener. The text can be given as a string
 * or as a resource id, which is resolved at once through context.getString. create() inflates
 * views_dialog_prompt, fills in whatever was set and sets the content 280 dp wide.
 */
package org.rennenix.priv.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.rennenix.priv.R;
import org.rennenix.priv.utils.UITools;

/**
 * One-button prompt built from views_dialog_prompt with the Dialog style. Build it through
 * Builder.
 */
public class PromptDialog extends Dialog {

	public PromptDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;

		private DialogInterface.OnClickListener positiveButtonClickListener;

		private String message;

		private String btnString;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int message) {
			// The resource is read now, not in create(). A later setMessage call of either kind
			// replaces it, so the last call wins.
			this.message = context.getString(message);
			return this;
		}

		public Builder setBtnString(String btnString) {
			this.btnString = btnString;
			return this;
		}

		public Builder setBtnString(int btnString) {
			this.btnString = context.getString(btnString);
			return this;
		}

		public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
			this.positiveButtonClickListener = listener;
			return this;
		}

		public PromptDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final PromptDialog dialog = new PromptDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.views_dialog_prompt, null);

			TextView messageView = (TextView) layout.findViewById(R.id.views_dialog_message);
			TextView positiveButton = (TextView) layout.findViewById(R.id.views_dialog_positive);
			// A null message leaves the layout's own text in place.
			if (message != null) {
				messageView.setText(message);
			}
			// Null or empty text keeps the layout's label.
			if (!TextUtils.isEmpty(btnString)) {
				positiveButton.setText(btnString);
			}
			// Without a listener the button does nothing.
			if (positiveButtonClickListener != null) {
				positiveButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The click does not dismiss the dialog; the listener receives it so it
						// can close it.
						positiveButtonClickListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
					}
				});
			}
			// 280 dp is converted to pixels; the height wraps the message and the button.
			dialog.setContentView(layout, new ViewGroup.LayoutParams(UITools.dip2px(context, 280),
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return dialog;
		}
	}
}
