/*
 * Keeps SIP login account rows in a content provider: it builds profiles from a number, password
 * and server address, then inserts or updates them, marks them active to log in, and deletes them
 * along with saved preferences. Server switching links these steps. getAndSetSipServer sends an
 * encrypted request asynchronously and passes the returned server to replaceSipServerIp. Unless a
 * call is in progress, that method clears every account, creates a new one from the stored phone
 * and password, saves its id and server, and calls login. The class also writes missed calls
 * fetched from a server into the call log with notifications, keeps a stored key pair, and looks
 * up contacts by number.
 */
package org.rennenix.priv.utils.account;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.UUID;

import org.abstractj.kalium.encoders.Encoder;
import org.abstractj.kalium.keys.KeyPair;
import org.rennenix.priv.MainApplication;
import org.rennenix.priv.R;
import org.rennenix.priv.api.SipManager;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.contacts.SipContacts;
import org.rennenix.priv.contacts.SipContactsLoader;
import org.rennenix.priv.db.DBProvider;
import org.rennenix.priv.service.PhoneStatusManager;
import org.rennenix.priv.service.SipNotifications;
import org.rennenix.priv.utils.AccountListUtils;
import org.rennenix.priv.utils.CustomDistribution;
import org.rennenix.priv.utils.IpUtil;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.MixunCodec;
import org.rennenix.priv.utils.OldPrivLog;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.crypt.CryptorException;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.priv.utils.web.Client;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountUtil {
    
    protected static final String TAG = AccountUtil.class.getName();
    
    public static final String GET_SIP_MODE_AUTOMATIC="automatic";//自动通过服务器获取sip
    public static final String GET_SIP_MODE_ARTIFICIAL="artificial";//人为设置sip
    
    /**
     * 清除登录信息
     * @param ctx
     */
    public static void clearAccount(Context ctx) {
        // All ids are copied into an array and the cursor is closed before any delete starts. With
        // no account rows the array is empty and nothing is deleted.
        Cursor c = ctx.getContentResolver().query(SipProfile.ACCOUNT_ID_URI_BASE,
                new String[] {
            "id",
                }, null, null, null);

        final int[] all_ids = new int[c.getCount()];
        // 填充ids
        int i = 0;
        c.move(-1);
        while (c.moveToNext()) {
            int this_acc_id = c.getInt(0);
            all_ids[i++] = this_acc_id;
        }
        c.close();
        for (int accountId : all_ids) {
            ctx.getContentResolver().delete(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, accountId),
                    null, null);
        }
    }
    
    /**
     * Each row overwrites num, so the display_name of the last row the cursor returns wins. With
     * no rows the initial empty value is returned.
     */
    public static String getAccountNumber(Context ctx){
        String num="";
        Cursor c = ctx.getContentResolver().query(SipProfile.ACCOUNT_ID_URI_BASE,
                new String[] {
            "display_name"
                }, null, null, null);
        try {
            c.move(-1);
            while (c.moveToNext()) {
                num = c.getString(c.getColumnIndex("display_name"));
            }
        } finally {
            c.close();
        }
        return num;
    }

    /**
     * 创建登录账户
     * @param ctx
     * @param isRestartSipService 是否需要重启sip服务
     * @param number 登录秘信号
     * @param password 登录密码 明文
     * @param sipServerIp sip 服务器地址
     * @return SipProfile 登录凭据对象
     */
    public static SipProfile createAccount(Context ctx, boolean isRestartSipService, String number, String password,String sipServerIp) {
        // If the loaded profile still carries INVALID_ID, saveAccount inserts it as a new row and
        // writes the generated id back into this same object.
        SipProfile account = SipProfile.getProfileFromDbId(ctx, SipProfile.INVALID_ID, DBProvider.ACCOUNT_FULL_PROJECTION);
        saveAccount(ctx, account, isRestartSipService,number, password,sipServerIp);
        // Only the returned object is marked active. buildAccount stored the row with active
        // false, and login later sets active in the database.
        account.active = true;
        return account;
    }
    
    /**
     * 删除登录信息
     * @param ctx
     * @param accountId
     */
    public static void deleteAccount(Context ctx, long accountId) {
        ctx.getContentResolver().delete(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, accountId),
                null, null);
    }

    /**
     * buildAccount changes and returns the object it is given, so profile and account are the same
     * instance. Its id decides between insert and update.
     */
    public static void saveAccount(Context ctx, SipProfile account, boolean isRestartSipService, String number, String password, String sipServerIp) {
        SipProfile profile = buildAccount(account,number, password, sipServerIp);
        profile.wizard = "EXPERT";

        if (profile.id == SipProfile.INVALID_ID) {
            applyNewAccountDefault(profile);
            Uri result = ctx.getContentResolver().insert(SipProfile.ACCOUNT_URI, profile.getDbContentValues());
            // Storing the parsed row id back lets callers such as replaceSipServerIp save
            // account.id as the current account.
            profile.id = ContentUris.parseId(result);
        } else {
            ctx.getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, profile.id),
                    profile.getDbContentValues(),
                    null,
                    null);
        }
        
        // The restart broadcast is optional, so replaceSipServerIp can skip it and rely on login
        // instead.
        if(isRestartSipService){
            // Broadcast that account has been saved
            Intent intent = new Intent("org.rennenix.priv.service.ACTION_SIP_REQUEST_RESTART");
            ctx.sendBroadcast(intent);
        }
    }

    private static SipProfile buildAccount(final SipProfile account, String number, String password, String sipServerIp) {
        OldPrivLog.v(TAG, "begin of save ....");
        account.display_name = number;
        if(TextUtils.isEmpty(sipServerIp)){
            account.acc_id = "<sip:" + number + "@" + SipManager.SIP_SERVER_IP + ">";
        }else{
            account.acc_id = "<sip:" + number + "@" + sipServerIp + ">";
        }
        
        String regUri;
        if(TextUtils.isEmpty(sipServerIp)){
            regUri="sip:" + SipManager.SIP_SERVER_IP;
        }else{
            regUri = "sip:" + sipServerIp;
        }
        account.reg_uri = regUri;
        account.proxies = new String[] {
                regUri
        };
        account.realm = "*";
        account.username = number;
        OldPrivLog.v(TAG, "ip = "+ IpUtil.getLocalIpAddressV4());
        // 双重加密保护
        account.data = MixunCodec.toSHAString64(MixunCodec.toSHAString64(password, null) + account.username, null);
        OldPrivLog.v(TAG, "auth account.data = ***");
        account.scheme = "Digest";
        account.datatype = 0;
        // TLS transport is set here whether or not SRTP support applies below.
        account.transport = SipProfile.TRANSPORT_TLS;
        account.active = false;

        if (CustomDistribution.supportSRTP()) {
            account.transport = SipProfile.TRANSPORT_TLS;
            account.default_uri_scheme = "sip";
            if(TextUtils.isEmpty(sipServerIp)){
                account.proxies = new String[] {"sip:"+SipManager.SIP_SERVER_IP + ":5061"};
            }else{
                account.proxies = new String[] {"sip:"+sipServerIp + ":5061"};
            }
            
            account.use_srtp = 2;
        }
        
        return account;
    }

    /**
     * Called only for new profiles. An instance id is generated only when use_rfc5626 is on and
     * none is set, giving the form "<urn:uuid:" + random UUID + ">". An existing id is kept.
     */
    private static void applyNewAccountDefault(SipProfile account){
        // Add default code about RFC5626
        if (account.use_rfc5626 && TextUtils.isEmpty(account.rfc5626_instance_id)) {

            String auto_instance_id = UUID.randomUUID().toString();
            account.rfc5626_instance_id = "<urn:uuid:" + auto_instance_id + ">";
        }
        
    }

    
    /**
     * 登录
     * @param ctx
     */
    public static void login(Context ctx){
        // The account id saved in preferences selects the profile. The INVALID_ID default means no
        // account has been saved yet.
        long account_id = PrivSPUtils.getInstance(ctx).getAccountId(SipProfile.INVALID_ID);
        if(account_id !=SipProfile.INVALID_ID){
            SipProfile acc = SipProfile.getProfileFromDbId(ctx, account_id , DBProvider.ACCOUNT_FULL_PROJECTION);
            // An already active row is left alone. Otherwise a wait-dialog broadcast is sent
            // first, then only the active column is updated to true.
            if(acc.active){
                Log.v(TAG, "account_id="+account_id+" was login");
            }else{
                Log.v(TAG, "login account_id="+account_id);
                Intent it = new Intent("org.rennenix.priv.action.AC_SHOW_CONNECT_WAIT_DIALOG");
                it.putExtra("msg", ctx.getString(R.string.login_wait_msg2));
                ctx.sendBroadcast(it);

                Log.v(TAG, "login account_id="+account_id);
                ContentValues cv2 = new ContentValues();
                cv2.put("active", true);
                ctx.getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account_id), cv2, null,
                        null);
            }
        }else{
            Log.v(TAG, "login account faild account id is -1");
        }
    }

    /**
     * 获取未接来电通知
     * @param json
     */
    public static void showNotification(Context ctx,String json) {

        try {
            // The response is decoded through SecureWebService. "callinfo" must be an array of
            // pairs: callee first, then time in milliseconds.
            JSONObject jsonObject = SecureWebService.getInstance().getJsonResult(json);
            Log.v(TAG, "取回未接电话success "+jsonObject.toString());
            JSONArray callinfos = jsonObject.getJSONArray("callinfo");
            ArrayList<mCallLog> callLogs = new ArrayList<mCallLog>();
            for(int i=0;i<callinfos.length();i++){
                JSONArray jr  = callinfos.getJSONArray(i);
                String callee = jr.get(0).toString();
                String time = jr.get(1).toString();
                mCallLog m = new mCallLog();
                m.callee = callee;
                // The loop parses every entry before any insert. A non-numeric time throws here,
                // the catch below logs the raw json, and no call log rows are written.
                m.time = Long.parseLong(time);//多少毫秒
                callLogs.add(m);
            }
            if(jsonObject==null){
                OldPrivLog.v(TAG, "获取未接来电json为空");
            }else{
                if(callLogs.size()>0){
                    // All entries are attributed to the current account's id.
                    long acc_id = AccountListUtils.getCurrAccount(ctx).id;
                    SipNotifications sipNotifications = new SipNotifications(ctx);
                    // With several entries one notification shows only the count, and every entry
                    // is then inserted. With exactly one, the row is inserted first and its values
                    // are passed to the notification.
                    if (callLogs.size()>1) {
                        //多余1条
                        sipNotifications.showNotificationForMissedCall(callLogs.size());
                        for(int i=0;i<callLogs.size();i++){
                            mCallLog log = callLogs.get(i);//日志
                            ContentValues cv = new ContentValues();
                            cv.put(CallLog.Calls.DATE, log.time);
                            cv.put(CallLog.Calls.TYPE,CallLog.Calls.MISSED_TYPE);
                            cv.put(CallLog.Calls.NEW, true);
                            cv.put("account_id", acc_id);
                            // For example, callee 2002 becomes "<sip:2002@" + SipManager.VPN_IP +
                            // ">" in the number column. The user's own phone goes into
                            // phone_number.
                            String remoteContact = "<sip:"+log.callee+"@"+SipManager.VPN_IP+">";
                            cv.put(CallLog.Calls.NUMBER, remoteContact);//对方的
                            String phone_number= PrivSPUtils.getInstance(MainApplication.getInstance()).getPhone();
                            cv.put("phone_number", phone_number);//自己的
                            //insert
                            ctx.getContentResolver().insert(SipManager.CALLLOG_URI, cv);
                            OldPrivLog.v(TAG, "add callLog "+i+" : "+cv.toString());
                        }
                    } else if (callLogs.size() == 1) {
                        //只有1条
                        mCallLog log = callLogs.get(0);//日志
                        ContentValues cv = new ContentValues();
                        cv.put(CallLog.Calls.DATE, log.time);
                        cv.put(CallLog.Calls.TYPE,CallLog.Calls.MISSED_TYPE);
                        cv.put(CallLog.Calls.NEW, true);
                        cv.put("account_id", acc_id);
                        String remoteContact = "<sip:"+log.callee+"@"+SipManager.VPN_IP+">";
                        cv.put(CallLog.Calls.NUMBER, remoteContact);
                        String phone_number = PrivSPUtils.getInstance(MainApplication.getInstance()).getPhone();
						cv.put("phone_number", phone_number);
                        //insert
                        ctx.getContentResolver().insert(SipManager.CALLLOG_URI, cv);
                        // Display notification as well
                        sipNotifications.showNotificationForMissedCall(cv);
                        OldPrivLog.v(TAG, "add callLog 0 : "+cv.toString());
                    }
                    
                }else{
                    Log.v(TAG, "无未接来电 ");
                }
                
            }
        } catch (Exception e) {
            e.printStackTrace();
            OldPrivLog.v(TAG, "JSONException 到服务器取回未接电话失败 "+json);
        }
    }

    /**
     * Holds one parsed missed call: the remote number and its time in milliseconds.
     */
    static class mCallLog{
        String callee;
        long time;
    }

    /**
     * 清空登录信息 包含 1.帐号 2.登录信息
     */
    public static void clearAllLoginData(Context ctx) {
        // Database rows are removed first. Resetting the account id to INVALID_ID then makes login
        // report that no account exists. The other stored values are set to null.
        OldPrivLog.v(TAG, "clear all login data");
        //清除登录帐号
        clearAccount(ctx);
        OldPrivLog.v(TAG, "clear account databases data success");
        //清除 登录账号在shared中的信息
        PrivSPUtils.getInstance(ctx).setAccountId(SipProfile.INVALID_ID);
        PrivSPUtils.getInstance(ctx).setProfileUuid(null);
        PrivSPUtils.getInstance(ctx).setAccountImsi(null);
        PrivSPUtils.getInstance(ctx).setCaListFile(null);
        PrivSPUtils.getInstance(ctx).setCertFile(null);
        PrivSPUtils.getInstance(ctx).setPrivkeyFile(null);
        OldPrivLog.v(TAG, "clear account login shared_prefs file success");
    }

    /**
     * The first call generates a pair and stores its private key as hex. Later calls rebuild the
     * pair from that key, so the same pair comes back while the preference is kept.
     */
    public static KeyPair getKeyPair(){
        KeyPair kp;
        String pri_key = PrivSPUtils.getInstance(MainApplication.getInstance()).getPriKeyPair();
        if(TextUtils.isEmpty(pri_key)){
            //生成新的密钥对并存储；
            kp = new KeyPair();
            PrivSPUtils.getInstance(MainApplication.getInstance()).setPriKeyPair(Encoder.HEX.encode(kp.getPrivateKey().toBytes()));
        }else{
            // 用已存储的私钥恢复密钥对
            kp = new KeyPair(Encoder.HEX.decode(pri_key));
        }
        return kp;

    }


    /**
     * Only the first row matching the exact number is copied. With no match, a Result with its
     * default field values is returned.
     */
    public static SipContactsLoader.Result getInfoByPhoneNumber(String phoneNumber)
    {
        SipContactsLoader.Result result = new SipContactsLoader.Result();
        ContentResolver resolver = MainApplication.getInstance().getContentResolver();
        Cursor c = resolver.query(SipContacts.CONTENT_URI, SipContactsLoader.PROJECTION,
            "number = ? " , new String[] { phoneNumber }, null);
        // id, name, pinyin, number, contact_id, mixunnumber

        if (c.moveToFirst()) {
            result.id = c.getInt(0);
            result.name = c.getString(1);
            result.pinyin = c.getString(2);
            result.number = c.getString(3);
            result.contactId = c.getInt(4);
            result.mixunNumber = c.getString(5);
        }
        c.close();
        return result;
    }

    /**
     * 获取和设置登录sip
     * @return
     * 0 更改sip成功
     * 1 与正在使用的sip相同 不需更改
     * 2 正在拨打电话 不需要提醒
     * -1 需提醒
     */
    public static int replaceSipServerIp(String sipServer){
        // An empty current domain never counts as equal, so it always goes to the replacement
        // branch. Any exception along the way returns -1.
        try {
            SipProfile sipProfile = AccountListUtils.getCurrAccount(MainApplication.getInstance());
            String usedSip = sipProfile.getSipDomain();


            // 对比sipServer
            if(!TextUtils.isEmpty(usedSip) && usedSip.equals(sipServer)){//与正在使用的相同

                Log.v(TAG,"--------getSipServer----- 与正在使用的SIP相同无需替换");
                return 1;
            }else{//更换  未在打电话才能更换
                Log.v(TAG,"--------getSipServer----- sip地址不同准备替换");
                PhoneStatusManager ps = new PhoneStatusManager(MainApplication.getInstance());
                if (ps.isSecphoneUse()) {

                    Log.v(TAG,"--------getSipServer----- 正在打电话不能替换");
                    return 2;
                } else {
                    String phone = PrivSPUtils.getInstance(MainApplication.getInstance()).getPhone();
                    String login_newPassword = PrivSPUtils.getInstance(MainApplication.getInstance()).getLoginNewpassword();
                    Log.v(TAG,"--------getSipServer-----正在替换sip");
                    // Every account is removed before the new one is created, so only the new row
                    // remains. The false flag skips the restart broadcast, and login activates the
                    // account instead.
                    AccountUtil.clearAccount(MainApplication.getInstance()); //either way we want to remove all current active
                    final SipProfile account = AccountUtil.createAccount(MainApplication.getInstance(), false, phone, login_newPassword, sipServer);

                    // The saved server is also the one getAndSetSipServer later formats into its
                    // request URL.
                    PrivSPUtils.getInstance(MainApplication.getInstance()).setSipServerIp(sipServer);

                    // The id must be saved before login, because login reads it back from
                    // preferences.
                    PrivSPUtils.getInstance(MainApplication.getInstance()).setAccountId(account.id);
                    AccountUtil.login(MainApplication.getInstance());
                    Log.v(TAG,"--------getSipServer-----替换sip成功");
                    return 0;
                }
            }
        } catch (Exception e) {
            OldPrivLog.e(TAG,"========================替换sip_server_ip发生错误START================\n");
            e.printStackTrace();
            OldPrivLog.e(TAG,"========================替换sip_server_ip发生错误END==================\n");
            return -1;
        }
    }
    
    public static void getAndSetSipServer() {
        Log.v(TAG,"--------getSipServer----- 正要获取SIP---请等待");

        ContentValues httpParams=null;
        try {
            // A CryptorException ends the method silently, with no request sent.
            httpParams = SecureWebService.getInstance().getSipServer();
        } catch (CryptorException e) {
            e.printStackTrace();
            return;
        }

        String pubKey = (String) httpParams.get("boxPublic");

        String nonce = (String) httpParams.get("nonce");

        String serverKey = (String) httpParams.get("serverKey");

        String param = (String) httpParams.get("param");



        // The headers are added to the shared async client before posting, so this request carries
        // the key material that matches param.
        Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
        Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
        Client.getInstance().addHeaderToASyncClient("server.key", serverKey);

        String ip = PrivSPUtils.getInstance(MainApplication.getInstance()).getSipServerIp();

        // The request goes to the currently saved server address, formatted into
        // Client.URL_GET_SIP_SERVER.
        String url = String.format(Client.URL_GET_SIP_SERVER, ip );

        Client.getInstance().postUrlASync(url, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject json = SecureWebService.getInstance().getJsonResult(content);
                    if(json==null){
                        Log.v(TAG, "--------getSipServer-----获取sipServer为空 ");
                        return;
                    }
                    // "server" must be a string. Any other type throws a ClassCastException, which
                    // the generic catch handles. The int result of replaceSipServerIp is ignored.
                    String sipServer = (String) json.get("server");
                    Log.v(TAG, "--------getSipServer-----获取成功="+sipServer);
                    replaceSipServerIp(sipServer);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.v(TAG, "--------getSipServer-----json error--替换sip失败" );
                }catch (Exception e) {
                    e.printStackTrace();
                    Log.v(TAG, "--------getSipServer-----error--替换sip失败" );
                }
                // This runs after both success and caught errors, but not after the early return
                // for a null result.
                super.onSuccess(content);
            }

            @Override
            @Deprecated
            public void onFailure(Throwable error) {
                // A failure is only logged. No retry is made and stored state is unchanged.
                super.onFailure(error);
                Log.v(TAG,  "getsip onFailure "+error.getLocalizedMessage());
            }
        });

    }
    
    
}
