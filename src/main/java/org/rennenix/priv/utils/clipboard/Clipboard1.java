/*
 * Copies text to the system clipboard through the older android.text ClipboardManager, which holds
 * plain text only.
 */
package org.rennenix.priv.utils.clipboard;

import android.content.Context;
import android.text.ClipboardManager;

public class Clipboard1 extends ClipboardWrapper {
 
    private ClipboardManager clipboardManager;
 
    @Override
    protected void setContext(final Context context) {
 
        clipboardManager=(ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
    }
 
    @Override
    public void setText(String label,String text) {
 
        // The label is dropped here, and setContext must run first or the manager is still null.
        clipboardManager.setText(text);
    }
 
}
