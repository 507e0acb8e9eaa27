package org.rennenix.priv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.abstractj.kalium.encoders.Encoder;
import org.abstractj.kalium.keys.KeyPair;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennenix.priv.api.SipManager;
import org.rennenix.priv.service.PhoneStatusManager;
import org.rennenix.priv.service.SipService;
import org.rennenix.priv.ui.MainActivity;
import org.rennenix.priv.ui.Welcome;
import org.rennenix.priv.ui.incall.InCallActivity;
import org.rennenix.priv.ui.incall.N_CallOutActivity;
import org.rennenix.priv.ui.incall.WaitCallActivity;
import org.rennenix.priv.utils.AccountListUtils;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.account.AccountUtil;
import org.rennenix.stub.server.StubServers;
import org.rennenix.stub.sip.SipStandInPhone;
import org.rennenix.stub.sip.SipStandInServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Secure calls: the dialpad, the SIP service and the call screen against the SIP stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private static final String ME = "13900000031";
    private static final String PEER = "13900000032";
    private static final String ABSENT = "13900000033";
    private static final String AUTH = "395184726013";
    private static final String SIP_SERVER = StubServers.SIP_SERVER_IP;
    private static final String ONLINE = "(在线)";
    private static final String OFFLINE = "(下线)";

    private static SipStandInServer sip;
    private static SipStandInPhone peer;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SipService> sipService;
    private final List<ActivityController<InCallActivity>> screens = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        sip = new SipStandInServer();
        sip.start(5060);
        sip.addAccount(ME, AUTH);
        sip.addUser(PEER, "peer-secret");
        sip.addUser(ABSENT, "absent-secret");
        peer = new SipStandInPhone(PEER, "peer-secret");
        assertEquals(200, peer.register("127.0.0.1", 5060, 5000));
    }

    @AfterClass
    public static void stopServers() {
        peer.stop();
        sip.stop();
    }

    @After
    public void stopSipService() {
        for (ActivityController<InCallActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        if (sipService != null) {
            sipService.destroy();
            Wait.until("the unregistration", () -> !sip.isRegistered(ME));
        }
    }

    @Test
    public void callFromTheDialpadIsAnsweredShownHungUpAndLogged() throws Exception {
        MainActivity main = mainScreen();
        main.findViewById(R.id.priv_main_tab_dialpad).performClick();
        dial(main, PEER);

        assertTrue(peer.waitForState("ringing", 5000));
        ActivityController<InCallActivity> screen = callScreen();
        peer.answer();
        String confirmed = app.getString(R.string.call_state_confirmed);
        follow(screen, "the answered call shown", () -> confirmed.equals(status(screen)));
        assertTrue(new PhoneStatusManager(app).isSecphoneUse());

        screen.get().findViewById(R.id.incall_card_hangup).performClick();
        assertTrue(peer.waitForState("ended", 5000));
        Wait.until("the call-log row", () -> callLog(CallLog.Calls.OUTGOING_TYPE, 200));
        Wait.until("the secure-call flag cleared", () -> !new PhoneStatusManager(app).isSecphoneUse());
    }

    @Test
    public void incomingCallOpensTheCallScreenAndIsDeclinedFromItsAnswerControls() throws Exception {
        mainScreen();
        peer.call(ME);
        ActivityController<InCallActivity> screen = callScreen();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.inCallAnswerControls).getVisibility());
        assertEquals(app.getString(R.string.call_state_incoming), status(screen));

        screen.get().findViewById(R.id.incall_answer_decline).performClick();
        assertTrue(peer.waitForState("ended", 5000));
        assertEquals(486, peer.getLastStatus());
        Wait.until("the call-log row", () -> callLog(CallLog.Calls.INCOMING_TYPE, 486));
        Wait.until("the secure-call flag cleared", () -> !new PhoneStatusManager(app).isSecphoneUse());
    }

    @Test
    public void callToAnUnregisteredNumberEndsWithItsStatus() {
        MainActivity main = mainScreen();
        main.findViewById(R.id.priv_main_tab_dialpad).performClick();
        dial(main, ABSENT);
        ActivityController<InCallActivity> screen = callScreen();
        Wait.until("the call-log row", () -> callLog(CallLog.Calls.OUTGOING_TYPE, 480));
        // the screen turns to leaving a voice message
        String noAnswer = app.getString(R.string.incall_voice_no_answer);
        follow(screen, "the failed call shown", () -> noAnswer.equals(status(screen)));
        Wait.until("the secure-call flag cleared", () -> !new PhoneStatusManager(app).isSecphoneUse());
    }

    @Test
    public void answeredIncomingCallClosesItsScreenWhenTheOtherSideHangsUp() throws Exception {
        mainScreen();
        peer.call(ME);
        ActivityController<InCallActivity> screen = callScreen();
        screen.get().findViewById(R.id.incall_answer_take).performClick();
        assertTrue(peer.waitForState("confirmed", 5000));
        String confirmed = app.getString(R.string.call_state_confirmed);
        follow(screen, "the answered call shown", () -> confirmed.equals(status(screen)));
        assertEquals(View.GONE, screen.get().findViewById(R.id.inCallAnswerControls).getVisibility());

        peer.hangup();
        Wait.until("the screen closed", () -> screen.get().isFinishing());
        Wait.until("the call-log row", () -> callLog(CallLog.Calls.INCOMING_TYPE, 200));
    }

    @Test
    public void callTheOtherSideGivesUpIsLoggedAndNotifiedAsMissed() throws Exception {
        mainScreen();
        peer.call(ME);
        assertTrue(peer.waitForState("early", 5000));
        peer.hangup();
        Wait.until("the missed call row", () -> callLog(CallLog.Calls.MISSED_TYPE, 487));
        Wait.until("the missed call notification", () -> notification("未接来电") != null);
        assertEquals(PEER, notification("未接来电").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void registrationStateIsShownFromTheSettingsAndAfterARefusal() {
        MainActivity main = mainScreen();
        assertNull(notification(ONLINE));
        main.findViewById(R.id.priv_main_tab_setting).performClick();
        main.findViewById(R.id.priv_setting_online_notification).performClick();
        Wait.until("the online notification", () -> notification(ONLINE) != null);
        main.findViewById(R.id.priv_setting_online_notification).performClick();
        Wait.until("the notification hidden", () -> notification(ONLINE) == null);

        // the SIP server no longer takes the account's password; the app asks its service to register again
        sip.addUser(ME, "changed");
        try {
            app.sendBroadcast(new Intent(SipService.ACTION_SIP_REQUEST_RESTART));
            Wait.until("the offline notification", () -> notification(OFFLINE) != null);
            assertFalse(AccountListUtils.getSipProfileState(app, PrivSPUtils.getInstance(app).getAccountId(-1))
                    .isValidForCall());
        } finally {
            sip.addAccount(ME, AUTH);
        }
    }

    @Test
    public void callScreenSpeakerMuteAndHoldReachTheServiceAndTheOtherPhone() throws Exception {
        MainActivity main = mainScreen();
        main.findViewById(R.id.priv_main_tab_dialpad).performClick();
        dial(main, PEER);
        assertTrue(peer.waitForState("ringing", 5000));
        ActivityController<InCallActivity> screen = callScreen();
        peer.answer();
        String confirmed = app.getString(R.string.call_state_confirmed);
        follow(screen, "the answered call shown", () -> confirmed.equals(status(screen)));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        screen.get().findViewById(R.id.incall_card_speaker).performClick();
        screen.get().findViewById(R.id.incall_card_mute).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(audio.isMicrophoneMute());
        screen.get().findViewById(R.id.incall_card_hold).performClick();
        String held = confirmed + app.getString(R.string.incall_held);
        follow(screen, "the held call shown", () -> held.equals(status(screen)));
        assertEquals(app.getString(R.string.incall_unhold),
                ((TextView) screen.get().findViewById(R.id.incall_card_hold)).getText().toString());

        screen.get().findViewById(R.id.incall_card_hangup).performClick();
        assertTrue(peer.waitForState("ended", 5000));
        Wait.until("the audio given back", () -> !audio.isSpeakerphoneOn() && !audio.isMicrophoneMute());
    }

    @Test
    public void dialpadCallsOnlyElevenDigitNumbersOtherThanTheOwnOne() {
        MainActivity main = mainScreen();
        main.findViewById(R.id.priv_main_tab_dialpad).performClick();
        dial(main, PEER.substring(1));
        assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.deleteButton).performLongClick();
        dial(main, ME);
        assertEquals("呼叫失败!", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void weakNetworkWarnsAndPlacesTheCallOnlyWhenConfirmed() throws Exception {
        MainActivity main = mainScreen();
        // the network quality checker's last measurement: level 1 of 9
        PrivSPUtils.getInstance(app).setNetQualityValue(1);
        main.findViewById(R.id.priv_main_tab_dialpad).performClick();
        dial(main, PEER);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        warning.findViewById(R.id.positiveButton).performClick();
        assertFalse(warning.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        main.findViewById(R.id.priv_dialpad_call).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("拨打", ((TextView) again.findViewById(R.id.negativeButton)).getText().toString());
        again.findViewById(R.id.negativeButton).performClick();
        assertTrue(peer.waitForState("ringing", 5000));
        callScreen();
        peer.reject(486);
        Wait.until("the call-log row", () -> callLog(CallLog.Calls.OUTGOING_TYPE, 486));
    }

    @Test
    public void outgoingAndWaitingScreensRunByTheirIntents() {
        N_CallOutActivity out = Robolectric.buildActivity(N_CallOutActivity.class,
                new Intent(Intent.ACTION_CALL, Uri.parse("csip:" + PEER))).setup().get();
        assertEquals(PEER, ((TextView) out.findViewById(R.id.contact_name)).getText().toString());
        assertTrue(Robolectric.buildActivity(N_CallOutActivity.class, new Intent(Intent.ACTION_CALL)).setup().get()
                .isFinishing());

        WaitCallActivity waiting = Robolectric.buildActivity(WaitCallActivity.class).setup().get();
        MainApplication.getInstance().sendEvent(new Intent("wait_call_dialog_close").putExtra("reason", "busy"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(waiting.isFinishing());
        assertEquals("busy", ShadowToast.getTextOfLatestToast());
    }

    /** The program's start with a stored login and the SIP service up (started at boot): Welcome opens the main screen, which switches the account on. */
    private MainActivity mainScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE);
        storeLogin();
        sipService = Robolectric.buildService(SipService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
                sipService.get().onBind(null));

        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        Intent main = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Wait.until("the SIP registration", () -> sip.isRegistered(ME));
        return screen;
    }

    /** What the sign-in (AfterWelcomeActivity, AccountUtil.login) leaves behind. */
    private void storeLogin() {
        PrivSPUtils sp = PrivSPUtils.getInstance(app);
        sp.clearAndCmtEdit();
        sp.setPhone(ME);
        sp.setSipServerIp(SIP_SERVER);
        sp.setSecretServerPublicKey(Encoder.HEX.encode(new KeyPair().getPublicKey().toBytes()));
        sp.setAccountId(AccountUtil.createAccount(app, false, ME, AUTH, SIP_SERVER).id);
        sp.setLoginNewpassword(AUTH);
        String files = app.getFilesDir() + "/" + SIP_SERVER + "-client-";
        sp.setCaListFile(files + "ca-" + ME + ".crt");
        sp.setCertFile(files + "crt-" + ME + ".crt");
        sp.setPrivkeyFile(files + "key-" + ME + ".key");
        for (String v : new String[] {"v_0_0_7", "v_2_0_1", "v_0_2_4"}) {
            sp.setString(v, v);
        }
        sp.setIsAlreadyBund(true);
    }

    private static void dial(MainActivity main, String number) {
        int[] keys = {R.id.priv_dialer_key_0, R.id.priv_dialer_key_1, R.id.priv_dialer_key_2, R.id.priv_dialer_key_3,
                R.id.priv_dialer_key_4, R.id.priv_dialer_key_5, R.id.priv_dialer_key_6, R.id.priv_dialer_key_7,
                R.id.priv_dialer_key_8, R.id.priv_dialer_key_9};
        for (char c : number.toCharArray()) {
            main.findViewById(keys[c - '0']).performClick();
        }
        main.findViewById(R.id.priv_dialpad_call).performClick();
    }

    /** The call screen the SIP service starts, with the later intents it sends to the same screen. */
    private ActivityController<InCallActivity> callScreen() {
        Wait.until("the call screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SipService.ACTION_INCALL, intent.getAction());
        screens.add(Robolectric.buildActivity(InCallActivity.class, intent).setup());
        return screens.get(screens.size() - 1);
    }

    /** Waits for done while handing the screen the intents the SIP service sends it (single top). */
    private void follow(ActivityController<InCallActivity> screen, String what, BooleanSupplier done) {
        Wait.until(what, () -> {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (SipService.ACTION_INCALL.equals(next.getAction())) {
                    screen.newIntent(next);
                }
            }
            return done.getAsBoolean();
        });
    }

    private static String status(ActivityController<InCallActivity> screen) {
        return ((TextView) screen.get().findViewById(R.id.incall_card_status)).getText().toString();
    }

    /** The notification shown whose title ends with title. */
    private Notification notification(String title) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            String shown = n.extras.getString(Notification.EXTRA_TITLE);
            if (shown != null && shown.endsWith(title)) {
                return n;
            }
        }
        return null;
    }

    private boolean callLog(int type, int status) {
        try (Cursor c = app.getContentResolver().query(SipManager.CALLLOG_URI, null, "type=? AND status_code=?",
                new String[] {String.valueOf(type), String.valueOf(status)}, null)) {
            return c.getCount() == 1;
        }
    }
}
