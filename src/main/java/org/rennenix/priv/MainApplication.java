/*
 * Holds the process-wide application object, reachable through a static reference set in onCreate.
 * At start it builds a NetQualityChecker and creates and starts a VoiceDownloadUploadLine, which
 * it destroys in onTerminate. It wraps LocalBroadcastManager so receivers are registered under a
 * group name and can later be unregistered together by group. It also lazily creates and caches
 * two lock utilities and offers a permission helper that reports through the activity's result
 * callback.
 */
package org.rennenix.priv;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.rennenix.priv.cloud.phonelock.utils.DigitalLockUtil;
import org.rennenix.priv.cloud.phonelock.utils.LockPatternUtils;
import org.rennenix.priv.service.VoiceDownloadUploadLine;
import org.rennenix.priv.utils.NetQualityChecker;

public class MainApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null until then.
     */
    private static MainApplication app;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Maps each group name to the receivers registered under it; the same receiver registered
     * twice appears twice in its list.
     */
    private Map<String, ArrayList<BroadcastReceiver>> eventMap = new HashMap<>();
    private VoiceDownloadUploadLine voiceMsgLine;
    private LockPatternUtils mLockPatternUtils;
    private DigitalLockUtil mdiDigitalLockUtil;
    private NetQualityChecker netQualityChecker;


    @Deprecated
    public static final String BEGIN_RECORD_MESSAGE = "begin_record_message";
    public static final String END_RECORD_MESSAGE = "end_record_message";
    public static final String GROUP_END_RECORD_MESSAGE = "group_end_record_message";
    public static final String CANCEL_RECORD_MESSAGE = "cancel_record_message";
    public static final String RECV_MESSAGE = "recv_message";

    public static final String RECV_PING = "recv_ping";
    public static final String RECV_PONG = "recv_pong";
    public static final String KEEP_ALIVE = "keep_alive";
    public static final String RECV_KEEP = "recv_keep";
    public static final String KEEP_TIMEOUT = "keep_timeout";
    public static final String WS_ONOPEN = "ws_onopen";


    public static final String WAIT_CALL_DIALOG_CLOSE = "wait_call_dialog_close";
    public static final String WAIT_SENT_VOICE_MESSAGE = "wait_sent_voice_message";
    public static final String NET_QUALITY_CHANGED = "net_quality_changed";

    public static final String TURN_OFF_AUDIO_DEVICES = "turn_off_audio_devices";
    public static final String TURN_ON_AUDIORECORD_SUCCESS = "turn_on_audioRecord_success";



    public static MainApplication getInstance() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the line is built because the VoiceDownloadUploadLine constructor is
        // given app; reversing the order would pass null on the first onCreate.
        app = this;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        netQualityChecker = new NetQualityChecker();

        //服务器使用线路
        voiceMsgLine = new VoiceDownloadUploadLine(app);
        voiceMsgLine.onStart();

    }

    /**
     * When the field is null it builds and starts a line with the same two steps as onCreate;
     * otherwise it returns the existing one.
     */
    public VoiceDownloadUploadLine getVoiceMsgLine() {
        if (voiceMsgLine == null) {
            voiceMsgLine = new VoiceDownloadUploadLine(app);
            voiceMsgLine.onStart();
        }
        return voiceMsgLine;
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        // Pairs with the onStart call made when the line was created.
        voiceMsgLine.onDestory();
    }
    /**
     * Android6.0 请求权限
     * @param activity
     */
    public void requestPermission(Activity activity,String permission,int requestcode){

        // Below API 23 nothing happens: no request is made and no callback runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Checked against the application context rather than the activity.
            int checkCallPhonePermission = ContextCompat.checkSelfPermission(getApplicationContext(), permission);
            if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives later through the activity's onRequestPermissionsResult with
                // the same requestcode.
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestcode);
                return;
            } else {

                // Already granted: calls the activity's callback directly and synchronously with a
                // GRANTED result, so callers handle both paths in one place, e.g. requestcode 205
                // for RECORD_AUDIO arrives with result PERMISSION_GRANTED.
                activity.onRequestPermissionsResult(requestcode,new String[]{permission},new int[]{PackageManager.PERMISSION_GRANTED});
            }
        }

    }

    public NetQualityChecker getNetQualityChecker() {
        return netQualityChecker;
    }

    public void sendEvent(Intent intent) {
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers under the group "default", so clearEvent("default") unregisters these receivers.
     */
    public void onEvent(BroadcastReceiver mReceiver, IntentFilter filter) {
        onEvent("default", mReceiver, filter);
    }

    public void onEvent(String eventGroup, BroadcastReceiver mReceiver, IntentFilter filter) {
        // Registered with the broadcast manager first, then recorded in its group; a group list is
        // created on first use.
        localBroadcastManager.registerReceiver(mReceiver, filter);
        ArrayList<BroadcastReceiver> list = eventMap.get(eventGroup);
        if (list == null) {
            list = new ArrayList<BroadcastReceiver>();
            eventMap.put(eventGroup, list);
        }
        list.add(mReceiver);
    }

    /**
     * Unregisters one receiver without touching eventMap; the group version removes the whole
     * group once its receivers are unregistered.
     */
    private void clearEvent(BroadcastReceiver mReceiver) {
        localBroadcastManager.unregisterReceiver(mReceiver);
    }

    /**
     * 通过分组的方式
     *
     * @param mGroup
     */
    public void clearEvent(String mGroup) {
        ArrayList<BroadcastReceiver> mList = eventMap.get(mGroup);
        // An unknown or already cleared group is a no-op.
        if (mList == null) {
            return;
        }
        for (BroadcastReceiver mReceiver : mList) {
            clearEvent(mReceiver);
        }
        eventMap.remove(mGroup);
    }

    /**
     * True only while the group is in eventMap; groups are added together with a receiver and
     * removed whole, so true means at least one receiver is recorded.
     */
    public boolean ifEventExist(String mGroup) {
        ArrayList<BroadcastReceiver> mList = eventMap.get(mGroup);
        if (mList == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 清除所有的事件
     */
    public void clearAllEvent() {
        // copy the keys, clearEvent removes groups from eventMap
        Set<String> keySet = new HashSet<>(eventMap.keySet());
        // Iterating eventMap.keySet() directly would throw ConcurrentModificationException once
        // clearEvent(String) removes an entry.
        for (Iterator<String> iter = keySet.iterator(); iter.hasNext(); ) {
            String eventGroup = iter.next();
            clearEvent(eventGroup);
        }
    }

    /**
     * Built on first call and cached until clearAllLcokUtils drops it.
     */
    public LockPatternUtils getLockPatternUtils() {
        if (this.mLockPatternUtils != null) {
            return this.mLockPatternUtils;
        } else {
            this.mLockPatternUtils = new LockPatternUtils(this);
            return this.mLockPatternUtils;
        }
    }

    public DigitalLockUtil getDigitalLockUtil() {
        if (this.mdiDigitalLockUtil != null) {
            return this.mdiDigitalLockUtil;
        } else {
            this.mdiDigitalLockUtil = new DigitalLockUtil(this);
            return this.mdiDigitalLockUtil;
        }
    }

    /**
     * Clears both cached lock utilities; the next getter call builds a new instance.
     */
    public void clearAllLcokUtils() {
        this.mdiDigitalLockUtil = null;
        this.mLockPatternUtils = null;
    }

}
