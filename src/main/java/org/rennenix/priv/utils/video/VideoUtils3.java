/*
 * Reports no video capture devices: each call returns a new, empty list, whatever context is
 * passed in.
 */
package org.rennenix.priv.utils.video;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class VideoUtils3 extends VideoUtilsWrapper {
	
	@Override
	public List<VideoCaptureDeviceInfo> getVideoCaptureDevices(
			Context ctxt) {
		return new ArrayList<VideoCaptureDeviceInfo>();
	}
	
}
