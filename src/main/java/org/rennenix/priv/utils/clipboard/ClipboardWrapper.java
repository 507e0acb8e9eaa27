package org.rennenix.priv.utils.clipboard;

import android.content.Context;

/**
 * Base of the clipboard implementations: puts a text, with its label, on the system clipboard.
 */
public abstract class ClipboardWrapper {

	protected abstract void setContext(Context context);

	public abstract void setText(String label, String text);
}
