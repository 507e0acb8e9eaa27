/*
 * Stores the app's settings in one SharedPreferences file, reached through a singleton built on
 * the first getInstance call. Each typed getter reads one fixed key and falls back to a default.
 * Each setter opens its own editor, writes one key and commits it synchronously. The CA list,
 * certificate, private key, account id and login password keys end with the stored SIP server
 * address, so these values follow whatever setSipServerIp last wrote. Every accessor checks sp
 * first, so if the file could not be opened, getters return their defaults and setters do nothing.
 */
package org.rennenix.priv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PrivSPUtils {
    /**
     * Log tag used by getInstance when construction fails and by getSipServerIp when no address is
     * stored.
     */
    private static final String TAG = PrivSPUtils.class.getSimpleName();
    private static final String ORG_RENNENIX_PRIV_PREFERENCES = "org.rennenix.priv_preferences";
    private static final String CA_LIST_FILE = "ca_list_file_";
    private static final String CERT_FILE = "cert_file_";
    private static final String PRIVKEY_FILE = "privkey_file_";
    /**
     * Used as a complete key with no server suffix, trailing underscore included, so a single
     * profile UUID is shared by all servers.
     */
    private static final String PROFILE_UUID = "profileUUID_";
    private static final String GET_SIP_MODE = "get_sip_mode";
    /**
     * Prefix for a long value that is kept separately for each SIP server address.
     */
    private static final String ACCOUNT_ID = "account_id_";
    /**
     * Unlike the prefixes around it, this key is used without a server suffix, so one IMSI is
     * stored for all servers.
     */
    private static final String ACCOUNT_IMSI = "account_imsi";
    /**
     * Prefix completed with the server address, like the certificate keys, so each server has its
     * own stored password.
     */
    private static final String LOGIN_NEWPASSWORD = "login_newPassword_";
    private static final String PRI_KEY_PAIR = "pri_key_pair";
    private static final String PHONE = "phone";
    private static final String REGISTER_TYPE = "register_type";
    private static final String SIP_SERVER_IP = "sip_server_ip";

    /**
     * All keys from here down are used as they stand, with no server suffix.
     */
    private static final String IS_FIRST_START = "isFirstStart";
    private static final String IS_FIRST_INTO_PRIV = "isFirstIntoPriv";
    private static final String IS_ALREADY_BUND = "isAlreadyBund";
    private static final String IS_INCALL_USE = "isIncallUse";
    private static final String SAVED_SPEAKER_PHONE = "savedSpeakerPhone";
    private static final String SAVED_MODE = "savedMode";
    private static final String SAVED_WIFI_POLICY = "savedWifiPolicy";
    private static final String SAVED_VOLUME = "savedVolume";
    private static final String IS_SAVED_AUDIO_STATE = "isSavedAudioState";
    private static final String SAVED_ROUTE = "savedRoute";
    private static final String COUNT = "count";
    private static final String NEW_SYS_MSG_COUNT = "newSysMsgCount";
    private static final String HAS_NEW_VERSION = "hasNewVersion";
    private static final String HAS_NEW_SYS_MSG = "hasNewSysMsg";
    private static final String IS_SECPHONE_USE = "isSecphoneUse";
    private static final String RING_TONE = "ringtone";
    private static final String MIXUN_LOGIN_TIMER = "mixun_login_timer";
    private static final String PHONE_LOGIN_TIMER = "phone_login_timer";
    private static final String VIBRATE = "vibrate";
    private static final String USE_ONLINE_NOTIFICATION = "use_online_notification";
    private static final String PRIV_ALEADY_USED = "priv_aleady_used";
    private static final String UPDATE_CONTACTS_TIME = "update_contacts_time";
    private static final String SUPPORT_INNER_TEST = "SupportInnerTest";
    private static final String SUPPORT_DEBUG_UI = "SupportDebugUI";
    private static final String HAS_UPDATE = "hasUpdate";
    private static final String OPEN_VOICE_MSG_BTN = "openVoiceMsgBtn";
    /**
     * These keys are public, so callers can also reach the same entries through the generic
     * getBoolean/setBoolean accessors. Values written either way are shared.
     */
    public static final String ANSWER_CALL = "answer_call";
    public static final String AUTO_INTO_VOICE_RECORD = "auto_into_voice_record";
    public static final String IS_PLAYING_LEAVE_MSG_TONE = "is_playing_leave_msg_tone";
    private static final String NET_QUALITY_VALUE = "net_quality_value";
    public static final String IS_SERVER_MANAGER = "is_server_manager";
    public static final String SECRET_SERVER_PUBLIC_KEY = "secret_server_public_key";
    public static final String INVIDE_FRIENDS_CODE = "invide_friends_code";
    private static final String SERVER_NAME = "server_name";
    private static final String SERVER_NEED_UPDATE = "server_need_update";
    private static final String SERVER_NOW_VERSION = "server_now_version";
    private static final String SERVER_NEW_VERSION = "server_new_version";
    private static final String SERVER_UPDATE_SPEED = "server_update_speed";
    public static final String VOICE_SPEAKER_ON = "voice_speaker_on";

    /**
     * Stays null until a getInstance call constructs it without an exception. Later calls return
     * this same object and ignore their context argument.
     */
    private static PrivSPUtils privPhoneSp;
    /**
     * Application context of the first successful getInstance call. It lives as long as the
     * singleton.
     */
    private Context mContext;
    /**
     * Resolves to "org.rennenix.priv.utils_ps". Renaming the package moves the file, and settings
     * saved under the old name are no longer read.
     */
    private static final String SP_FILE_NAME = PrivSPUtils.class.getPackage().getName() + "_ps";
    /**
     * Stays null if getSharedPreferences threw in the constructor. Every accessor below checks it
     * before use.
     */
    private SharedPreferences sp;
    /**
     * Public flag that getInstance sets right after it constructs the singleton.
     */
    public static boolean spisNull = false;

    /**
     * Private so that instances come only from getInstance. A null context throws from
     * getApplicationContext before sp is touched, and getInstance catches that.
     */
    private PrivSPUtils(Context context) {
        // The singleton keeps the application context of the first getInstance call while it lives.
        this.mContext = context.getApplicationContext();
        try {
            // MODE_MULTI_PROCESS asks the platform to reload the file when another process of the
            // app has changed it, so values written elsewhere can be seen here.
            sp = mContext.getSharedPreferences(SP_FILE_NAME, Context.MODE_MULTI_PROCESS);
        } catch (Exception e) {
            // The exception is printed and swallowed. The object is still built with sp null, so
            // from then on it quietly returns defaults and drops writes.
            e.printStackTrace();
        }

    }

    /**
     * Creates the singleton lazily. If the constructor throws, the exception is logged, null is
     * returned, and the next call tries again, because privPhoneSp is still null.
     */
    public static PrivSPUtils getInstance(Context context) {
        if (privPhoneSp == null) {
            try {
                if (privPhoneSp == null) {
                    privPhoneSp = new PrivSPUtils(context);
                    if (privPhoneSp == null) {
                        spisNull = true;
                    } else {
                        spisNull = false;
                    }
                }
            } catch (Exception e) {
                // Reached when construction throws, for example on a null context. Callers then
                // receive null from this method and must check for it.
                OldPrivLog.v(TAG, "context为空");
                e.printStackTrace();
            }
        }
        return privPhoneSp;
    }

    /**
     * 证书列表
     */
    public String getCaListFile() {
        String caListFile = null;
        if (sp != null) {
            caListFile = sp.getString(CA_LIST_FILE + getSipServerIp(), null);
        }
        return caListFile;
    }

    public void setCaListFile(String caListFile) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            // The server address is read again at write time. Calling setSipServerIp between a
            // write and a read makes them use different keys.
            edit.putString(CA_LIST_FILE + getSipServerIp(), caListFile);
            edit.commit();
        }
    }

    /**
     * 证书
     */
    public void setCertFile(String certFile) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(CERT_FILE + getSipServerIp(), certFile);
            edit.commit();
        }
    }

    public String getCertFile() {
        String cetFile = null;
        if (sp != null) {
            cetFile = sp.getString(CERT_FILE + getSipServerIp(), null);
        }
        return cetFile;
    }

    /**
     * 私钥
     */
    public String getPrivkeyFile() {
        String priverKeyFile = null;
        if (sp != null) {
            priverKeyFile = sp.getString(PRIVKEY_FILE + getSipServerIp(), null);
        }
        return priverKeyFile;
    }

    public void setPrivkeyFile(String privkeyFile) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(PRIVKEY_FILE + getSipServerIp(), privkeyFile);
            edit.commit();
        }
    }

    /**
     * 配置UUID
     */
    public String getProfileUuid() {
        String profileUuid = null;
        if (sp != null) {
            profileUuid = sp.getString(PROFILE_UUID, null);
        }
        return profileUuid;
    }

    public void setProfileUuid(String profileUuid) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(PROFILE_UUID, profileUuid);
            edit.commit();
        }
    }

    /**
     * 类型
     */
    public void setGetSipMode(String getSipMode) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(GET_SIP_MODE, getSipMode);
            edit.commit();
        }
    }

    /**
     * The argument is only the fallback. It is returned unchanged when sp is null or no mode has
     * been stored.
     */
    public String getGetSipMode(String type) {
        String sipMode = type;
        if (sp != null) {
            sipMode = sp.getString(GET_SIP_MODE, type);
        }
        return sipMode;
    }


    /*------------------------------------------------------------------------*/

    /**
     * 返回当前服务器对应的accountId
     */
    public long getAccountId(long type) {
        long accountId = type;
        if (sp != null) {
            accountId = sp.getLong(ACCOUNT_ID + getSipServerIp(), type);
        }
        return accountId;
    }

    public void setAccountId(long accountId) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong(ACCOUNT_ID + getSipServerIp(), accountId);
            edit.commit();
        }
    }

    /**
     * 记录的imsi
     */
    public String getAccountImsi() {
        String accountImsi = null;
        if (sp != null) {
            accountImsi = sp.getString(ACCOUNT_IMSI, null);
        }
        return accountImsi;
    }

    public void setAccountImsi(String accountImsi) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(ACCOUNT_IMSI, accountImsi);
            edit.commit();
        }
    }

    /**
     * Per-server string. It returns null when unset, so callers cannot tell an unset password from
     * a missing sp.
     */
    public String getLoginNewpassword() {
        String loginNewpassword = null;
        if (sp != null) {
            loginNewpassword = sp.getString(LOGIN_NEWPASSWORD + getSipServerIp(), null);
        }
        return loginNewpassword;
    }

    public void setLoginNewpassword(String loginNewpassword) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(LOGIN_NEWPASSWORD + getSipServerIp(), loginNewpassword);
            edit.commit();
        }
    }


    /***
     * 密钥对
     */
    public String getPriKeyPair() {
        String priKeyPair = null;
        if (sp != null) {
            priKeyPair = sp.getString(PRI_KEY_PAIR, null);
        }
        return priKeyPair;
    }

    public void setPriKeyPair(String priKeyPair) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(PRI_KEY_PAIR, priKeyPair);
            edit.commit();
        }
    }


    /***
     * 当前手机号
     */
    public String getPhone() {
        String phone = null;
        if (sp != null) {
            phone = sp.getString(PHONE, null);
        }
        return phone;
    }

    public void setPhone(String phone) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(PHONE, phone);
            edit.commit();
        }
    }

    /***
     * 注册用户类型
     */
    public String getRegisterType() {
        // Falls back to "" rather than null, so callers can compare the result without a null
        // check.
        String registerType = "";
        if (sp != null) {
            registerType = sp.getString(REGISTER_TYPE, "");
        }
        return registerType;
    }

    public void setRegisterType(String registerType) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(REGISTER_TYPE, registerType);
            edit.commit();
        }
    }

    /***
     * SIP服务器地址
     */
    public String getSipServerIp() {
        String sipServerIp = null;
        if (sp != null) {
            sipServerIp = sp.getString(SIP_SERVER_IP, null);
        }
        if (TextUtils.isEmpty(sipServerIp)) {
            try {
                // The exception is created only to carry the message. It is caught at once, so
                // callers never see it, and the effect is one error log line.
                throw new Exception("您要获取的sipServer == null");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage().toString());
            }
        }
        return sipServerIp;
    }

    /**
     * Changing this value switches which per-server entries the certificate, key, account id and
     * password accessors use. Entries saved under the old address stay in the file.
     */
    public void setSipServerIp(String sipServerIp) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(SIP_SERVER_IP, sipServerIp);
            edit.commit();
        }
    }

    /**
     * 是否内部测试类型
     */
    public boolean getSupportInnerTest() {
        // Returns false both when the flag was never written and when sp is null.
        boolean bool = false;
        if (sp != null) {
            bool = sp.getBoolean(SUPPORT_INNER_TEST, false);
        }
        return bool;
    }

    public void setSupportInnerTest(boolean bool) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(SUPPORT_INNER_TEST, bool);
            edit.commit();
        }
    }

    /**
     * 是否开启debug模式
     */
    public boolean getSupportDebugUI() {
        boolean bool = false;
        if (sp != null) {
            bool = sp.getBoolean(SUPPORT_DEBUG_UI, false);
        }
        return bool;
    }

    public void setSupportDebugUi(boolean bool) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(SUPPORT_DEBUG_UI, bool);
            edit.commit();
        }
    }

    /**
     * The default is false, so on a fresh install this reports false until something stores a
     * value.
     */
    public boolean getIsFirstStart() {
        boolean bool = false;
        if (sp != null) {
            bool = sp.getBoolean(IS_FIRST_START, false);
        }
        return bool;
    }

    public void setIsFirstStart(boolean bool) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(IS_FIRST_START, bool);
            edit.commit();
        }
    }

    public boolean getIsFirstIntoPriv() {
        boolean bool = false;
        if (sp != null) {
            bool = sp.getBoolean(IS_FIRST_INTO_PRIV, false);
        }
        return bool;

    }

    public void setIsFirstIntoPriv(boolean bool) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(IS_FIRST_INTO_PRIV, bool);
            edit.commit();
        }

    }

    public boolean getIsAlreadyBund() {
        boolean isAlreadyBund = false;
        if (sp != null) {
            isAlreadyBund = sp.getBoolean(IS_ALREADY_BUND, false);
        }
        return isAlreadyBund;

    }

    public void setIsAlreadyBund(boolean bool) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(IS_ALREADY_BUND, bool);
            edit.commit();
        }
    }

    /**
     * 记录扬声器、audioMode
     */

    public Boolean getSavedSpeakerPhone() {
        // Returns a boxed Boolean, but it is never null here: the fallback and the stored value
        // are both primitives.
        Boolean isSpeakerOn = false;

        if (sp != null) {
            isSpeakerOn = sp.getBoolean(SAVED_SPEAKER_PHONE, false);
        }
        return isSpeakerOn;
    }

    /**
     * The Boolean argument is unboxed by putBoolean, so passing null throws NullPointerException
     * when sp is present.
     */
    public void setSavedSpeakerPhone(Boolean savedSpeakerPhone) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(SAVED_SPEAKER_PHONE, savedSpeakerPhone);
            edit.commit();
        }
    }

    /**
     * The caller supplies the fallback used for an unset key or a missing sp.
     */
    public int getSavedMode(int type) {
        int savedMode = type;
        if (sp != null) {
            savedMode = sp.getInt(SAVED_MODE, type);
        }
        return savedMode;
    }

    public void setSavedMode(int savedMode) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(SAVED_MODE, savedMode);
            edit.commit();
        }
    }

    public int getSavedWifiPolicy() {
        // The fallback comes from Compatibility and is computed on every call, even when a stored
        // value exists.
        int wifiPolicy = Compatibility.getWifiSleepPolicyDefault();
        if (sp != null) {
            wifiPolicy = sp.getInt(SAVED_WIFI_POLICY, wifiPolicy);
        }
        return wifiPolicy;
    }

    public void setSavedWifiPolicy(int savedWifiPolicy) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(SAVED_WIFI_POLICY, savedWifiPolicy);
            edit.commit();
        }
    }

    public int getSavedVolume(int type) {
        int savedVolumeValue = type;
        if (sp != null) {
            savedVolumeValue = sp.getInt(SAVED_VOLUME, type);
        }
        return savedVolumeValue;
    }

    public void setSavedVolume(int savedVolume) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(SAVED_VOLUME, savedVolume);
            edit.commit();
        }
    }

    public Boolean getIsSavedAudioState() {
        // Boxed like getSavedSpeakerPhone and likewise never null.
        Boolean isSavedAudioState = false;
        if (sp != null) {
            isSavedAudioState = sp.getBoolean(IS_SAVED_AUDIO_STATE, false);
        }
        return isSavedAudioState;

    }

    public void setIsSavedAudioState(Boolean bool) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(IS_SAVED_AUDIO_STATE, bool);
            edit.commit();
        }
    }

    public int getSavedRoute() {
        // 2 is returned both when the key is unset and when sp is null.
        int savedRoute = 2;
        if (sp != null) {
            savedRoute = sp.getInt(SAVED_ROUTE, 2);
        }
        return savedRoute;

    }

    public void setSavedRoute(int savedRoute) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(SAVED_ROUTE, savedRoute);
            edit.commit();
        }
    }

    /**
     * The editor is committed before clear() is called on it.
     */
    public void setCount(int count) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(COUNT, count);
            edit.commit();
            edit.clear();
        }
    }

    public int getCount() {
        int count = 0;
        if (sp != null) {
            count = sp.getInt(COUNT, 0);
        }
        return count;

    }

    // 安码消息数量
    public void setNewSysMsgCount(int count) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(NEW_SYS_MSG_COUNT, count);
            edit.commit();
        }
    }

    public int getNewSysMsgCount() {
        // -1 as the fallback lets callers tell "never stored" from a stored count of 0.
        int newSysMsgCount = -1;
        if (sp != null) {
            newSysMsgCount = sp.getInt(NEW_SYS_MSG_COUNT, -1);
        }
        return newSysMsgCount;
    }

    public void setHasNewVersion(boolean bool) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(HAS_NEW_VERSION, bool);
            edit.commit();
        }
    }

    public boolean getHasNewVersion() {
        boolean hasNewVersion = false;
        if (sp != null) {
            hasNewVersion = sp.getBoolean(HAS_NEW_VERSION, false);
        }
        return hasNewVersion;
    }

    public void setHasNewSysMsg(boolean bool) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(HAS_NEW_SYS_MSG, bool);
            edit.commit();
        }
    }

    public boolean getHasNewSysMsg() {
        boolean hasNewSysMsg = false;
        if (sp != null) {
            hasNewSysMsg = sp.getBoolean(HAS_NEW_SYS_MSG, false);
        }
        return hasNewSysMsg;
    }

    /**
     * Writes one string entry. An empty or null value reads back as "" through the getter below.
     */
    public void setOrgRennenixPrivPreferences(String value) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            // ORG_RENNENIX_PRIV_PREFERENCES is used here as a key inside this file, not as a file
            // name.
            edit.putString(ORG_RENNENIX_PRIV_PREFERENCES, value);
            edit.commit();
        }

    }

    public String getOrgRennenixPrivPreferences() {
        String orgRennenixPrivPreferences = "";
        if (sp != null) {
            orgRennenixPrivPreferences = sp.getString(ORG_RENNENIX_PRIV_PREFERENCES, "");
        }
        return orgRennenixPrivPreferences;
    }

    public void setIsSecphoneUse(boolean bool) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(IS_SECPHONE_USE, bool);
            edit.commit();
        }
    }

    public boolean getIsSecphoneUse() {
        boolean isSecphoneUse = false;
        if (sp != null) {
            isSecphoneUse = sp.getBoolean(IS_SECPHONE_USE, false);
        }
        return isSecphoneUse;
    }

    /**
     * Writes IS_INCALL_USE. It is separate from setIsSecphoneUse, and the two flags do not affect
     * each other.
     */
    public void setInCallUse(boolean bool) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(IS_INCALL_USE, bool);
            edit.commit();
        }
    }

    public boolean getInCallUse() {
        boolean isSecphoneUse = false;
        if (sp != null) {
            isSecphoneUse = sp.getBoolean(IS_INCALL_USE, false);
        }
        return isSecphoneUse;
    }

    public void setRingTone(String ringTone) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(RING_TONE, ringTone);
            edit.commit();
        }

    }

    /**
     * Falls back to "" when no ringtone is stored.
     */
    public String getRingTone() {
        String ringTone = "";
        if (sp != null) {
            ringTone = sp.getString(RING_TONE, "");
        }
        return ringTone;
    }

    /**
     * Stored as a string, so callers parse it themselves. The getter returns "" when unset.
     */
    public void setMixunLoginTimer(String mixunLoginTimer) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(MIXUN_LOGIN_TIMER, mixunLoginTimer);
            edit.commit();
        }
    }

    public String getMixunLoginTimer() {
        String mixunLoginTimer = "";
        if (sp != null) {
            mixunLoginTimer = sp.getString(MIXUN_LOGIN_TIMER, "");
        }
        return mixunLoginTimer;
    }

    public void setPhoneLoginTimer(String phoneLoginTimer) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(PHONE_LOGIN_TIMER, phoneLoginTimer);
            edit.commit();
        }
    }

    public String getPhoneLoginTimer() {
        String phoneLoginTimer = "";
        if (sp != null) {
            phoneLoginTimer = sp.getString(PHONE_LOGIN_TIMER, "");
        }
        return phoneLoginTimer;
    }

    //震动设置
    public boolean getVibrate() {
        // The result depends on both fallbacks: true when sp is available and the key is unset,
        // but false when sp is null.
        boolean vibrate = false;
        if (sp != null) {
            vibrate = sp.getBoolean(VIBRATE, true);
        }
        return vibrate;

    }

    public void setVibrate(boolean bool) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(VIBRATE, bool);
            edit.commit();
        }
    }

    //在线通知设置
    public boolean getUseOnlineNotification() {
        boolean vibrate = false;
        if (sp != null) {
            vibrate = sp.getBoolean(USE_ONLINE_NOTIFICATION, false);
        }
        return vibrate;

    }

    public void setUseOnlineNotification(boolean bool) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(USE_ONLINE_NOTIFICATION, bool);
            edit.commit();
        }
    }

    // 取安码是否是第一次加载，true为已加载过，false为未加载过
    public boolean getPrivAleadyUsed() {
        // false means the key has never been written or sp is missing.
        boolean priviAleadyUsed = false;
        if (sp != null) {
            priviAleadyUsed = sp.getBoolean(PRIV_ALEADY_USED, false);
        }
        return priviAleadyUsed;
    }

    public void setPrivAleadyUsed(boolean value) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(PRIV_ALEADY_USED, value);
            edit.commit();
        }
    }

    /**
     * The argument is the fallback, so passing 0 makes "never updated" read back as 0.
     */
    public long getUpdateContactsTime(long value) {
        long time = value;
        if (sp != null) {
            time = sp.getLong(UPDATE_CONTACTS_TIME, time);
        }
        return time;
    }

    public void setUpdateContactsTime(long value) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong(UPDATE_CONTACTS_TIME, value);
            edit.commit();
        }
    }

    public boolean getHasUpdate() {
        boolean hasUpdate = false;
        if (sp != null) {
            hasUpdate = sp.getBoolean(HAS_UPDATE, false);
        }
        return hasUpdate;
    }

    public void setHasUpdate(boolean value) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(HAS_UPDATE, value);
            edit.commit();
        }
    }

    public void setOpenVoiceMsgBtn(boolean value) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(OPEN_VOICE_MSG_BTN, value);
            edit.commit();
        }
    }

    public boolean getOpenVoiceMsgBtn() {

        // Defaults to true both when unset and when sp is null, unlike most flags here.
        boolean msgBtn = true;
        if (sp != null) {
            msgBtn = sp.getBoolean(OPEN_VOICE_MSG_BTN, true);
        }
        return msgBtn;
    }

    /**
     * Reads the public ANSWER_CALL key with a caller-chosen fallback. getBoolean(ANSWER_CALL,
     * value) gives the same result.
     */
    public boolean getAnswerCall(boolean value) {
        boolean answer = value;
        if (sp != null) {
            answer = sp.getBoolean(ANSWER_CALL, answer);
        }
        return answer;
    }

    public void setAnswerCall(boolean value) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(ANSWER_CALL, value);
            edit.commit();
        }
    }

    public boolean getAutoIntoVoiceRecord() {
        return false;
    }

    public void setAutoIntoVoiceRecord(boolean value) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(AUTO_INTO_VOICE_RECORD, value);
            edit.commit();
        }
    }

    public boolean getIsPlayingLeaveMsgTone() {
        boolean is = false;
        if (sp != null) {
            is = sp.getBoolean(IS_PLAYING_LEAVE_MSG_TONE, false);
        }
        return is;
    }

    public void setIsPlayingLeaveMsgTone(boolean value) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(IS_PLAYING_LEAVE_MSG_TONE, value);
            edit.commit();
        }
    }

    public void setNetQualityValue(int value) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(NET_QUALITY_VALUE, value);
            edit.commit();
        }
    }

    /**
     * Returns defaultValue when the key is unset or sp is missing.
     */
    public int getNetQualityValue(int defaultValue) {
        int value = defaultValue;
        if (sp != null) {
            value = sp.getInt(NET_QUALITY_VALUE, defaultValue);
        }
        return value;
    }

    /**
     * The key "ifWifi" is written as a literal here and in the getter, so both must be changed
     * together.
     */
    public void setDownloadApkNetwork(boolean value) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean("ifWifi", value);
            edit.commit();
        }
    }

    public boolean getDownloadApkNetwork() {
        boolean is = false;
        if (sp != null) {
            is = sp.getBoolean("ifWifi", false);
        }
        return is;
    }

    public boolean getIsServerManager() {
        boolean is = false;
        if (sp != null) {
            is = sp.getBoolean(IS_SERVER_MANAGER, false);
        }
        return is;
    }

    public void setIsServerManager(boolean value) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(IS_SERVER_MANAGER, value);
            edit.commit();
        }
    }

    /**
     * Stored under a public key. The getter further down falls back to "" rather than null.
     */
    public void setSecretServerPublicKey(String value) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(SECRET_SERVER_PUBLIC_KEY, value);
            edit.commit();
        }
    }

    public void setInvideFriendsCode(String value) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(INVIDE_FRIENDS_CODE, value);
            edit.commit();
        }
    }

    /**
     * Returns null when unset, unlike getServerName, which returns "".
     */
    public String getInvideFriendsCode() {
        String value = null;
        if (sp != null) {
            value = sp.getString(INVIDE_FRIENDS_CODE, null);
        }
        return value;
    }

    public String getServerName() {
        String value = "";
        if (sp != null) {
            value = sp.getString(SERVER_NAME, "");
        }
        return value;
    }

    public void setServerName(String value) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(SERVER_NAME, value);
            edit.commit();
        }
    }

    public void setServerNeedUpdate(boolean value) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(SERVER_NEED_UPDATE, value);
            edit.commit();
        }
    }

    public boolean getServerNeedUpdate() {
        boolean value = false;
        if (sp != null) {
            value = sp.getBoolean(SERVER_NEED_UPDATE, false);
        }
        return value;
    }


    public void setServerNowVersion(String value) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(SERVER_NOW_VERSION, value);
            edit.commit();
        }
    }

    public String getServerNowVersion() {
        String value = null;
        if (sp != null) {
            value = sp.getString(SERVER_NOW_VERSION, null);
        }
        return value;
    }

    public void setServerNewVersion(String value) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(SERVER_NEW_VERSION, value);
            edit.commit();
        }
    }

    public String getServerNewVersion() {
        String value = null;
        if (sp != null) {
            value = sp.getString(SERVER_NEW_VERSION, null);
        }
        return value;
    }


    public void setServerUpdateSpeed(int value) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(SERVER_UPDATE_SPEED, value);
            edit.commit();
        }
    }

    public int getServerUpdateSpeed() {
        // -1 is the fallback for an unset key or a missing sp.
        int value = -1;
        if (sp != null) {
            value = sp.getInt(SERVER_UPDATE_SPEED, -1);
        }
        return value;
    }

    /**
     * Generic accessor over the same file. A key that holds a value of another type makes
     * SharedPreferences throw ClassCastException.
     */
    public boolean getBoolean(String key, boolean defalutValue) {
        boolean value = defalutValue;
        if (sp != null) {
            value = sp.getBoolean(key, defalutValue);
        }
        return value;
    }

    public void setBoolean(String key, boolean value) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(key, value);
            edit.commit();
        }
    }

    /**
     * Passing null as the value makes SharedPreferences remove the key instead of storing null.
     */
    public void setString(String key, String value) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(key, value);
            edit.commit();
        }
    }

    public String getSecretServerPublicKey() {
        String value = "";
        if (sp != null) {
            value = sp.getString(SECRET_SERVER_PUBLIC_KEY, "");
        }
        return value;
    }

    public String getString(String key, String defalutValue) {
        String value = defalutValue;
        if (sp != null) {
            value = sp.getString(key, defalutValue);
        }
        return value;
    }

    /**
     * Writes a long. Reading the same key later with getInt throws ClassCastException, so each key
     * must keep one type.
     */
    public void setLong(String key, long value) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong(key, value);
            edit.commit();
        }
    }

    public long getLong(String key, long defaultValue) {
        long value = defaultValue;
        if (sp != null) {
            value = sp.getLong(key, defaultValue);
        }
        return value;
    }

    public void setInt(String key, int value) {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(key, value);
            edit.commit();
        }
    }


    /**
     * Fallback is returned when the key is unset or sp is null.
     */
    public int getInt(String key, int defalutValue) {
        int value = defalutValue;
        if (sp != null) {
            value = sp.getInt(key, defalutValue);
        }
        return value;
    }

    /**
     * Removes every entry, the SIP server address included. Afterwards the per-server keys resolve
     * with a "null" suffix until setSipServerIp is called again.
     */
    public void clearAndCmtEdit() {
        if (sp != null) {
            sp.edit().clear().commit();
        }
    }

    /**
     * Same effect as clearAndCmtEdit: every key is removed in one synchronous commit.
     */
    public void clearParams() {
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            edit.clear();
            edit.commit();
        }
    }

    /**
     * Hands out a raw editor, or null if sp is unavailable. Nothing is saved until the caller
     * calls commit or apply on it.
     */
    public SharedPreferences.Editor getEdit() {
        if (sp != null) {
            return sp.edit();
        } else {
            return null;
        }
    }
}
