/*
 * Frame that shows a platform contact badge filling the frame. The constructor creates a
 * ContactBadgeContract implementation, which owns the platform widget, and adds that widget's
 * image view. Contact URIs given to the implementation go straight to the widget.
 */
package org.rennenix.priv.widgets.contactbadge;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Contact photo badge: a frame holding the platform QuickContactBadge through a
 * {@link ContactBadgeContract}.
 */
public class QuickContactBadge extends FrameLayout {

	private final ContactBadgeContract badge;

	public QuickContactBadge(Context context, AttributeSet attrs) {
		super(context, attrs);
		badge = new PlatformContactBadge(context, attrs, 0, this);
		addView(badge.getImageView(), new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	private static class PlatformContactBadge extends ContactBadgeContract {

		private final android.widget.QuickContactBadge mBadge;

		public PlatformContactBadge(Context context, AttributeSet attrs, int defStyle,
				QuickContactBadge contactBadge) {
			super(context, attrs, defStyle, contactBadge);
			// Built from the context alone. The attrs and defStyle reach only the superclass
			// constructor.
			mBadge = new android.widget.QuickContactBadge(context);
		}

		@Override
		public ImageView getImageView() {
			return mBadge;
		}

		@Override
		public void assignContactUri(Uri contactUri) {
			mBadge.assignContactUri(contactUri);
		}
	}
}
