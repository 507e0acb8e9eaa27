package org.rennenix.priv.ui.dialog;

/**
 * Implemented by screens that show a WaitDialog during work. The show methods return the dialog so
 * the caller can adjust it.
 */
public interface DialogControl {
    /**
     * 显示等待框
     */
    WaitDialog showWaitDialog();
    /**
     * 显示等待框
     *
     * @param resid
     */
    WaitDialog showWaitDialog(int resid);

    /**
     * 显示等待框
     *
     * @param text
     */
    WaitDialog showWaitDialog(String text);

    /**
     * 隐藏等待框
     */
    void hideWaitDialog();

}
