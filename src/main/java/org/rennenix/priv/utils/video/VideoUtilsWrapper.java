package org.rennenix.priv.utils.video;

import android.content.Context;

import java.util.List;

/**
 * Base of the video helpers: lists the cameras that can capture video for a call.
 */
public abstract class VideoUtilsWrapper {

	/** One camera that can capture video. */
	public static class VideoCaptureDeviceInfo {
	}

	public abstract List<VideoCaptureDeviceInfo> getVideoCaptureDevices(Context context);
}
