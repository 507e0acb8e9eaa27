/*
 * ContentObserver constructed with a null Handler and no overridden callbacks.
 */
package org.rennenix.priv.preference;

import android.content.Context;
import android.database.ContentObserver;

public final class ContactsPreferences extends ContentObserver
{	
	public ContactsPreferences(Context context)
	{
		super(null);
	}
}
