/*
 * Collects app-wide constants: asset file names, a properties file name, a tree of directory paths
 * under external storage, two code strings, permission request codes and local broadcast keys. All
 * path fields are derived from ROOT_DIR when the class is first initialized. The static block then
 * creates the conf and download directories.
 */
package org.rennenix.priv;

import android.os.Environment;

import java.io.File;

public class AppConfig {

    public static final String NO_ANSWER_TONE = "no_answer.mp3";

    public static final String NO_ANSWER_TONE_NOTICE_TO_RECORD = "no_answer_notice_to_record.mp3";
    public static final String NO_ANSWER_TONE_WITHOUT_DI = "no_answer_without_di.mp3";
    public static final String VOICE_MSG_INCOMING_NOTICE = "voice_msg_incoming_notice.mp3";

    public static final String ANET_CONFIG_PROPERTIES = "priv_config.properties";

    /**
     * Computed once at class initialization from the external storage directory, so later storage
     * changes are not reflected; it ends with a separator so each child path can be appended
     * directly, e.g. ROOT_DIR + "conf" + separator gives …/PrivPhone/conf/.
     */
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory()
            + File.separator + "PrivPhone" + File.separator;

    public static final String DEFAULT_SAVE_FILE_PATH = ROOT_DIR + "download" + File.separator;

    public static final String DEFAULT_CONFIG_FILE_PATH = ROOT_DIR + "conf" + File.separator;

    /**
     * The static block creates only conf and download, so this folder and the voice, from_self,
     * from_others and tone folders below are not created by this class.
     */
    public static final String DEFAULT_UPDATE_FILE_PATH = DEFAULT_SAVE_FILE_PATH + "update" + File.separator;

    public static final String DEFAULT_VOICE_FILE_DIR = DEFAULT_SAVE_FILE_PATH + "voice" + File.separator;
    //from self
    public static final String DEFAULT_VOICE_FILE_SELF = DEFAULT_VOICE_FILE_DIR + "from_self" + File.separator;
    //from others
    public static final String DEFAULT_VOICE_FILE_OTHERS = DEFAULT_VOICE_FILE_DIR + "from_others" + File.separator;

    public static final String DEFAULT_TONE_FILE = DEFAULT_VOICE_FILE_DIR + "tone" + File.separator;

    static {
        // Static blocks run in textual order with the field initializers, so this block must stay
        // below the path fields or it would see them as null.
        File dir = new File(DEFAULT_CONFIG_FILE_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        dir = new File(DEFAULT_SAVE_FILE_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static final String INNER_TEST_MODEL = "#*#*5634*#*#";
    public static final String DEVELPER_MODEL = "#*#*31415926*#*#";

    /**
     * Distinct codes 200 to 206, passed as requestcode to MainApplication.requestPermission and
     * returned in onRequestPermissionsResult so the caller can tell which request was answered.
     */
    public static class PERMISSION_REQUEST_CODE {

        public static final int RECEIVE_SMS = 200;
        public static final int READ_PHONE_STATE = 201;
        public static final int READ_CONTACTS = 202;
        public static final int WRITE_EXTERNAL_STORAGE = 203;
        public static final int WRITE_EXTERNAL_STORAGE_FOR_RECORD = 204;
        public static final int RECORD_AUDIO = 205;
        public static final int USE_SIP = 206;

    }

    /**
     * Keys for an upload-state local broadcast; the three state ints are distinct values 0x100,
     * 0x101 and 0x102 (256, 257, 258).
     */
    public static class LocalBroadcastConfig {

        public static final String PRIV_LOCAL_BROADCAST_UPLOAD_STATE = "priv_local_broadcast_upload_state";

        public static final String UPLOAD_BEAN = "upload_bean";

        public static final String UPLOAD_STATE = "upload_state";

        public static final String UPLOAD_PROGRESS = "upload_progress";

        public static final int UPLOAD_STATE_UPLOADING = 0x100;

        public static final int UPLOAD_STATE_WAITING = 0x101;

        public static final int UPLOAD_STATE_WRONG = 0x102;
    }

}
