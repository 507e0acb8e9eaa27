/*
 * Builds a two-button dialog from the dialog_alert layout using the Dialog style. The Builder
 * collects the message, the button labels and the click listeners. create inflates the layout and
 * wires each button whose listener is set. It replaces a label only when non-empty text was given
 * and aligns the message according to its length.
 */
package org.rennenix.priv.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.rennenix.priv.R;
import org.rennenix.priv.utils.UITools;

public class AlertDialog extends Dialog {
	
	public AlertDialog(Context context) {
		super(context);
	}
	
	public AlertDialog(Context context, int theme) { 
		super(context, theme);
	}
	
	public static class Builder {
		private Context context; 
		
		private DialogInterface.OnClickListener positiveButtonClickListener;
		
		private DialogInterface.OnClickListener negativeButtonClickListener;
		
		private String message;
		
		private String positiveTxt;
		
		private String negativeTxt;
		
		public Builder(Context context) { 
			this.context = context;
		}
		
		public Builder setMessage(String message) { 
			this.message = message;
			return this;
		}
		
		
		public Builder setMessage(int message) { 
			this.message = (String) context.getText(message);
			return this;
		}
		
		
		public Builder setNegativeTxt(String text){
			this.negativeTxt=text;
			return this;
		}
		
		public Builder setNegativeTxt(int resId){
			this.negativeTxt=(String) context.getText(resId);
			return this;
		}
		
		public Builder setPositiveTxt(String text){
			this.positiveTxt=text;
			return this;
		}
		
		public Builder setPositiveTxt(int resId){
			this.positiveTxt=(String)context.getText(resId);
			return this;
		}
		
		public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
			this.negativeButtonClickListener = listener;
			return this;
		}
		
		public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
			this.positiveButtonClickListener = listener;
			return this;
		}
		
		public AlertDialog create() { 
			final AlertDialog dialog;
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The dialog exists before the click handlers are made, so they can pass it back as
			// the DialogInterface.
			dialog = new AlertDialog(context, R.style.Dialog); 
			View layout = inflater.inflate(R.layout.dialog_alert, null); 
			
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			TextView _positiveButton =  (TextView)layout.findViewById(R.id.positiveButton);
			TextView _negativeButton =  (TextView)layout.findViewById(R.id.negativeButton);
			
			// A button whose listener is null gets no click handler here. Listeners receive the
			// dialog together with BUTTON_POSITIVE or BUTTON_NEGATIVE.
			if(positiveButtonClickListener!=null){
				_positiveButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						positiveButtonClickListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
					}
				});
			}
			
			if (negativeButtonClickListener != null) {
				_negativeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { 
						negativeButtonClickListener.onClick(dialog, Dialog.BUTTON_NEGATIVE);
					}
				});
			}
			
			
			// Null or empty text leaves the label from the layout in place.
			if(!TextUtils.isEmpty(positiveTxt))
				_positiveButton.setText(positiveTxt);
			
			if(!TextUtils.isEmpty(negativeTxt))
				_negativeButton.setText(negativeTxt);
		
			// With no message set, the message view keeps the layout's text and gravity.
			if (message != null) {
				TextView textView = ((TextView) layout.findViewById(R.id.message));
				textView.setText(message); 
				// A message over 16 characters is left-aligned with padding of 25dp left, 5dp top
				// and 15dp right, converted by UITools.dip2px. A shorter message is centred, so 10
				// characters are centred and 20 are left-aligned.
				if(message.length()>16){
					textView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
					
					final float scale = context.getResources().getDisplayMetrics().density;
					textView.setPadding(UITools.dip2px(context, 25), UITools.dip2px(context, 5), 
							UITools.dip2px(context, 15), 0);
				}else{
					textView.setGravity(Gravity.CENTER);
				}
			} 
			dialog.setContentView(layout);
			return dialog;
		}
	}
	
}
