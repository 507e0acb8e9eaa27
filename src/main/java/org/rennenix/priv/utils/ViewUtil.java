package org.rennenix.priv.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import org.rennenix.priv.R;

public class ViewUtil {

	/**
	 * Shows text with the part matched by a search in the highlight colour. A contiguous match of
	 * highlight (ignoring case) is coloured as a whole; otherwise each of its characters is
	 * coloured at its next occurrence in text, e.g. highlight "王明" in "王小明" colours 王 and 明.
	 */
	public static void showTextHighlight(TextView textView, String text, String highlight) {
		if (text == null) {
			text = "";
		}
		if (highlight == null || highlight.length() == 0) {
			textView.setText(text);
			return;
		}
		int color = textView.getResources().getColor(R.color.main_green);
		SpannableString span = new SpannableString(text);
		String lowerText = text.toLowerCase();
		String lowerHighlight = highlight.toLowerCase();
		int start = lowerText.indexOf(lowerHighlight);
		if (start >= 0) {
			span.setSpan(new ForegroundColorSpan(color), start, start + highlight.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			int from = 0;
			for (int i = 0; i < lowerHighlight.length(); i++) {
				int index = lowerText.indexOf(lowerHighlight.charAt(i), from);
				if (index < 0) {
					continue;
				}
				span.setSpan(new ForegroundColorSpan(color), index, index + 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				from = index + 1;
			}
		}
		textView.setText(span);
	}
}
