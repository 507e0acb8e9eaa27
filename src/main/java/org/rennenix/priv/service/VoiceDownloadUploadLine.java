/*
 * Moves voice messages between the device and remote storage through one worker thread that drains
 * a download queue and an upload queue. Beans wait in download_task_list and upload_task_list, and
 * the worker moves each into a matching in-flight list when it starts that transfer; lockD guards
 * the two download lists and lockU the two upload lists. The worker runs transfers only after a
 * keep_alive broadcast sets ws_available, and otherwise sleeps on its own monitor until an add
 * method notifies it. Finished uploads are announced over the websocket and deleted locally, while
 * finished downloads are stored, notified and then deleted from the server. The constructor
 * registers the listeners, onStart loads pending uploads and starts the worker, and onDestory
 * unregisters the listeners.
 */
package org.rennenix.priv.service;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.model.OSSResponseInfo;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.rennenix.priv.AppConfig;
import org.rennenix.priv.MainApplication;
import org.rennenix.priv.api.SipVoiceMessage;
import org.rennenix.priv.bean.DownloadVoiceBean;
import org.rennenix.priv.bean.SimpleSipCall;
import org.rennenix.priv.bean.UploadVoiceBean;
import org.rennenix.priv.ui.incall.InCallActivity;
import org.rennenix.priv.utils.HttpUtil;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.audio.AudioUtils;
import org.rennenix.priv.utils.contacts.ContactUtils;
import org.rennenix.priv.utils.crypt.CryptorException;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.priv.utils.oss.SoundMessageTransfer;
import org.rennenix.priv.utils.web.Client;
import org.rennenix.priv.ws.WSClient;

