/*
 * Builds a small centred waiting box entirely in code: a vertical layout holding a spinner above
 * one line of white text, on a rounded dark translucent background, with padding and a minimum
 * width given in dp. The text view exists from the constructor onward, so setMessage works both
 * before and after show().
 */
package org.rennenix.priv.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.rennenix.priv.utils.UITools;

/**
 * 等待框: 转圈加一行提示文字。样式由调用者传入 (R.style.dialog_waiting)。
 * The message can be changed while the dialog is showing.
 */
public class WaitDialog extends Dialog {

	private TextView mMessage;

	public WaitDialog(Context context, int theme) {
		super(context, theme);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		int padding = UITools.dip2px(context, 20);
		layout.setPadding(padding, padding, padding, padding);
		layout.setMinimumWidth(UITools.dip2px(context, 120));
		GradientDrawable bg = new GradientDrawable();
		// ARGB colour: black with alpha 0xCC, so what lies behind still shows through slightly.
		bg.setColor(0xCC000000);
		bg.setCornerRadius(UITools.dip2px(context, 8));
		layout.setBackgroundDrawable(bg);

		// A ProgressBar built with only a context gets the default indeterminate spinning style.
		ProgressBar progressBar = new ProgressBar(context);
		layout.addView(progressBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		mMessage = new TextView(context);
		mMessage.setTextColor(Color.WHITE);
		mMessage.setTextSize(15);
		mMessage.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = UITools.dip2px(context, 12);
		layout.addView(mMessage, lp);

		// The content is set here rather than in onCreate, so mMessage is ready before the dialog
		// is ever shown.
		setContentView(layout);
	}

	public void setMessage(int resId) {
		mMessage.setText(resId);
	}

	public void setMessage(String message) {
		mMessage.setText(message);
	}
}
