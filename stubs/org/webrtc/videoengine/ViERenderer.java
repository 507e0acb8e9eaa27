/*
 * Stand-in for the WebRTC video engine's org.webrtc.videoengine.ViERenderer, which ships with the
 * native WebRTC libraries and is not served. Plain stand-in: the local preview is an ordinary
 * SurfaceView that no camera draws into.
 */
package org.webrtc.videoengine;

import android.content.Context;
import android.view.SurfaceView;

public class ViERenderer {

	public static SurfaceView CreateLocalRenderer(Context context) {
		return new SurfaceView(context);
	}
}
