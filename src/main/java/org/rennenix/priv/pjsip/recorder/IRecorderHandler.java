/*
 * Contract for a recorder that starts, stops and adds its details to a broadcast Intent.
 */
package org.rennenix.priv.pjsip.recorder;

import android.content.Intent;

public interface IRecorderHandler
{
	final static int INVALID_RECORDER = -1;
	void startRecording();
	void stopRecording();
	
	void fillBroadcastWithInfo(Intent intent);
}
