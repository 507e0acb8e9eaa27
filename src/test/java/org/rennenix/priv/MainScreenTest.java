/*
 * Robolectric tests of the main screen reached after sign-in, and of the screens it opens. Most
 * tests write the stored login straight into preferences with storeLogin. mainScreen then starts
 * Welcome, takes the MainActivity it hands over to and keeps its controller in screen for later
 * lifecycle calls. Tests press views and read list adapters, content providers and the records of
 * StubServers, waiting with Wait.until or idle. Started services do not run by themselves:
 * nextService takes their intents from the shadow application, and a test builds and starts one by
 * hand.
 */
package org.rennenix.priv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennenix.priv.api.ISipService;
import org.rennenix.priv.api.SipCallSession;
import org.rennenix.priv.api.SipManager;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.api.SipVoiceMessage;
import org.rennenix.priv.api.SystemMessage;
import org.rennenix.priv.cloud.AfterWelcomeActivity;
import org.rennenix.priv.contacts.ContactsDetailsActivity;
import org.rennenix.priv.contacts.ContactsListFragment;
import org.rennenix.priv.contacts.ContactsStatusService;
import org.rennenix.priv.contacts.LetterListView;
import org.rennenix.priv.contacts.ModifyMiXunNameActivity;
import org.rennenix.priv.contacts.SipContacts;
import org.rennenix.priv.service.SipService;
import org.rennenix.priv.service.SyncTimerService;
import org.rennenix.priv.service.WSKeepService;
import org.rennenix.priv.ui.AboutActivity;
import org.rennenix.priv.ui.FeedbackActivity;
import org.rennenix.priv.ui.LoginActivity;
import org.rennenix.priv.ui.MainActivity;
import org.rennenix.priv.ui.SelLoginOrRegisterActivity;
import org.rennenix.priv.ui.SystemMsgActivity;
import org.rennenix.priv.ui.Welcome;
import org.rennenix.priv.ui.calllog.CallLogDetailsActivity;
import org.rennenix.priv.ui.calllog.CallRecordFragment;
import org.rennenix.priv.utils.AccountListUtils;
import org.rennenix.priv.utils.CustomDistribution;
import org.rennenix.priv.utils.PreferencesProviderWrapper;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.T9Utils;
import org.rennenix.priv.utils.account.AccountUtil;
import org.rennenix.priv.utils.crypt.CenterSecureWebService;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.stub.server.CompanyServer;
import org.rennenix.stub.server.StubServers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen and its tabs (call records, contacts, dialpad, settings), started as the program starts it
 * (Conscrypt off: the https stand-ins are JSSE).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainScreenTest {

    /**
     * The number every test is signed in as; PEER is the other party in the call log, the voice
     * message and the dialed call.
     */
    private static final String ME = "13800000041";
    private static final String PEER = "13900000042";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Starts at the test instance's creation. insertCall adds 1000 before each row, so rows are
     * one second apart and a later insert is the newer call.
     */
    private long callDate = System.currentTimeMillis();
    /**
     * Set by mainScreen and used by pause; null until mainScreen has run.
     */
    private ActivityController<MainActivity> screen;
    /**
     * Set by sipService, destroyed by endCalls.
     */
    private ServiceController<SipService> sipService;

    @BeforeClass
    public static void startServers() throws Exception {
        // The servers live for the whole class, so users, feedbacks, system messages and updates
        // added by one test stay for the later ones.
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    @Before
    public void freshProcess() {
        // state a new process starts without (PrivSPUtils keeps the store of the first test's application)
        PrivSPUtils.getInstance(app).getEdit().clear().commit();
        // Both secure web service singletons are dropped, so none kept from an earlier test is
        // used.
        SecureWebService.killInstance();
        CenterSecureWebService.killInstance();
        // A static of the call-record tab, set back to -1 so the tab does not start in the state
        // an earlier test left.
        CallRecordFragment.currentFragmentType = -1;
    }

    @After
    public void leaveNoPrefs() {
        // Clears again, so no stored login is left behind after the test.
        PrivSPUtils.getInstance(app).getEdit().clear().commit();
    }

    @Test
    public void signedInStartLandsOnTheMainScreenWithItsTabsAndHandsTheKeysToTheSipSettings() {
        // paths holds the ca, certificate and key paths in that order, matched below against the
        // SIP preferences.
        String[] paths = storeLogin();
        MainActivity main = mainScreen();

        ViewPager pager = (ViewPager) main.findViewById(R.id.priv_main_pager);
        // Four pages; the settings tab moves the pager to the last, index 3.
        assertEquals(4, pager.getAdapter().getCount());
        main.findViewById(R.id.priv_main_tab_setting).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(ME, ((TextView) main.findViewById(R.id.my_phone_number)).getText().toString());
        // The main screen has copied the three key paths into the SIP preferences, read back here
        // under their keys.
        PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(app);
        assertEquals(paths[0], prefs.getPreferenceStringValue("ca_list_file"));
        assertEquals(paths[1], prefs.getPreferenceStringValue("cert_file"));
        assertEquals(paths[2], prefs.getPreferenceStringValue("privkey_file"));
        List<String> started = new ArrayList<>();
        // Drains every started-service intent; one without a component is listed by its action.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        // SipService is checked by a literal name, which matches a start by component or by an
        // action of that name. The list is the failure message, so a failure shows what did start.
        assertTrue(started.toString(), started.contains("org.rennenix.priv.service.SipService")
                && started.contains(WSKeepService.class.getName())
                && started.contains(ContactsStatusService.class.getName())
                && started.contains(SyncTimerService.class.getName()));
    }

    @Test
    public void callLogRowIsListedAndFoundByT9AndTheSwitchShowsTheVoiceMessages() {
        storeLogin();
        insertCall(PEER, "王力");
        // One unread voice message from PEER; its file path does not exist, and the row is still
        // listed.
        ContentValues voice = new ContentValues();
        voice.put("from_name", PEER);
        voice.put("local_address", "/nowhere/v.spx");
        voice.put("duration", "6000");
        voice.put("send_time", "" + System.currentTimeMillis());
        voice.put("read_state", 0);
        voice.put("action", 1);
        app.getContentResolver().insert(SipVoiceMessage.VOICE_MESSAGE_URI, voice);
        MainActivity main = mainScreen();

        EditText search = (EditText) main.findViewById(R.id.priv_calllogs_search_et);
        // Taken from the search field's parent, so the list of the call-record tab is the one
        // read.
        ListView calls = (ListView) ((View) search.getParent()).findViewById(android.R.id.list);
        assertEquals(1, calls.getAdapter().getCount());
        View row = calls.getAdapter().getView(0, null, calls);
        assertEquals("王力", ((TextView) row.findViewById(R.id.priv_calllog_item_name)).getText().toString());
        // T9 keys: 9 holds w, 2 holds a, 6 holds n. The name's pinyin from T9Utils.getPinYin
        // starts with these letters, so the row stays.
        search.setText("926"); // "wan"
        idle();
        assertEquals(1, calls.getAdapter().getCount());
        // 4 holds g, h and i, so the third letter no longer matches and no row is left.
        search.setText("924");
        idle();
        assertEquals(0, calls.getAdapter().getCount());
        search.setText("");
        // A call with an empty name; after the search is cleared both rows show without reopening
        // the screen.
        insertCall("13900000043", "");
        idle();
        assertEquals(2, calls.getAdapter().getCount());

        // The top voice switch shows the fragment tagged voice and hides the one tagged calllog.
        main.findViewById(R.id.priv_main_top_voice).performClick();
        idle();
        Fragment voices = main.getSupportFragmentManager().findFragmentByTag("voice");
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("calllog").isVisible());
        ListView list = ((ListFragment) voices).getListView();
        assertEquals(1, list.getAdapter().getCount());
        View voiceRow = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) voiceRow.findViewById(R.id.tv_item_voice_from)).getText().toString().contains(PEER));
    }

    @Test
    public void callsOfOneNumberInARowShareARowWhoseDetailsListAndDeleteThemAll() {
        storeLogin();
        // Two calls of PEER one after the other, then one of another number: the list shows two
        // rows, and PEER's name carries the count in brackets.
        insertCall(PEER, "王力");
        insertCall(PEER, "王力");
        insertCall("13900000043", "");
        MainActivity main = mainScreen();

        ListView calls = (ListView) ((View) main.findViewById(R.id.priv_calllogs_search_et).getParent()).findViewById(android.R.id.list);
        assertEquals(2, calls.getAdapter().getCount());
        int at = 0;
        // Row order is not relied on: the loop looks for PEER's row by its number.
        while (!PEER.equals(((TextView) calls.getAdapter().getView(at, null, calls).findViewById(R.id.priv_calllog_item_number)).getText().toString())) {
            at++;
        }
        View row = calls.getAdapter().getView(at, null, calls);
        assertEquals("王力 (2)", ((TextView) row.findViewById(R.id.priv_calllog_item_name)).getText().toString());
        row.performClick();
        // The row starts the details screen for a result; the test builds it from that intent.
        CallLogDetailsActivity details = Robolectric.buildActivity(CallLogDetailsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        idle();
        assertEquals(2, ((ListView) details.findViewById(R.id.call_detail_history)).getAdapter().getCount());
        details.findViewById(R.id.delete_history_btn).performClick();
        // Confirms the deletion dialog. Both of PEER's calls go, and only the other number's row
        // stays, in the provider and in the list.
        clickText(dialogWith("确定要删除此联系人的通话记录吗？"), "确定");
        assertTrue(details.isFinishing());
        assertEquals(1, count(SipManager.CALLLOG_URI));
        idle();
        assertEquals(1, calls.getAdapter().getCount());
    }

    @Test
    public void contactSyncedFromTheServerShowsUnderItsLetterAndIsRenamedFromItsDetails() {
        List<String> peers = new ArrayList<>();
        for (int i = 0; i < 15; i++) {
            // "139000001" + (10 + i): i = 0 gives 13900000110, i = 14 gives 13900000124, and peer,
            // i = 7, is 13900000117.
            peers.add("139000001" + (10 + i));
            StubServers.get().company().addUser(peers.get(i), CompanyServer.ROLE_USER);
        }
        String peer = peers.get(7);
        // Signed in through the login screens, not by storeLogin. With storeLogin's login the same
        // service asks to sign in again and writes no contacts, as
        // rejectedPublicKeyAsksToSignInAgainAndLogsOut shows.
        Intent main1 = signIn();
        // Started with the intent signIn returned. The services it starts are recorded on the
        // shadow application, and ContactsStatusService is taken from them and started by hand
        // with flags 0 and start id 1.
        Robolectric.buildActivity(MainActivity.class, main1).setup();
        Intent sync = nextService(ContactsStatusService.class);
        Robolectric.buildService(ContactsStatusService.class, sync).create().startCommand(0, 1);
        Wait.until("the synced contacts", () -> count(SipContacts.CONTENT_URI) == peers.size() + 1); // and the own number

        MainActivity main = mainScreen();
        main.findViewById(R.id.priv_main_tab_contacts).performClick();
        idle();
        ListView list = contacts(main).getListView();
        // The list holds only the 15 peers, not the own number the provider also holds.
        assertEquals(peers.size(), list.getAdapter().getCount());
        // Names made only of digits sort under "#", which comes first while no name has letters.
        assertEquals("#", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.separator)).getText().toString());
        int at = 0;
        while (!peer.equals(((TextView) list.getAdapter().getView(at, null, list).findViewById(R.id.name)).getText().toString())) {
            at++;
        }
        list.getAdapter().getView(at, null, list).performClick();
        ContactsDetailsActivity contact = Robolectric.buildActivity(ContactsDetailsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(texts(contact.getWindow().getDecorView()).contains(peer));
        contact.findViewById(R.id.edit_contact_detail).performClick();
        ModifyMiXunNameActivity rename = Robolectric.buildActivity(ModifyMiXunNameActivity.class,
                shadowOf(contact).getNextStartedActivity()).setup().get();
        assertEquals(peer, ((TextView) rename.findViewById(R.id.tv_phone_number)).getText().toString());
        ((EditText) rename.findViewById(R.id.et_remark_name)).setText("王力");
        rename.findViewById(R.id.finished).performClick();
        assertTrue(rename.isFinishing());

        // After the rename the contact leads the list under "W", the first letter of the new
        // name's pinyin.
        main.findViewById(R.id.priv_main_tab_contacts).performClick();
        Wait.until("the renamed contact in the list", () -> "王力".equals(
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString()));
        assertEquals("W", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.separator)).getText().toString());
        main.findViewById(R.id.priv_main_top_search).performClick();
        ((EditText) main.findViewById(R.id.contacts_search_et)).setText("王");
        idle();
        // Searching for the character keeps only the renamed contact; going back ends the search
        // and restores all 15.
        assertEquals(1, list.getAdapter().getCount());
        main.onBackPressed();
        idle();
        assertEquals(peers.size(), list.getAdapter().getCount());

        LetterListView letters = (LetterListView) main.findViewById(R.id.letterlistview);
        touchLetter(letters, 27); // "#", after ★ and A to Z
        // After "#" the first visible row is 1, the first number, since the renamed contact sits
        // at 0 under "W".
        assertEquals(1, list.getFirstVisiblePosition());
        // With A at 1, W, the 23rd letter, is index 23.
        touchLetter(letters, 23); // "W"
        assertEquals(0, list.getFirstVisiblePosition());
    }

    @Test
    public void dialedDigitsReachTheSipServiceAndTheHiddenCodesSwitchModes() throws Exception {
        storeLogin();
        // Created and bound before the main screen, so the main screen's bindService gets this
        // service's binder.
        SipService sip = sipService();
        shadowOf(app).grantPermissions(Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO);
        MainActivity main = mainScreen();
        main.findViewById(R.id.priv_main_tab_dialpad).performClick();
        idle();

        dial(main, PEER);
        idle();
        // The dialed number becomes the one session of the SIP service, its remote contact holding
        // PEER.
        SipCallSession[] calls = callsOf(sip);
        assertEquals(1, calls.length);
        assertTrue(calls[0].getRemoteContact(), calls[0].getRemoteContact().contains(PEER));
        endCalls(sip);

        // Each hidden code switches a mode: inner test on here, debug UI on next, and the same
        // inner-test code again turns it off. The digits field is empty after a code.
        dial(main, AppConfig.INNER_TEST_MODEL);
        assertTrue(CustomDistribution.isSupportInnerTest(app));
        dial(main, AppConfig.DEVELPER_MODEL);
        assertTrue(CustomDistribution.isSupportDebugUI(app));
        assertEquals("", ((EditText) main.findViewById(R.id.priv_dialer_digits)).getText().toString());
        dial(main, AppConfig.INNER_TEST_MODEL);
        assertFalse(CustomDistribution.isSupportInnerTest(app));
    }

    @Test
    public void logoutInTheSettingsReturnsToTheSignInChoiceWithTheLoginCleared() {
        storeLogin();
        MainActivity main = mainScreen();
        main.findViewById(R.id.priv_main_tab_setting).performClick();
        main.findViewById(R.id.priv_setting_logout).performClick();
        // Confirms the logout dialog.
        clickText(dialogWith("退出当前账号"), "退出");
        idle();

        assertEquals(SelLoginOrRegisterActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        PrivSPUtils sp = PrivSPUtils.getInstance(app);
        // Logout removes the phone, the account id (so the default -1 comes back), the certificate
        // path and the current SIP account.
        assertNull(sp.getPhone());
        assertEquals(-1, sp.getAccountId(-1));
        assertNull(sp.getCertFile());
        assertNull(AccountListUtils.getCurrAccount(app));
    }

    @Test
    public void settingsTogglesStoreTheirPrefsAndQuitEndsTheMainScreen() {
        storeLogin();
        MainActivity main = mainScreen();
        main.findViewById(R.id.priv_main_tab_setting).performClick();
        PrivSPUtils sp = PrivSPUtils.getInstance(app);
        boolean vibrate = sp.getVibrate();
        main.findViewById(R.id.priv_setting_vibrate).performClick();
        // The row and its toggle both flip the vibrate setting, so two clicks bring it back.
        assertEquals(!vibrate, sp.getVibrate());
        main.findViewById(R.id.priv_item_vibrate_toggle).performClick();
        assertEquals(vibrate, sp.getVibrate());
        boolean online = sp.getUseOnlineNotification();
        main.findViewById(R.id.priv_setting_online_notification).performClick();
        assertEquals(!online, sp.getUseOnlineNotification());

        main.findViewById(R.id.priv_setting_about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("0.4.5", ((TextView) about.findViewById(R.id.about_version_no)).getText().toString());

        main.findViewById(R.id.priv_setting_quit).performClick();
        // Confirms the quit dialog; the main screen finishes and WSKeepService is the first
        // service stopped.
        clickText(dialogWith("关闭密讯电话"), "关闭");
        idle();
        assertTrue(main.isFinishing());
        assertEquals(WSKeepService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void feedbackFromTheSettingsReachesTheMarket() {
        storeLogin();
        MainActivity main = mainScreen();
        main.findViewById(R.id.priv_main_tab_setting).performClick();
        main.findViewById(R.id.priv_setting_feedback).performClick();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) feedback.findViewById(R.id.et_feedback_question)).setText("无法拨号");
        ((EditText) feedback.findViewById(R.id.et_feedback_details)).setText("拨号后没有声音");
        feedback.findViewById(R.id.tv_feedback_btn).performClick();
        // The success toast marks the end of the upload. The market server's feedback list keeps
        // entries of earlier tests, so the last one is this test's, question then details.
        Wait.until("the feedback", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        List<String[]> sent = StubServers.get().market().feedbacks();
        assertEquals("无法拨号", sent.get(sent.size() - 1)[0]);
        assertEquals("拨号后没有声音", sent.get(sent.size() - 1)[1]);
    }

    @Test
    public void systemMessagesOfTheMarketAreFetchedMarkedAndListed() {
        StubServers.get().market().addSystemMessage("维护通知", "今晚升级服务器");
        storeLogin();
        MainActivity main = mainScreen();
        // The sync timer service is started by hand; the wait ends once the message the market
        // server holds is in the provider.
        Robolectric.buildService(SyncTimerService.class, nextService(SyncTimerService.class)).create().startCommand(0, 1);
        Wait.until("the system message", () -> count(SystemMessage.SYSTEM_MESSAGE_URI) == 1);
        main.findViewById(R.id.priv_main_tab_setting).performClick();
        // The mark of a new message shows once the screen is resumed.
        pause(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_has_new_system_msg).getVisibility());

        main.findViewById(R.id.priv_setting_system_msg).performClick();
        SystemMsgActivity messages = Robolectric.buildActivity(SystemMsgActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        ListView list = (ListView) messages.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("维护通知"));
        // Opening the message list clears the new-message flag.
        assertFalse(PrivSPUtils.getInstance(app).getHasNewSysMsg());
    }

    @Test
    public void systemMessageAlreadyReadIsListedWithoutTheUnreadMark() {
        ContentValues read = new ContentValues();
        read.put(SystemMessage.FIELD_TITLE, "维护通知");
        read.put(SystemMessage.FIELD_TIME, "2026-12-01 10:00");
        read.put(SystemMessage.FIELD_CONTENT, "今晚升级服务器");
        read.put(SystemMessage.FIELD_READ_STATUS, SystemMessage.ALREADY_READ);
        app.getContentResolver().insert(SystemMessage.SYSTEM_MESSAGE_URI, read);
        // Built with no login stored: the list reads only the provider.
        SystemMsgActivity messages = Robolectric.buildActivity(SystemMsgActivity.class).setup().get();
        idle();
        ListView list = (ListView) messages.findViewById(android.R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        // A message stored as already read shows no unread mark.
        assertEquals(View.GONE, row.findViewById(R.id.sys_msg_read_status).getVisibility());
    }

    @Test
    public void newerVersionOnTheMarketIsFoundAtStartAndOfferedFromTheSettings() {
        StubServers.get().market().publishUpdate(false, 70, "0.4.6.0", "PrivPhone", "修复通话断线", new byte[] {1, 2, 3});
        storeLogin();
        MainActivity main = mainScreen();
        // Polls until the check run at start has set the new-version flag.
        Wait.until("the silent update check", () -> PrivSPUtils.getInstance(app).getHasNewVersion());
        dialogWith("修复通话断线").dismiss(); // offered at once off Wi-Fi
        main.findViewById(R.id.priv_main_tab_setting).performClick();
        pause(main);
        // The settings label changes once the screen is resumed.
        assertEquals("有新版本", ((TextView) main.findViewById(R.id.tv_has_new_version)).getText().toString());

        main.findViewById(R.id.priv_setting_version_update).performClick();
        // The dialog shows the version name, which contains 0.4.6.
        assertTrue(texts(dialogWith("修复通话断线").getWindow().getDecorView()).contains("0.4.6"));
    }

    @Test
    public void innerTestAndDebugModesShowTheirSettingsAndTheInnerFeedIsOffered() {
        // Two updates that differ in the first argument; the one published with true is the one
        // opened from the inner-version row.
        StubServers.get().market().publishUpdate(false, 70, "0.4.6.0", "PrivPhone", "修复通话断线", new byte[] {1, 2, 3});
        StubServers.get().market().publishUpdate(true, 71, "0.4.7.0-beta", "PrivPhone", "内测新功能", new byte[] {4, 5});
        storeLogin();
        PrivSPUtils.getInstance(app).setSupportInnerTest(true); // as the hidden dial codes leave them
        CustomDistribution.setSupportDebugUI(app, true);
        MainActivity main = mainScreen();
        Wait.until("the silent release check", () -> PrivSPUtils.getInstance(app).getHasNewVersion());
        main.findViewById(R.id.priv_main_tab_setting).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.priv_setting_debug_log).getVisibility());
        int level = org.rennenix.priv.utils.Log.getLogLevel();
        main.findViewById(R.id.priv_setting_debug_log).performClick();
        // The debug log row and its toggle each switch the level between 0 and 5. Started above 0,
        // the first click gives 0 and the second 5; started at 0, the other way round.
        assertEquals(level > 0 ? 0 : 5, org.rennenix.priv.utils.Log.getLogLevel());
        main.findViewById(R.id.priv_item_debug_log_toggle).performClick();
        assertEquals(level > 0 ? 5 : 0, org.rennenix.priv.utils.Log.getLogLevel());

        assertEquals(View.VISIBLE, main.findViewById(R.id.priv_inner_version).getVisibility());
        main.findViewById(R.id.priv_inner_version).performClick();
        assertTrue(texts(dialogWith("内测新功能").getWindow().getDecorView()).contains("0.4.7.0-beta"));
    }

    @Test
    public void rejectedPublicKeyAsksToSignInAgainAndLogsOut() {
        storeLogin();
        MainActivity main = mainScreen();
        // With storeLogin's login the contacts service asks to sign in again and writes no
        // contact.
        Robolectric.buildService(ContactsStatusService.class, nextService(ContactsStatusService.class)).create().startCommand(0, 1);
        Dialog prompt = dialogWith("重新登录");
        assertEquals(0, count(SipContacts.CONTENT_URI));
        // Accepting the prompt logs out as the settings' logout does: sign-in choice started, main
        // screen finished, phone and certificate path cleared.
        clickText(prompt, "重新登录");
        idle();
        assertEquals(SelLoginOrRegisterActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(PrivSPUtils.getInstance(app).getPhone());
        assertNull(PrivSPUtils.getInstance(app).getCertFile());
    }

    @Test
    public void mainScreenShowsTheConnectWaitAndEndsOnTheGlobalExit() {
        storeLogin();
        MainActivity main = mainScreen();
        // The wait dialog shows the text of the msg extra; the cancel broadcast hides it.
        Intent show = new Intent("org.rennenix.priv.action.AC_SHOW_CONNECT_WAIT_DIALOG");
        show.putExtra("msg", "正在连接");
        app.sendBroadcast(show);
        idle();
        Dialog wait = dialogWith("正在连接");
        app.sendBroadcast(new Intent("org.rennenix.priv.action.AC_CANCEL_CONNECT_WAIT_DIALOG"));
        idle();
        assertFalse(wait.isShowing());

        // Drains the stops recorded so far, so the next stop read below is one the exit broadcast
        // caused.
        while (shadowOf(app).getNextStoppedService() != null) {
        }
        app.sendBroadcast(new Intent("org.rennenix.priv.action.AC_EXIT_APP"));
        idle();
        assertTrue(main.isFinishing());
        // SipService is stopped by its action, not its component, so the intent's action is
        // compared.
        assertEquals("org.rennenix.priv.service.SipService", shadowOf(app).getNextStoppedService().getAction());
        // quitting is not logging out
        assertEquals(ME, PrivSPUtils.getInstance(app).getPhone());
    }

    // ------------------------------------------------------------------------------------------

    /** The login AfterWelcomeActivity stores; returns the ca, crt and key paths. */
    private String[] storeLogin() {
        PrivSPUtils sp = PrivSPUtils.getInstance(app);
        // The SIP server IP is also the prefix of the three key file names, as in ip +
        // "-client-ca-" + ME + ".crt" in the files directory.
        String ip = StubServers.SIP_SERVER_IP;
        sp.setPhone(ME);
        sp.setSipServerIp(ip);
        sp.setSecretServerPublicKey(StubServers.get().company().publicKeyHex());
        sp.setServerName(StubServers.get().company().name());
        // A SIP account for ME with password "auth"; its id is stored as the signed-in account.
        SipProfile account = AccountUtil.createAccount(app, false, ME, "auth", ip);
        sp.setAccountId(account.id);
        sp.setLoginNewpassword("auth");
        String[] paths = new String[3];
        String[] kinds = {"-client-ca-" + ME + ".crt", "-client-crt-" + ME + ".crt", "-client-key-" + ME + ".key"};
        for (int i = 0; i < 3; i++) {
            paths[i] = new File(app.getFilesDir(), ip + kinds[i]).getAbsolutePath();
            try (FileOutputStream out = new FileOutputStream(paths[i])) {
                // The contents are only "pem 0", "pem 1" and "pem 2"; the tests compare paths, not
                // contents.
                out.write(("pem " + i).getBytes());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        sp.setCaListFile(paths[0]);
        sp.setCertFile(paths[1]);
        sp.setPrivkeyFile(paths[2]);
        sp.setString("v_0_0_7", "v_0_0_7");
        sp.setString("v_2_0_1", "v_2_0_1");
        sp.setString("v_0_2_4", "v_0_2_4");
        sp.setIsAlreadyBund(true);
        return paths;
    }

    /** The call-log row a finished outgoing call leaves. */
    /** Each call a second after the one before. */
    private void insertCall(String number, String name) {
        ContentValues call = new ContentValues();
        // The number in SIP URI form, <sip:number@server ip>; the list shows the bare number.
        call.put("number", "<sip:" + number + "@" + StubServers.SIP_SERVER_IP + ">");
        call.put("name", name);
        // The pinyin column is what the T9 search of the call list matches.
        call.put("pinyin", T9Utils.getPinYin(name));
        call.put("date", callDate += 1000);
        call.put("duration", 12);
        call.put("type", 2);
        call.put("new", 0);
        call.put("status_code", 200);
        // Ties the row to the stored account, or -1 when none is stored.
        call.put("account_id", PrivSPUtils.getInstance(app).getAccountId(-1));
        call.put("phone_number", ME);
        app.getContentResolver().insert(SipManager.CALLLOG_URI, call);
    }

    /** Signs in through the login screens; returns the intent that starts the main screen. */
    private Intent signIn() {
        // Registers ME, then goes through the real login with the code read from the SMS server of
        // StubServers.
        StubServers.get().company().addUser(ME, CompanyServer.ROLE_USER);
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_phone)).setText(ME);
        login.findViewById(R.id.tv_check).performClick();
        // The code is sent once the SMS server holds one for ME and the check button has been
        // disabled by the count-down.
        Wait.until("the SMS code", () -> StubServers.get().sms().lastCode(ME) != null
                && !login.findViewById(R.id.tv_check).isEnabled());
        ((EditText) login.findViewById(R.id.et_identity_code)).setText(StubServers.get().sms().lastCode(ME));
        login.findViewById(R.id.tv_finished).performClick();
        Wait.until("the login", login::isFinishing);
        AfterWelcomeActivity after = Robolectric.buildActivity(AfterWelcomeActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        after.findViewById(R.id.login_after_go_main).performClick();
        // After the key step AfterWelcomeActivity finishes; the intent it started is the one that
        // opens the main screen.
        Wait.until("the keys", after::isFinishing);
        return shadowOf(after).getNextStartedActivity();
    }

    /** The program's start with the stored login: Welcome hands over to the main screen. */
    private MainActivity mainScreen() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        // With the login stored, Welcome starts MainActivity and finishes; the test fails if it
        // starts anything else.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        screen = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Gives the tabs time to load before the test reads them.
        idle();
        return screen.get();
    }

    private static ContactsListFragment contacts(MainActivity main) {
        // The first ContactsListFragment among the support fragments; none fails the test.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContactsListFragment) {
                return (ContactsListFragment) f;
            }
        }
        throw new AssertionError("no contacts tab");
    }

    private static void dial(MainActivity main, String number) {
        int[] keys = {R.id.priv_dialer_key_0, R.id.priv_dialer_key_1, R.id.priv_dialer_key_2, R.id.priv_dialer_key_3,
                R.id.priv_dialer_key_4, R.id.priv_dialer_key_5, R.id.priv_dialer_key_6, R.id.priv_dialer_key_7,
                R.id.priv_dialer_key_8, R.id.priv_dialer_key_9};
        main.findViewById(R.id.deleteButton).performLongClick();
        for (char c : number.toCharArray()) {
            // '*' and '#' go to the star and pound keys; a digit indexes keys by value, so '4'
            // gives keys[4].
            main.findViewById(c == '*' ? R.id.priv_dialer_key_star : c == '#' ? R.id.priv_dialer_key_pound : keys[c - '0'])
                    .performClick();
        }
        main.findViewById(R.id.priv_dialpad_call).performClick();
    }

    /** The SIP service, bound as the main screen binds it. */
    private SipService sipService() {
        sipService = Robolectric.buildService(SipService.class).create();
        // Registers the binder, so a bindService for this component returns it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
                sipService.get().onBind(new Intent(app, SipService.class)));
        return sipService.get();
    }

    private static SipCallSession[] callsOf(SipService sip) throws Exception {
        // The binder is local, so asInterface gives the service's own implementation.
        return ISipService.Stub.asInterface(sip.onBind(null)).getCalls();
    }

    /** Hangs up, so no call ends (and writes its call-log row) after the test. */
    private void endCalls(SipService sip) throws Exception {
        for (SipCallSession call : callsOf(sip)) {
            // Hangs up each session by its id, with 0 as the second argument.
            ISipService.Stub.asInterface(sip.onBind(null)).hangup(call.getCallId(), 0);
        }
        Wait.until("the calls to end", () -> {
            try {
                return callsOf(sip).length == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Destroys the controller sipService created; callable only after sipService.
        sipService.destroy();
    }

    private static void touchLetter(LetterListView letters, int index) {
        int height = letters.getHeight();
        // The bar must be laid out, or every touch lands at its top.
        assertTrue(height > 0);
        // 28 slots, ★, A to Z and #, between 4-pixel margins; y is the middle of slot index. E.g.
        // height 288 gives span 10, and index 27 gives y = 4 + 270 + 5 = 279.
        float span = (height - 8) / 28f;
        float y = 4 + span * index + span / 2;
        long now = SystemClock.uptimeMillis();
        // A tap: DOWN then UP at the same point, x = 5, with the same time.
        letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
        idle();
    }

    /** Leaves and re-enters the screen, as switching to another app and back does. */
    private void pause(MainActivity main) {
        // Uses screen, so mainScreen must have run first.
        screen.pause().resume();
        idle();
    }

    private Intent nextService(Class<?> service) {
        // Every intent read is removed, those of other services included, so order matters: a
        // service skipped here can no longer be found later. Intents without a component are
        // always skipped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && service.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    private int count(android.net.Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            // A null cursor counts as 0 rows.
            return c == null ? 0 : c.getCount();
        }
    }

    /** The last dialog showing the text, once one shows. */
    private static Dialog dialogWith(String text) {
        // A one-element array, so the lambda can hand out the dialog it finds.
        Dialog[] found = new Dialog[1];
        Wait.until("a dialog with " + text, () -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Newest first; only a showing dialog whose texts contain the text, as a substring, is
            // taken.
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                if (shown.get(i).isShowing() && texts(shown.get(i).getWindow().getDecorView()).contains(text)) {
                    found[0] = shown.get(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void clickText(Dialog dialog, String text) {
        assertNotNull(dialog);
        // An exact, whole-text match, found depth-first; the first in child order wins.
        View v = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String texts(View v) {
        // Every TextView's text, one per line, depth-first over the tree; callers match substrings
        // against it.
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static void idle() {
        // Passes 300 ms of wall-clock time through Wait.until; the condition depends only on time,
        // so work started by the last action gets that long before the next step.
        long end = System.currentTimeMillis() + 300;
        Wait.until("the screen to settle", () -> System.currentTimeMillis() > end);
    }
}
