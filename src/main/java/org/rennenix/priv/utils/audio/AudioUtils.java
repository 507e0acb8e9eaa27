package org.rennenix.priv.utils.audio;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.rennenix.priv.AppConfig;
import org.rennenix.priv.api.SipVoiceMessage;
import org.rennenix.priv.bean.UploadVoiceBean;
import org.rennenix.priv.utils.Log;

/**
 * Voice-message files and their rows in content://org.rennenix.priv.db/voicemessages.
 */
public class AudioUtils {

	private static final String TAG = AudioUtils.class.getSimpleName();

	/**
	 * Rows of messages we sent (action 0) that are not uploaded yet (upload_state 0), oldest first,
	 * as upload beans: phone = from_name (the peer), address = local_address, timeLength =
	 * duration. Missing texts become "", so a bean never holds null strings. Never null.
	 */
	public static List<UploadVoiceBean> getAudioFileWaitingForUploading(Context context) {
		List<UploadVoiceBean> beans = new ArrayList<UploadVoiceBean>();
		Cursor c = context.getContentResolver().query(SipVoiceMessage.VOICE_MESSAGE_URI, null,
				SipVoiceMessage.SVM_ACTION + "=? AND " + SipVoiceMessage.SVM_UPLOAD_STATE + "=?",
				new String[] { String.valueOf(SipVoiceMessage.ACTION_SEND), "0" },
				SipVoiceMessage.SVM_SEND_TIME + " ASC");
		if (c == null) {
			return beans;
		}
		try {
			int uuidIndex = c.getColumnIndex(SipVoiceMessage.SVM_UPLOAD_FILE_UUID);
			while (c.moveToNext()) {
				SipVoiceMessage message = new SipVoiceMessage(c);
				beans.add(new UploadVoiceBean(text(message.getmFrom_name()),
						text(message.getmLOCAL_ADDRESS()), text(message.getmDuration()),
						text(message.getmKey()), text(message.getmNonce()),
						text(uuidIndex >= 0 ? c.getString(uuidIndex) : null),
						message.ismUpload_state(), message.ismNotice_state()));
			}
		} finally {
			c.close();
		}
		return beans;
	}

	/** Deletes the rows whose local_address is localAddress. */
	public static void deleteAudioFileFromDb(Context context, String localAddress) {
		int count = context.getContentResolver().delete(SipVoiceMessage.VOICE_MESSAGE_URI,
				SipVoiceMessage.SVM_LOCAL_ADDRESS + "=?", new String[] { localAddress });
		Log.v(TAG, "deleted " + count + " voice message rows of " + localAddress);
	}

	/** Deletes the file at path, if it is there. */
	public static void deleteAudioFileFromLocal(Context context, String path) {
		File file = new File(path);
		if (file.exists() && !file.delete()) {
			Log.e(TAG, "could not delete " + path);
		}
	}

	/** True when the received message fileId is already in AppConfig.DEFAULT_VOICE_FILE_OTHERS. */
	public static boolean ifAudioFileExist(Context context, String fileId) {
		return new File(AppConfig.DEFAULT_VOICE_FILE_OTHERS + fileId).exists();
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}
}
