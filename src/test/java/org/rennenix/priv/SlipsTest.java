/*
 * Sets up one piece of app state per test, such as preferences, provider rows, a notification, a
 * bound service or a screen, and asserts on what the user would see or on the rows left behind.
 * StubServers start once with manager 13811112222, whose invite code the phone-login test uses,
 * and a @Before step drops the PrivSPUtils and SecureWebService singletons before every test.
 * Helpers insert call rows one second apart, delete a contact through its details screen, and
 * follow Welcome to MainActivity. DeviceContacts is registered under the contacts authority in the
 * deletion tests, so the details screen finds an entry in the device's address book.
 */
package org.rennenix.priv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennenix.priv.api.IPrivPho;
import org.rennenix.priv.api.SipManager;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.api.SipProfileState;
import org.rennenix.priv.api.SipVoiceMessage;
import org.rennenix.priv.cloud.AfterWelcomeActivity;
import org.rennenix.priv.cloud.SubmitRegisterCodeActivity;
import org.rennenix.priv.contacts.ContactsDetailsActivity;
import org.rennenix.priv.contacts.ContactsListFragment;
import org.rennenix.priv.contacts.ContactsStatusService;
import org.rennenix.priv.contacts.SipContacts;
import org.rennenix.priv.contacts.SipContactsLoader;
import org.rennenix.priv.service.BGWatchdogService;
import org.rennenix.priv.service.SipNotifications;
import org.rennenix.priv.ui.MainActivity;
import org.rennenix.priv.ui.PhoneRegisterActivity;
import org.rennenix.priv.ui.UploadVoiceMsgActivity;
import org.rennenix.priv.ui.Welcome;
import org.rennenix.priv.ui.calllog.CallLogLoader;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.T9Utils;
import org.rennenix.priv.utils.account.AccountUtil;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.stub.server.CompanyServer;
import org.rennenix.stub.server.StubServers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** Slips in the code, each through the job it broke. */
@RunWith(RobolectricTestRunner.class)
// with Conscrypt installed the JDK's TLS client fails to start, and the center is reached over https
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SlipsTest {

    /**
     * The host part of every sip: number in the call rows.
     */
    private static final String IP = StubServers.SIP_SERVER_IP;
    /**
     * The signed-in phone; every call row carries it as phone_number.
     */
    private static final String PHONE = "13812345678";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so the clock restarts at the current time, and
     * insertCall advances it.
     */
    private long callDate = System.currentTimeMillis();

    @BeforeClass
    public static void startServers() throws Exception {
        // The manager account issues the invite code used in
        // phoneLoginGoesOnOnceThePhoneStatePermissionIsGranted.
        StubServers.start().company().addUser("13811112222", CompanyServer.ROLE_MANAGER);
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    /** The app keeps its preferences and keys in singletons that outlive one test's application. */
    @Before
    public void forgetEarlierSignIns() throws Exception {
        // The field is private and static, so setAccessible and a null target are needed to clear
        // it.
        Field prefs = PrivSPUtils.class.getDeclaredField("privPhoneSp");
        prefs.setAccessible(true);
        prefs.set(null, null);
        // Drops the SecureWebService singleton as well, so no key from an earlier test is reused.
        SecureWebService.killInstance();
    }

    @Test
    public void storedLoginHandsTheCaListToTheMainScreen() {
        PrivSPUtils prefs = PrivSPUtils.getInstance(app);
        prefs.setSipServerIp(IP);
        // The paths are only stored; no file is created at them, since the test checks only that
        // they pass through.
        prefs.setCaListFile("/data/ca.crt");
        prefs.setCertFile("/data/client.crt");
        prefs.setPrivkeyFile("/data/client.key");
        for (String version : new String[] { "v_0_0_7", "v_2_0_1", "v_0_2_4" }) {
            prefs.setString(version, version);
        }
        // Welcome must start MainActivity and pass the stored paths through the caPath and crtPath
        // extras.
        Intent main = mainScreenFromWelcome();
        assertEquals("/data/ca.crt", main.getStringExtra("caPath"));
        assertEquals("/data/client.crt", main.getStringExtra("crtPath"));
    }

    @Test
    public void loginOfTheOldVersionIsMigratedAndFound() {
        // A real account is created first, so the migrated account_id names an existing profile.
        SipProfile account = AccountUtil.createAccount(app, false, PHONE, "s3cret", IP);
        // The values go into the older account_login preferences; commit() writes them before
        // Welcome reads them.
        app.getSharedPreferences("account_login", Context.MODE_PRIVATE).edit()
                .putString("sip_server_ip", IP).putLong("account_id", account.id).putString("phone", PHONE)
                .putString("ca_list_file", "/data/ca.crt").putString("cert_file", "/data/client.crt")
                .putString("privkey_file", "/data/client.key").putString("login_newPassword", "s3cret")
                .putString("v_0_0_7", "v_0_0_7").putString("v_2_0_1", "v_2_0_1").putString("v_0_2_4", "v_0_2_4")
                .commit();
        Intent main = mainScreenFromWelcome();
        assertEquals("/data/client.key", main.getStringExtra("keyPath"));
        // After Welcome the values must be readable through PrivSPUtils, which shows they were
        // carried over.
        assertEquals(account.id, PrivSPUtils.getInstance(app).getAccountId(-1));
        assertEquals("s3cret", PrivSPUtils.getInstance(app).getLoginNewpassword());
    }

    @Test
    public void registrationNotificationShowsEachAccountInItsOwnRow() {
        ArrayList<SipProfileState> accounts = new ArrayList<>();
        // One account with status 200 and one with 503, each of which must get its own row in the
        // notification.
        accounts.add(new SipProfileState(1, PHONE, true, 200, "OK"));
        accounts.add(new SipProfileState(2, "13700000000", true, 503, "Service Unavailable"));
        new SipNotifications(app).notifyRegisteredAccounts(accounts, false);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(SipNotifications.REGISTER_NOTIF_ID);
        // The RemoteViews are applied to a real view tree so that the texts of each row can be
        // read.
        View content = shown.contentView.apply(app, new FrameLayout(app));
        assertEquals("密讯电话(在线)", text(content, R.id.account_title1));
        assertEquals("密讯电话(下线)", text(content, R.id.account_title2));
        assertEquals("密讯电话服务已断开，请检查你的网络设置", text(content, R.id.account_text2));
    }

    @Test
    public void watchdogRebindsTheContactsServiceAfterItDies() {
        AtomicInteger restarts = new AtomicInteger();
        // A binder whose tick count never changes and which counts each restart request.
        IPrivPho.Stub contacts = new IPrivPho.Stub() {
            @Override
            public int getTickCount() {
                return 7;
            }

            @Override
            public void askThreadedRestart() {
                restarts.incrementAndGet();
            }
        };
        ComponentName name = new ComponentName(app, ContactsStatusService.class);
        Intent declared = new Intent("org.rennenix.priv.contacts.ContactsStatusService").setPackage(app.getPackageName());
        // Binding with the service's declared action is answered with the stub binder under the
        // ComponentName of ContactsStatusService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(declared, name, contacts);
        // as on a device: unbinding does not report a disconnect
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Starting the watchdog is what binds it to the contacts service.
        Robolectric.buildService(BGWatchdogService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // Disconnects the first bound connection, as when the contacts service dies, so the
        // watchdog has to bind again.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(name);
        shadowOf(Looper.getMainLooper()).idle();
        // a stuck tick count over two checks makes the watchdog restart the service
        for (int i = 0; i < 3; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly 1 after three ticks: the restart happens once and is not repeated on every later
        // tick.
        assertEquals(1, restarts.get());
    }

    @Test
    public void callLogSearchFindsOnlyTheMatchingCallsOfTheSignedInPhone() {
        // The search only finds calls whose phone_number is the signed-in phone.
        PrivSPUtils.getInstance(app).setPhone(PHONE);
        insertCall("王力", "13900001111");
        insertCall("张三", "13900002222");
        insertCall("王力", "13900003333");
        // None of the three numbers contains "926", so both hits must come through the name; 张三 is
        // not matched.
        Cursor found = new CallLogLoader(app, "926").loadInBackground();
        assertEquals(2, found.getCount());
        found.moveToFirst(); // the newest first
        // The newest call is the second 王力 call, the one to 13900003333.
        assertEquals("<sip:13900003333@" + IP + ">", found.getString(found.getColumnIndex("number")));
    }

    @Test
    public void tappingALetterShowsItsFirstContactAtTheTop() {
        // Two contacts for each letter A to Z, 52 in all, named like "Aname0" and "Aname1".
        for (char c = 'A'; c <= 'Z'; c++) {
            for (int i = 0; i < 2; i++) {
                ContentValues cv = new ContentValues();
                cv.put(SipContacts.NAME, c + "name" + i);
                cv.put(SipContacts.NAME_PINYIN, (c + "name" + i).toLowerCase());
                // The number holds the letter's char code, for example 'A' gives "1390000650" for
                // i = 0.
                cv.put(SipContacts.NUMBER, "1390000" + (int) c + i);
                cv.put(SipContacts.CONTACT_ID, -1);
                app.getContentResolver().insert(SipContacts.CONTENT_URI, cv);
            }
        }
        // A plain SherlockFragmentActivity hosts the fragment, so the list is tested apart from
        // the main screen.
        SherlockFragmentActivity host = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
        ContactsListFragment contacts = new ContactsListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, contacts).commit();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = contacts.getListView();
        Wait.until("the contacts", () -> list.getCount() == 52);

        contacts.onLetterSelected("M");
        shadowOf(Looper.getMainLooper()).idle();
        // M is the 13th letter, so 12 letters with 2 contacts each come before it: position 24.
        assertEquals(24, list.getFirstVisiblePosition());
        assertEquals("Mname0", ((SipContactsLoader.Result) list.getItemAtPosition(list.getFirstVisiblePosition())).name);
    }

    @Test
    public void deletingAContactWithCallsDeletesThatContactOnly() {
        // Registers DeviceContacts under the contacts authority for this test.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        long wang = insertContact("王力", "13900001111");
        long zhang = insertContact("张三", "13900002222");
        ContentValues call = new ContentValues();
        // The call is to the number being deleted but carries zhang's row id as account_id, so the
        // deletion has to find it by number.
        call.put("number", "<sip:13900001111@" + SipManager.VPN_IP + ">");
        call.put("date", System.currentTimeMillis());
        call.put("type", 3);
        call.put("phone_number", PHONE);
        call.put("account_id", zhang);
        app.getContentResolver().insert(SipManager.CALLLOG_URI, call);

        // 王力's row is deleted through the details screen, with its number as the mixun number.
        deleteFromDetails(wang, "13900001111");

        Cursor left = app.getContentResolver().query(SipContacts.CONTENT_URI, new String[] { SipContacts.NAME }, null, null, null);
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals("张三", left.getString(0));
        // The call to 13900001111 has gone along with its contact.
        assertEquals(0, app.getContentResolver().query(SipManager.CALLLOG_URI, null, null, null, null).getCount());
    }

    @Test
    public void deletingAContactKeepsTheCallsOfALongerNumberHoldingItsDigits() {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        ContentValues cv = new ContentValues();
        cv.put(SipContacts.NAME, "客服");
        cv.put(SipContacts.NAME_PINYIN, T9Utils.getPinYin("客服"));
        cv.put(SipContacts.NUMBER, "10086");
        cv.put(SipContacts.CONTACT_ID, -1);
        long service = ContentUris.parseId(app.getContentResolver().insert(SipContacts.CONTENT_URI, cv));
        insertCall("客服", "10086");
        // A second call to a longer number that contains the digits 10086.
        insertCall("", "13910086000");

        // The mixun number is empty, so any matching must be on the contact's own number.
        deleteFromDetails(service, "");

        Cursor left = app.getContentResolver().query(SipManager.CALLLOG_URI, new String[] { "number" }, null, null, null);
        assertEquals(1, left.getCount());
        left.moveToFirst();
        // Only the longer number's call survives; the one to exactly 10086 is gone.
        assertEquals("<sip:13910086000@" + IP + ">", left.getString(0));
    }

    @Test
    public void uploadQueueShowsAMonthOldMessageWithoutTheYear() {
        // Thirty days in milliseconds, computed in long so the product cannot overflow int.
        long monthAgo = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
        app.getContentResolver().insert(SipVoiceMessage.VOICE_MESSAGE_URI, new SipVoiceMessage("13900001111",
                String.valueOf(monthAgo), "5000", "/data/voice.spx", false, false, false, SipVoiceMessage.ACTION_SEND,
                "key", "nonce", null).getContentValues());
        Activity queue = Robolectric.buildActivity(UploadVoiceMsgActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) queue.findViewById(android.R.id.list);
        // The adapter's first view stands for the only queued message.
        View item = list.getAdapter().getView(0, null, list);
        // The expected time has month and day but no year, in the device's default time zone.
        assertEquals(new SimpleDateFormat("MM/dd HH:mm:ss").format(new Date(monthAgo)),
                text(item, R.id.tv_item_upload_voice_send_time));
    }

    @Test
    public void uploadQueueOnAWifiOnlyDeviceShowsTheOfflineBannerWhenTheNetworkChanges() {
        Activity queue = Robolectric.buildActivity(UploadVoiceMsgActivity.class).setup().get();
        // Removing the mobile network's info leaves a device with Wi-Fi only.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // The banner must react to the connectivity broadcast, not only to the state at creation
        // time.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, queue.findViewById(R.id.tv_network_state).getVisibility());
    }

    @Test
    public void phoneLoginGoesOnOnceThePhoneStatePermissionIsGranted() {
        String phone = "13900000009";
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE);
        Activity submit = Robolectric.buildActivity(SubmitRegisterCodeActivity.class).setup().get();
        ((EditText) submit.findViewById(R.id.et_register_code))
                .setText(StubServers.get().company().issueInviteCode("13811112222"));
        submit.findViewById(R.id.btn_submit).performClick();
        Intent next = next(submit);
        assertEquals(PhoneRegisterActivity.class.getName(), next.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(PhoneRegisterActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.et_phone_number)).setText(phone);
        TextView codeButton = (TextView) login.findViewById(R.id.tv_iden_code_btn);
        codeButton.performClick();
        // The button's text becomes digits only once the SMS countdown runs, which shows the code
        // was requested.
        Wait.until("the count-down of the SMS code", () -> codeButton.getText().toString().matches("\\d+"));
        ((EditText) login.findViewById(R.id.et_identity_code)).setText(StubServers.get().sms().lastCode(phone));
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(AfterWelcomeActivity.class.getName(), next(login).getComponent().getClassName());
        // The phone typed on the screen is what gets stored as the signed-in phone.
        assertEquals(phone, PrivSPUtils.getInstance(app).getPhone());
    }

    private Intent mainScreenFromWelcome() {
        Activity welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        // Welcome starts its next screen during setup, so the started Intent is already queued.
        Intent main = shadowOf(welcome).getNextStartedActivity();
        // A null Intent turns into a failed assertion rather than a NullPointerException.
        assertEquals(MainActivity.class.getName(), main == null ? null : main.getComponent().getClassName());
        return main;
    }

    /** Each call a second after the one before. */
    private void insertCall(String name, String number) {
        ContentValues cv = new ContentValues();
        cv.put("number", "<sip:" + number + "@" + IP + ">");
        // Adds before storing, so the first call is one second after the test instance was created
        // and each later call one second after the one before.
        cv.put("date", callDate += 1000);
        cv.put("type", 2);
        cv.put("name", name);
        cv.put("pinyin", T9Utils.getPinYin(name));
        cv.put("phone_number", PHONE);
        cv.put("account_id", 1L);
        app.getContentResolver().insert(SipManager.CALLLOG_URI, cv);
    }

    private void deleteFromDetails(long contactId, String mixunNumber) {
        Intent open = new Intent(app, ContactsDetailsActivity.class);
        // The screen reads EXTRA_ACCOUNT_ID as an int, so the row id is cast.
        open.putExtra("EXTRA_ACCOUNT_ID", (int) contactId);
        open.putExtra("EXTRA_MIXUN_NUMBER", mixunNumber);
        Activity details = Robolectric.buildActivity(ContactsDetailsActivity.class, open).setup().get();
        details.findViewById(R.id.delete_contact_detail).performClick();
        // Confirms the delete dialog the tap opened; its button is looked up on the latest dialog
        // shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // Runs the work posted by the confirmation before the test inspects the rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long insertContact(String name, String number) {
        ContentValues cv = new ContentValues();
        cv.put(SipContacts.NAME, name);
        cv.put(SipContacts.NAME_PINYIN, T9Utils.getPinYin(name));
        cv.put(SipContacts.NUMBER, number);
        cv.put(SipContacts.MIXUN_NUMBER, number);
        // 5 is the _id that DeviceContacts reports for its one entry.
        cv.put(SipContacts.CONTACT_ID, 5);
        return ContentUris.parseId(app.getContentResolver().insert(SipContacts.CONTENT_URI, cv));
    }

    /** The phone's address book, holding 王力 at 13900001111. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            // Phone lookups match on the last path segment; any other query matches on the first
            // selection argument, so it needs selection arguments.
            if (uri.getPath().startsWith("/phone_lookup/") ? uri.getLastPathSegment().equals("13900001111")
                    : "王力".equals(args[0])) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    // _id and type are both 5; columns without a value here are null.
                    row[i] = column.equals("_id") || column.equals("type") ? (Object) 5
                            : column.equals("display_name") ? "王力" : column.equals("number") ? "13900001111"
                            : column.equals("lookup") ? "wang" : null;
                }
                // At most one row is added; a query that does not match returns an empty cursor
                // with the requested columns.
                c.addRow(row);
            }
            return c;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Every delete reports one row removed, without changing anything.
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static String text(View root, int id) {
        // Throws if the id is missing or is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity activity) {
        Wait.until("the next screen after " + activity.getClass().getSimpleName(),
                () -> shadowOf(activity).peekNextStartedActivity() != null);
        // Takes the Intent it waited for off the queue, without checking its class.
        return shadowOf(activity).getNextStartedActivity();
    }
}
