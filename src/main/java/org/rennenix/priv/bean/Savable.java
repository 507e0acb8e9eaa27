/*
 * Abstract base whose subclasses report, as a boolean, whether save and delete succeeded.
 */
package org.rennenix.priv.bean;

public abstract class Savable {

	protected static final String TAG = "bean";

	public abstract boolean save();
	public abstract boolean delete();
}