public class VoiceDownloadUploadLine {
    private String TAG = VoiceDownloadUploadLine.class.getSimpleName();
    /**
     * Downloads queued but not yet started; addDownloadTask skips a bean equal to one here or in
     * downloading_task_list.
     */
    private final Vector<DownloadVoiceBean> download_task_list = new Vector<DownloadVoiceBean>(5, 0);
    /**
     * Uploads queued but not yet started; the loader rebuilds this list from storage and skips
     * beans found in uploading_task_list.
     */
    private final Vector<UploadVoiceBean> upload_task_list = new Vector<UploadVoiceBean>(5, 0);
    /**
     * Downloads whose transfer has started; a bean leaves on success, or after a failure it goes
     * back to the queue through backToDownloadList.
     */
    private final Vector<DownloadVoiceBean> downloading_task_list = new Vector<DownloadVoiceBean>(5, 0);
    /**
     * Uploads in flight; a bean leaves on success or on a retryable failure, and while it is here
     * the loader will not queue it again.
     */
    private Vector<UploadVoiceBean> uploading_task_list = new Vector<UploadVoiceBean>(5, 0);
    private Context mContext;
    private ConnectionChangeReceiver connectionChangeReceiver;
    private PhoneStatusManager phoneStatusManager;
    private VoiceDBObserver voiceDBObserver;
    /**
     * Set only by WSLocalBroadcast: true after keep_alive, false after keep_timeout. While false
     * the add methods queue without waking the worker, and the worker waits before draining.
     */
    private boolean ws_available = false;
    private WSLocalBroadcast wsStateBroadcast;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Write locks are reentrant, which loadVoiceFileWaitingForUpload relies on when it calls
     * addUploadTask while already holding lockU.
     */
    private final ReadWriteLock lockU = new ReentrantReadWriteLock(false);
    private final ReadWriteLock lockD = new ReentrantReadWriteLock(false);
    /**
     * Serves both as the worker and as the monitor for its wait and notify; the add methods
     * replace it with a fresh thread when the old one is no longer alive.
     */
    private Thread voiceMsgThread;
    /**
     * Successful downloads since the last cleanDownloadNumber call; the voice-message notification
     * shows this running total.
     */
    private int number_download_success = 0;

    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
        }
    };

    /**
     * Creates the worker without starting it and registers the database observer, including
     * descendant URIs, and both receivers; onStart must follow before any transfer runs.
     */
    public VoiceDownloadUploadLine(Context context) {
        mContext = context;
        voiceMsgThread = new VoiceMsgThread();
        voiceDBObserver = new VoiceDBObserver();
        mContext.getContentResolver().
                registerContentObserver(SipVoiceMessage.VOICE_MESSAGE_URI, true, voiceDBObserver);
        registConnChangeReceiver();
        registLocalBroadCast();
    }

    public void onStart() {
        // Pending uploads are queued before the worker starts, so its first pass can already see
        // them.
        loadVoiceFileWaitingForUpload();
        if (!voiceMsgThread.isAlive()) {
            voiceMsgThread.start();
        }
    }

    public void onDestory() {
        // Undoes the three registrations made by the constructor.
        mContext.getContentResolver().unregisterContentObserver(voiceDBObserver);
        unRegistConnChangeReceiver();
        unRegistLocalBroadCast();
    }

    public void cleanDownloadNumber() {
        // The next successful download after this shows a count of 1.
        number_download_success = 0;
    }

    // -------------------------- 上传任务 --------------------------------------------------------
    private void addUploadTask(UploadVoiceBean uploadVoiceBean) {
        // Queues the bean, then wakes the worker only if the websocket is up: a live worker is
        // notified, a dead one is replaced and started. A null bean queues nothing but still
        // reaches that wake-up.
        Log.v(TAG, "addUploadTask:" + uploadVoiceBean);
        if (uploadVoiceBean != null) {
            lockU.writeLock().lock();
            upload_task_list.add(uploadVoiceBean);
            lockU.writeLock().unlock();
        }

        if (ws_available) {
            if (voiceMsgThread.isAlive()) {
                Log.v(TAG, "<<<<thread is alive>>>>");
                Log.v(TAG, "<<<<upload notify>>>>");
                // notify must run while holding the monitor the worker waits on; without it Java
                // throws IllegalMonitorStateException.
                synchronized (voiceMsgThread) {
                    voiceMsgThread.notify();
                }
            } else {
                Log.v(TAG, "<<<<thread is not alive>>>>");
                Log.v(TAG, "<<<<rebuild thread>>>>");
                voiceMsgThread = new VoiceMsgThread();
                voiceMsgThread.start();
            }
        }
    }

    /**
     * Reads pending uploads through AudioUtils; each bean not already in flight goes through
     * addUploadTask, which also wakes the worker.
     */
    private void loadVoiceFileWaitingForUpload() {
        List<UploadVoiceBean> upload_beans = AudioUtils.getAudioFileWaitingForUploading(mContext);
        Log.v(TAG, "load Voice File which Waiting For Upload: " + upload_beans);
        if (upload_beans.size() > 0) {
            // Pending uploads are rebuilt from storage each time. Clearing first avoids queuing
            // the same file twice, and beans already in flight are skipped. An empty result leaves
            // the current queue untouched. The worker moves beans under the same lock.
            lockU.writeLock().lock();
            upload_task_list.clear();
            for (int i = 0; i < upload_beans.size(); i++) {
                UploadVoiceBean bean = upload_beans.get(i);
                if (!ifVoiceFileIsUploading(bean)) {
                    addUploadTask(bean);
                }
            }
            lockU.writeLock().unlock();
        }
    }

    /**
     * Linear scan relying on UploadVoiceBean.equals; its caller holds lockU while it reads
     * uploading_task_list.
     */
    private boolean ifVoiceFileIsUploading(UploadVoiceBean bean) {
        boolean contains = false;
        for (int i = 0; i < uploading_task_list.size(); i++) {
            if (uploading_task_list.get(i).equals(bean)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Retry path: the bean must leave uploading_task_list first, or the in-flight check would keep
     * treating it as active; it is then re-queued and the worker woken.
     */
    private void backToUploadList(UploadVoiceBean uploadVoiceBean) {
        Log.v(TAG, "back to upload list: " + uploadVoiceBean);
        if (uploadVoiceBean != null) {
            lockU.writeLock().lock();
            uploading_task_list.remove(uploadVoiceBean);
            lockU.writeLock().unlock();
            addUploadTask(uploadVoiceBean);
        }
    }

    /**
     * Starts an asynchronous upload of the file at bean.address for bean.phone and reports each
     * stage through sendUploadIntent. An exception while starting is only printed, and the worker
     * still moves the bean into uploading_task_list afterwards.
     */
    private void uploadVoiceFile(final UploadVoiceBean uploadVoiceBean) {
        try {
            sendUploadIntent(uploadVoiceBean, AppConfig.LocalBroadcastConfig.UPLOAD_STATE_UPLOADING, 0);
            SoundMessageTransfer.uploadFile(MainApplication.getInstance(),
                    uploadVoiceBean.phone, uploadVoiceBean.address, new SaveCallback() {
                        @Override
                        public void onProgress(String uploadFilePath, int progress, int max) {
                            Log.v(TAG, "uploadFile onProgress : [" + uploadFilePath + " - " + progress + " - " + max + " - " + progress * 100 / max + "%]");
                            // Progress is an integer percent: progress 512 with max 2048 gives 512
                            // * 100 / 2048 = 25.
                            sendUploadIntent(uploadVoiceBean, AppConfig.LocalBroadcastConfig.UPLOAD_STATE_UPLOADING, progress * 100 / max);
                        }

                        @Override
                        public void onSuccess(String uploadFilePath) {
                            Log.v(TAG, "uploadFile onSuccess : " + uploadFilePath);
                            // The id is the returned path without its first eight characters; it
                            // is sent as "id|timeLength", the same two-field form
                            // downloadVoiceFile splits on "|".
                            String fileUuid = uploadFilePath.substring(8, uploadFilePath.length());
                            WSClient.getClient().message(uploadVoiceBean.phone,
                                    fileUuid + "|" + uploadVoiceBean.timeLength,
                                    uploadVoiceBean.key, uploadVoiceBean.nonce);
                            // Marks the local row, matched by its file address, as noticed and
                            // uploaded, and records the id.
                            ContentValues values = new ContentValues();
                            values.put("notice_state", true);
                            values.put("upload_state", true);
                            values.put("upload_file_uuid", fileUuid);
                            mContext.getContentResolver().update(SipVoiceMessage.VOICE_MESSAGE_URI, values,
                                    "local_address=?", new String[]{uploadVoiceBean.address + ""});
                            lockU.writeLock().lock();
                            uploading_task_list.remove(uploadVoiceBean);
                            lockU.writeLock().unlock();
                            // 从数据库和本地删除上传过的音频文件
                            AudioUtils.deleteAudioFileFromDb(mContext, uploadVoiceBean.address);
                            AudioUtils.deleteAudioFileFromLocal(mContext, uploadVoiceBean.address);
                            // Success ends with UPLOAD_STATE_WAITING and 0 progress, the same
                            // state sent for a retry.
                            sendUploadIntent(uploadVoiceBean, AppConfig.LocalBroadcastConfig.UPLOAD_STATE_WAITING, 0);
                        }

                        @Override
                        public void onFailure(String uploadFilePath, OSSException e) {
                            Log.e(TAG, "uploadFile onFailure : " + uploadFilePath, e);
                            // 分析认证失败的问题
                            OSSResponseInfo ossRespInfo = e.getOssRespInfo();
                            // A 403 is not retried: the bean is reported as UPLOAD_STATE_WRONG and
                            // is not removed from uploading_task_list here.
                            if (ossRespInfo != null && ossRespInfo.getStatusCode() == 403) {
                                Log.e(TAG, ossRespInfo.getMessage());
                                if (ossRespInfo.getMessage().equals("The difference between the request time and the current time is too large.")) {

                                }
                                sendUploadIntent(uploadVoiceBean, AppConfig.LocalBroadcastConfig.UPLOAD_STATE_WRONG, 0);
                            } else {
                                // Any other failure, including one without response info,
                                // re-queues the bean after one second on a new Timer while
                                // listeners are told it is waiting.
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        backToUploadList(uploadVoiceBean);
                                    }
                                }, 1000);
                                sendUploadIntent(uploadVoiceBean, AppConfig.LocalBroadcastConfig.UPLOAD_STATE_WAITING, 0);
                            }
                        }

                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes one upload state change through MainApplication.sendEvent with the bean, a state
     * constant and a progress percent.
     */
    private void sendUploadIntent(UploadVoiceBean uploadVoiceBean, int state, int pregress) {
        Intent it = new Intent("priv_local_broadcast_upload_state");
        it.putExtra("upload_bean", uploadVoiceBean);
        it.putExtra("upload_state", state);
        it.putExtra("upload_progress", pregress);
        MainApplication.getInstance().sendEvent(it);
    }

    // ---------------------------下载任务---------------------------------------------
    public void addDownloadTask(DownloadVoiceBean downloadVoiceBean) {
        // Skips a bean equal to one already queued or in flight, checking both lists under the
        // read lock, then adds it under the write lock and wakes the worker as addUploadTask does.
        // A null bean is never added, so keep_alive calls addDownloadTask(null) only to wake the
        // worker.
        Log.v(TAG, "addDownloadTask:" + downloadVoiceBean);
        lockD.readLock().lock();
        boolean contains = false;
        for (int i = 0; i < download_task_list.size(); i++) {
            if (download_task_list.get(i).equals(downloadVoiceBean)) {
                contains = true;
                break;
            }
        }
        if (contains) {
            lockD.readLock().unlock();
            return;
        }
        for (int i = 0; i < downloading_task_list.size(); i++) {
            if (downloading_task_list.get(i).equals(downloadVoiceBean)) {
                contains = true;
                break;
            }
        }
        if (contains) {
            lockD.readLock().unlock();
            return;
        }
        // The read lock is released before the write lock is taken because a
        // ReentrantReadWriteLock cannot upgrade a held read lock.
        lockD.readLock().unlock();
        if (downloadVoiceBean != null) {
            lockD.writeLock().lock();
            download_task_list.add(downloadVoiceBean);
            lockD.writeLock().unlock();
        }

        if (ws_available) {
            if (voiceMsgThread.isAlive()) {
                Log.v(TAG, "<<<<thread is alive>>>>");
                Log.v(TAG, "<<<<download notify>>>>");
                synchronized (voiceMsgThread) {
                    voiceMsgThread.notify();
                }
            } else {
                Log.v(TAG, "<<<<thread is not alive>>>>");
                Log.v(TAG, "<<<<rebuild thread>>>>");
                voiceMsgThread = new VoiceMsgThread();
                voiceMsgThread.start();
            }
        }
    }

    /**
     * Retry path for failed downloads: removing the bean from downloading_task_list first lets the
     * duplicate check in addDownloadTask accept it again.
     */
    private void backToDownloadList(DownloadVoiceBean downloadVoiceBean) {
        Log.v(TAG, "back to download list: " + downloadVoiceBean);
        if (downloadVoiceBean != null) {
            lockD.writeLock().lock();
            downloading_task_list.remove(downloadVoiceBean);
            lockD.writeLock().unlock();
            addDownloadTask(downloadVoiceBean);
        }
    }

    private void downloadVoiceFile(final DownloadVoiceBean download_task) {
        // The uuid holds "path|timeLength": "v1|7" gives dirPath "v1" and timeLenth "7". A uuid
        // with no "|" or with more than one field does nothing here.
        String[] extraInfo = download_task.uuid.split("\\|");
        if (extraInfo.length == 2) {
            final String dirPath = extraInfo[0];
            final String timeLenth = extraInfo[1];
            // A path with any ".." segment is dropped with neither a download nor a server delete.
            if (!staysInFolder(dirPath)) {
                Log.v(TAG, "invalid voice file name: " + dirPath);
                return;
            }
            // When the file is already stored locally, only the server copy is deleted; no row,
            // notification or call screen follows.
            if (AudioUtils.ifAudioFileExist(MainApplication.getInstance(), dirPath)) {
                delServerMsg(download_task.uuid);
            } else {
                Log.v(TAG, "start download Task:" + download_task);
                SoundMessageTransfer.downloadFile(MainApplication.getInstance(), dirPath, AppConfig.DEFAULT_VOICE_FILE_OTHERS,
                        new GetFileCallback() {
                            @Override
                            public void onSuccess(String downloadPath, String localPath) {
                                Log.v(TAG, "downloadFile onSuccess [" + downloadPath + "  " + localPath);
                                // Inserts a received-message row pointing at the file under
                                // DEFAULT_VOICE_FILE_OTHERS, carrying the bean's sender, time, key
                                // and nonce.
                                String registerDateTime = download_task.time;
                                ContentResolver cr = MainApplication.getInstance().getContentResolver();
                                SipVoiceMessage svm = new SipVoiceMessage(download_task.from,
                                        registerDateTime, timeLenth, AppConfig.DEFAULT_VOICE_FILE_OTHERS + dirPath,
                                        false, true, true, SipVoiceMessage.ACTION_RECEIVE, download_task.key, download_task.nonce, "");
                                cr.insert(SipVoiceMessage.VOICE_MESSAGE_URI, svm.getContentValues());
                                // Each success raises the running count by one and shows the
                                // voice-message notification again with the new total.
                                synchronized (Integer.valueOf(number_download_success)) {
                                    number_download_success = number_download_success + 1;
                                    SipNotifications sipNotifications = new SipNotifications(MainApplication.getInstance());
                                    sipNotifications.showNotificationForVoiceMsg(number_download_success);
                                }
                                String phone = download_task.from;
                                // Keeps the part between the first ':' and the first '@':
                                // "sip:1001@host" gives "1001", and "1001@host" also gives "1001"
                                // because a missing ':' makes the start index 0.
                                if (phone.contains("sip:") || phone.contains("@")) {
                                    phone = phone.substring(phone.indexOf(":") + 1, phone.indexOf("@"));
                                }
                                String name = ContactUtils.getNameFromNumber(MainApplication.getInstance(), phone);
                                // With no contact name found, the bare number is shown instead.
                                if (TextUtils.isEmpty(name)) {
                                    name = phone;
                                }
                                phoneStatusManager = new PhoneStatusManager(mContext);
                                // The call screen opens in voice-playback mode only when neither
                                // phone-use check reports a call; otherwise the message stays in
                                // the database with only the notification.
                                if (!phoneStatusManager.isPhoneUse() && !phoneStatusManager.isSecphoneUse()) {
                                    SimpleSipCall simpleSipCall = new SimpleSipCall(phone, name, phone, -1,
                                            true, SimpleSipCall.State.INCOMING, AppConfig.DEFAULT_VOICE_FILE_OTHERS + dirPath, timeLenth, download_task.key, download_task.nonce);
                                    Intent intent = new Intent("org.rennenix.priv.phone.action.INCALL");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.putExtra("simpleSipCall", simpleSipCall);
                                    intent.putExtra("mode", InCallActivity.MODE_PLAYING_VOICE_FILE);
                                    MainApplication.getInstance().startActivity(intent);
                                    new SipNotifications(MainApplication.getInstance()).showNotificationForCall(simpleSipCall,
                                            InCallActivity.MODE_PLAYING_VOICE_FILE);
                                }
                                // Only after the row, notification and screen does the bean leave
                                // the in-flight list and the server copy get deleted.
                                lockD.writeLock().lock();
                                downloading_task_list.remove(download_task);
                                lockD.writeLock().unlock();
                                delServerMsg(download_task.uuid);
                            }

                            @Override
                            public void onProgress(String uri, int progress, int max) {
                                Log.v(TAG, "downloadFile onProgress [" + uri + "-" + progress + "-" + max + "-" + progress * 100 / max + "%]");
                            }

                            @Override
                            public void onFailure(String uri, OSSException e) {
                                Log.v(TAG, "downloadFile onFailure [" + uri + "  " + e);
                                // A failed download is retried after one second, and until then it
                                // stays in downloading_task_list, so adding the same bean again is
                                // ignored.
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        backToDownloadList(download_task);
                                    }
                                }, 1000);
                            }
                        });
            }
        }
    }

    /**
     * Splits on both '/' and '\' and rejects the name if any segment is exactly "..": "a/../b"
     * fails, while "a..b" passes.
     */
    private static boolean staysInFolder(String name) {
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the encrypted delete request from SecureWebService, sends its key material as the
     * box.public, server.nonce and server.key headers, and posts its param field as the body to
     * the delete URL built from the stored SIP server IP. The result is only logged.
     */
    private void delServerMsg(String uuid) {
        ContentValues msgValues = null;
        Log.v(TAG, "notice server to delete uuid:" + uuid);
        try {
            try {
                // If encryption fails, msgValues stays null, so the next get throws and the outer
                // catch ends the call without a request.
                msgValues = SecureWebService.getInstance().delMessage(uuid);
            } catch (CryptorException e) {
                e.printStackTrace();
            }
            String serverPublic = (String) msgValues.get("boxPublic");
            String serverNonce = (String) msgValues.get("nonce");
            String serverKey = (String) msgValues.get("serverKey");
            String jsonObject = (String) msgValues.get("param");
            ContentValues headValues = new ContentValues();
            headValues.put("box.public", serverPublic);
            headValues.put("server.nonce", serverNonce);
            headValues.put("server.key", serverKey);
            String sipServerIp = PrivSPUtils.getInstance(MainApplication.getInstance()).getSipServerIp();
            String result = HttpUtil.post(String.format(Client.URL_MESSAGE_DEL, sipServerIp),
                    headValues, jsonObject);
            Log.v(TAG, "del msg result : " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // -------------------------广播-----------------------------------------------------------------
    private void registConnChangeReceiver() {
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        if (connectionChangeReceiver == null) {
            connectionChangeReceiver = new ConnectionChangeReceiver();
        }
        mContext.registerReceiver(connectionChangeReceiver, filter);
    }

    private void unRegistConnChangeReceiver() {
        mContext.unregisterReceiver(connectionChangeReceiver);
    }

    /**
     * The receiver and manager are created once and reused; only keep_alive and keep_timeout are
     * listened for.
     */
    private void registLocalBroadCast() {
        if (wsStateBroadcast == null) {
            wsStateBroadcast = new WSLocalBroadcast();
        }
        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("keep_alive");
        intentFilter.addAction("keep_timeout");
        localBroadcastManager.registerReceiver(wsStateBroadcast, intentFilter);
    }

    private void unRegistLocalBroadCast() {
        localBroadcastManager.unregisterReceiver(wsStateBroadcast);
    }

    /**
     * Registered for connectivity changes but changes no state; transfers are gated only by the
     * websocket broadcasts.
     */
    @Deprecated
    private class ConnectionChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Fires on any change under VOICE_MESSAGE_URI, including updates made by this class, and
     * rebuilds the upload queue each time.
     */
    private class VoiceDBObserver extends ContentObserver {

        public VoiceDBObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            loadVoiceFileWaitingForUpload();
        }
    }

    private class WSLocalBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A timeout only stops new wake-ups and makes the worker wait at its next pass;
            // transfers already started keep running.
            if (action.equals("keep_timeout")) {
                Log.v(TAG, "ws keep timeout!!!");
                ws_available = false;
            } else if (action.equals("keep_alive")) {
                Log.v(TAG, "ws keep alive!!!");
                // Only the change from false to true reloads uploads and wakes the worker, so
                // repeated keep_alive broadcasts do nothing more.
                if (!ws_available) {
                    ws_available = true;
                    loadVoiceFileWaitingForUpload();
                    addDownloadTask(null);
                }
            }
        }
    }

    private class VoiceMsgThread extends Thread {

        @Override
        public void run() {
            super.run();
            // Loops forever: wait while the websocket is down, wait while both queues are empty,
            // then start every queued download and then every queued upload.
            while (true) {
                // 网络不可用
                if (!ws_available) {
                    Log.v(TAG, "ws disconnected");
                    Log.v(TAG, "<<<<wait>>>>");
                    try {
                        synchronized (voiceMsgThread) {
                            // ws_available is checked again inside the monitor because the add
                            // methods notify only once it is true.
                            if (!ws_available) {
                                voiceMsgThread.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                int d_length;
                int u_length;
                // 如果没有任何任务，等待
                lockD.readLock().lock();
                d_length = download_task_list.size();
                u_length = upload_task_list.size();
                lockD.readLock().unlock();
                if (d_length == 0 && u_length == 0) {
                    Log.v(TAG, "<<<<there is nothing to do>>>>");
                    Log.v(TAG, "<<<<wait>>>>");
                    try {
                        // Checked again under the monitor the notifies take, so a task added since
                        // the count above is not slept through.
                        synchronized (voiceMsgThread) {
                            if (download_task_list.isEmpty() && upload_task_list.isEmpty()) {
                                voiceMsgThread.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.v(TAG, "<<<<thread start>>>>");
                // Each download is started and moved into downloading_task_list while lockD is
                // held, so addDownloadTask never finds the bean in neither list.
                lockD.writeLock().lock();
                while (download_task_list.size() > 0) {
                    DownloadVoiceBean _download_task = download_task_list.remove(0);
                    downloadVoiceFile(_download_task);
                    downloading_task_list.add(_download_task);
                }
                lockD.writeLock().unlock();
                // Uploads follow the same pattern under lockU, so ifVoiceFileIsUploading sees each
                // bean in one list or the other.
                lockU.writeLock().lock();
                while (upload_task_list.size() > 0) {
                    UploadVoiceBean _upload_task = upload_task_list.remove(0);
                    uploadVoiceFile(_upload_task);
                    uploading_task_list.add(_upload_task);
                }
                lockU.writeLock().unlock();
            }
        }
    }
}
