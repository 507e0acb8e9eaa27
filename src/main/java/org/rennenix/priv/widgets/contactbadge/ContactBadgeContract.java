/*
 * Abstract contract for contact badges: the constructor ignores its arguments, and subclasses must
 * provide the image view and accept a contact Uri.
 */
package org.rennenix.priv.widgets.contactbadge;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public abstract class ContactBadgeContract {

	public ContactBadgeContract(Context context, AttributeSet attrs,
			int defStyle, QuickContactBadge contactBadge) {
		super();
	}
	
	public abstract ImageView getImageView();

	public abstract void assignContactUri(Uri contactUri);
}
