/*
 * Callbacks an index bar uses for touched letters and press start/end.
 */
package org.rennenix.priv.contacts;

public interface LetterChangedListener {
	public void onLetterSelected(String letter);// 通知接听人选字

	public void onActionDown();// 通知接听人选字栏要显示

	public void onActionUp();// 通知接听人隐藏接听人选字栏
}
