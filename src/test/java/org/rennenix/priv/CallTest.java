/*
 * Drives secure calls end to end under Robolectric. A SIP server object and a peer phone
 * registered with it are started once for the class. Each test stores a login, brings up
 * SipService and the main screen, then dials, answers, declines, holds or hangs up, and checks
 * what the server, the peer, the call log, the notifications and AudioManager saw. Call screens
 * the service starts are built by callScreen and kept in screens, so teardown can close them
 * before it destroys the service and waits for the account to unregister. Later intents to an open
 * call screen only reach it through follow. The server and peer are shared by all tests, so a test
 * that changes an account puts it back.
 */
package org.rennenix.priv;

import static org.junit.Assert.assertArrayEquals;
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
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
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
import org.rennenix.priv.contacts.ContactsDetailsActivity;
import org.rennenix.priv.contacts.ContactsDetailsFragment;
import org.rennenix.priv.contacts.SipContacts;
import org.rennenix.priv.service.PhoneStatusManager;
import org.rennenix.priv.service.SipService;
import org.rennenix.priv.ui.MainActivity;
import org.rennenix.priv.ui.SipSettings;
import org.rennenix.priv.ui.Welcome;
import org.rennenix.priv.ui.calllog.PhoneCallDetails;
import org.rennenix.priv.ui.incall.InCallActivity;
import org.rennenix.priv.ui.incall.N_CallOutActivity;
import org.rennenix.priv.ui.incall.WaitCallActivity;
import org.rennenix.priv.utils.AccountListUtils;
import org.rennenix.priv.utils.Base64;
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

    /**
     * The signed-in account; the server gets it through addAccount, unlike the other two numbers.
     */
    private static final String ME = "13900000031";
    /**
     * Registered by the peer phone before any test runs, so calls to it ring.
     */
    private static final String PEER = "13900000032";
    /**
     * Known to the server as a user but never registered, so calls to it fail; its key files also
     * serve as a second certificate.
     */
    private static final String ABSENT = "13900000033";
    /**
     * Password shared by the server account and the stored login; changing one side alone makes
     * registration fail.
     */
    private static final String AUTH = "395184726013";
    private static final String SIP_SERVER = StubServers.SIP_SERVER_IP;
    /**
     * Matched by notification() against the end of a notification title, not the whole title.
     */
    private static final String ONLINE = "(在线)";
    private static final String OFFLINE = "(下线)";

    /**
     * Static because one server and one peer registration serve every test in the class.
     */
    private static SipStandInServer sip;
    private static SipStandInPhone peer;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by startMainScreen; stays null in tests that never start the main screen, so
     * teardown then skips destroying the service and waiting for unregistration.
     */
    private ServiceController<SipService> sipService;
    /**
     * Every call screen a test builds, so each can be paused, stopped and destroyed after the test
     * even when an assertion failed first.
     */
    private final List<ActivityController<InCallActivity>> screens = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        sip = new SipStandInServer();
        // Also starts the other servers, whose SIP files this server is given; ports 5060 and
        // 5061, the TLS port the first test checks certificates on.
        sip.start(5060, 5061, StubServers.start().sipServerFiles());
        sip.addAccount(ME, AUTH);
        sip.addUser(PEER, "peer-secret");
        sip.addUser(ABSENT, "absent-secret");
        peer = new SipStandInPhone(PEER, "peer-secret");
        // The peer must be registered before any test dials it; a status other than 200 fails the
        // whole class.
        assertEquals(200, peer.register("127.0.0.1", 5060, 5000));
    }

    @AfterClass
    public static void stopServers() {
        peer.stop();
        sip.stop();
        StubServers.stop();
    }

    @After
    public void stopSipService() {
        // Screens go first so nothing is still bound to the service when it is destroyed.
        for (ActivityController<InCallActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        // Skipped when no test step started the service.
        if (sipService != null) {
            sipService.destroy();
            // Without this wait, the next test's registration check could pass on the registration
            // left by this test.
            Wait.until("the unregistration", () -> !sip.isRegistered(ME));
        }
    }

    @Test
    public void callFromTheDialpadIsAnsweredShownHungUpAndLogged() throws Exception {
        MainActivity main = mainScreen();
        main.findViewById(R.id.priv_main_tab_dialpad).performClick();
        dial(main, PEER);

        // The server must have routed the INVITE to the peer before a call screen is looked for.
        assertTrue(peer.waitForState("ringing", 5000));
        // over TLS on 5061, with the client certificate of sign-in
        Certificate signedIn = certificate(PrivSPUtils.getInstance(app).getCertFile());
        // Both requests must present the certificate file that storeLogin recorded as the sign-in
        // certificate.
        assertEquals(signedIn, sip.getTlsClientCertificate("REGISTER"));
        assertEquals(signedIn, sip.getTlsClientCertificate("INVITE"));
        ActivityController<InCallActivity> screen = callScreen();
        peer.answer();
        String confirmed = app.getString(R.string.call_state_confirmed);
        // follow is needed because the confirmed state reaches the open screen as a new intent
        // from the service.
        follow(screen, "the answered call shown", () -> confirmed.equals(status(screen)));
        // While the call is up the secure-call flag is set; later steps check that it clears after
        // the hangup.
        assertTrue(new PhoneStatusManager(app).isSecphoneUse());

        screen.get().findViewById(R.id.incall_card_hangup).performClick();
        assertTrue(peer.waitForState("ended", 5000));
        // callLog passes only when exactly one outgoing row with status 200 exists.
        Wait.until("the call-log row", () -> callLog(CallLog.Calls.OUTGOING_TYPE, 200));
        Wait.until("the secure-call flag cleared", () -> !new PhoneStatusManager(app).isSecphoneUse());

        // the called contact's details list that call
        ContentValues contact = new ContentValues();
        contact.put(SipContacts.NAME, "peer");
        contact.put(SipContacts.NUMBER, PEER);
        contact.put(SipContacts.MIXUN_NUMBER, PEER);
        // The contact row's id and number are what the details screen is opened with; the id goes
        // in as an int extra.
        long id = ContentUris.parseId(app.getContentResolver().insert(SipContacts.CONTENT_URI, contact));
        ContactsDetailsActivity details = Robolectric.buildActivity(ContactsDetailsActivity.class,
                new Intent(app, ContactsDetailsActivity.class).putExtra("EXTRA_ACCOUNT_ID", (int) id)
                        .putExtra("EXTRA_MIXUN_NUMBER", PEER)).setup().get();
        // The private field holds the first call details the fragment loaded; reflection reads it.
        Field shown = ContactsDetailsFragment.class.getDeclaredField("firstDetails");
        shown.setAccessible(true);
        PhoneCallDetails call = (PhoneCallDetails) shown.get(
                details.getSupportFragmentManager().findFragmentById(R.id.frame_detail_message));
        // Exactly one call type, outgoing, and the final status 200 of the call just made.
        assertArrayEquals(new int[] {CallLog.Calls.OUTGOING_TYPE}, call.callTypes);
        assertEquals(200, call.statusCode);
    }

    @Test
    public void clientCertificateTheCaDidNotSignIsRefused() throws Exception {
        // Run first so the paths of the key files exist and are stored; their contents are then
        // overwritten.
        storeLogin();
        // a key and certificate made here take the place of those sign-in fetched
        File own = new File(app.getCacheDir(), "own.p12");
        // The JDK's own keytool makes a fresh self-signed RSA pair with CN set to the account
        // number, so no CA from sign-in signed it.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "own", "-keyalg", "RSA", "-dname", "CN=" + ME, "-keystore", own.getPath(),
                "-storetype", "PKCS12", "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(own)) {
            store.load(in, "secret".toCharArray());
        }
        PrivSPUtils sp = PrivSPUtils.getInstance(app);
        // Written over the files sign-in stored, so the settings still name them and the service
        // reads the new key pair.
        pem(sp.getCertFile(), "CERTIFICATE", store.getCertificate("own").getEncoded());
        pem(sp.getPrivkeyFile(), "PRIVATE KEY", store.getKey("own", "secret".toCharArray()).getEncoded());

        // startMainScreen, not mainScreen, because mainScreen would wait for a registration that
        // never comes.
        startMainScreen();
        // The offline notification is the visible sign that the server refused the registration.
        Wait.until("the offline notification", () -> notification(OFFLINE) != null);
        assertFalse(sip.isRegistered(ME));
    }

    @Test
    public void restartRegistersWithTheCertificateTheSettingsNameNow() throws Exception {
        mainScreen();
        // another certificate the stand-in CA signed, as a second sign-in fetches it
        String[] fetched = StubServers.get().company().keyFiles(ABSENT);
        String[] paths = new String[3];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = app.getFilesDir() + "/second-" + i + ".pem";
            Base64.decodeToFile(fetched[i], paths[i]);
        }
        // Only the settings point at the new files; the stored login still names the first ones.
        SipSettings.init(app, paths[0], paths[1], paths[2]);
        Certificate second = certificate(paths[1]);
        // The restart broadcast makes the service register again, reading the certificate from the
        // settings.
        app.sendBroadcast(new Intent(SipService.ACTION_SIP_REQUEST_RESTART));
        // The REGISTER must carry the second certificate before the account counts as registered
        // again.
        Wait.until("the REGISTER with the new certificate", () -> second.equals(sip.getTlsClientCertificate("REGISTER")));
        Wait.until("the SIP registration", () -> sip.isRegistered(ME));
    }

    @Test
    public void incomingCallOpensTheCallScreenAndIsDeclinedFromItsAnswerControls() throws Exception {
        mainScreen();
        peer.call(ME);
        ActivityController<InCallActivity> screen = callScreen();
        // An incoming call opens the screen with its answer controls visible and the incoming
        // status.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.inCallAnswerControls).getVisibility());
        assertEquals(app.getString(R.string.call_state_incoming), status(screen));

        screen.get().findViewById(R.id.incall_answer_decline).performClick();
        assertTrue(peer.waitForState("ended", 5000));
        // Declining answers the INVITE with SIP 486, which the peer sees as its last status.
        assertEquals(486, peer.getLastStatus());
        // The call is logged as incoming with that 486.
        Wait.until("the call-log row", () -> callLog(CallLog.Calls.INCOMING_TYPE, 486));
        Wait.until("the secure-call flag cleared", () -> !new PhoneStatusManager(app).isSecphoneUse());
    }

    @Test
    public void callToAnUnregisteredNumberEndsWithItsStatus() {
        MainActivity main = mainScreen();
        main.findViewById(R.id.priv_main_tab_dialpad).performClick();
        dial(main, ABSENT);
        ActivityController<InCallActivity> screen = callScreen();
        // SIP 480 is the final status for the unregistered callee; it is logged as an outgoing
        // row.
        Wait.until("the call-log row", () -> callLog(CallLog.Calls.OUTGOING_TYPE, 480));
        // the screen turns to leaving a voice message
        String noAnswer = app.getString(R.string.incall_voice_no_answer);
        // The status text changes to the voice-message prompt, which arrives by new intent, hence
        // follow.
        follow(screen, "the failed call shown", () -> noAnswer.equals(status(screen)));
        Wait.until("the secure-call flag cleared", () -> !new PhoneStatusManager(app).isSecphoneUse());
    }

    @Test
    public void answeredIncomingCallClosesItsScreenWhenTheOtherSideHangsUp() throws Exception {
        mainScreen();
        peer.call(ME);
        ActivityController<InCallActivity> screen = callScreen();
        screen.get().findViewById(R.id.incall_answer_take).performClick();
        // Tapping take must confirm the call on the peer's side too.
        assertTrue(peer.waitForState("confirmed", 5000));
        String confirmed = app.getString(R.string.call_state_confirmed);
        follow(screen, "the answered call shown", () -> confirmed.equals(status(screen)));
        // Once the call is answered the answer controls are hidden.
        assertEquals(View.GONE, screen.get().findViewById(R.id.inCallAnswerControls).getVisibility());

        peer.hangup();
        // A hangup from the other side finishes the screen by itself, with no tap.
        Wait.until("the screen closed", () -> screen.get().isFinishing());
        Wait.until("the call-log row", () -> callLog(CallLog.Calls.INCOMING_TYPE, 200));
    }

    @Test
    public void callTheOtherSideGivesUpIsLoggedAndNotifiedAsMissed() throws Exception {
        mainScreen();
        peer.call(ME);
        // The call is still early, not answered, when the peer cancels it, so it ends with 487 and
        // is logged as missed.
        assertTrue(peer.waitForState("early", 5000));
        peer.hangup();
        Wait.until("the missed call row", () -> callLog(CallLog.Calls.MISSED_TYPE, 487));
        Wait.until("the missed call notification", () -> notification("未接来电") != null);
        // The missed-call notification's text is the caller's number.
        assertEquals(PEER, notification("未接来电").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void registrationStateIsShownFromTheSettingsAndAfterARefusal() {
        MainActivity main = mainScreen();
        // No online notification is shown until the setting switch is turned on.
        assertNull(notification(ONLINE));
        main.findViewById(R.id.priv_main_tab_setting).performClick();
        main.findViewById(R.id.priv_setting_online_notification).performClick();
        Wait.until("the online notification", () -> notification(ONLINE) != null);
        // A second tap on the same switch removes the notification again.
        main.findViewById(R.id.priv_setting_online_notification).performClick();
        Wait.until("the notification hidden", () -> notification(ONLINE) == null);

        // the SIP server no longer takes the account's password; the app asks its service to register again
        sip.addUser(ME, "changed");
        try {
            app.sendBroadcast(new Intent(SipService.ACTION_SIP_REQUEST_RESTART));
            Wait.until("the offline notification", () -> notification(OFFLINE) != null);
            // The profile of the stored account id is not valid for calls after the refusal; -1 is
            // the default passed when no id is stored.
            assertFalse(AccountListUtils.getSipProfileState(app, PrivSPUtils.getInstance(app).getAccountId(-1))
                    .isValidForCall());
        } finally {
            // Restores the account even if an assertion fails, since later tests share the server.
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
        // Speaker and mute taps reach AudioManager at once, with no service round trip.
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(audio.isMicrophoneMute());
        screen.get().findViewById(R.id.incall_card_hold).performClick();
        // The held status is the confirmed text with the held suffix appended; the hold button
        // then reads unhold.
        String held = confirmed + app.getString(R.string.incall_held);
        follow(screen, "the held call shown", () -> held.equals(status(screen)));
        assertEquals(app.getString(R.string.incall_unhold),
                ((TextView) screen.get().findViewById(R.id.incall_card_hold)).getText().toString());

        screen.get().findViewById(R.id.incall_card_hangup).performClick();
        assertTrue(peer.waitForState("ended", 5000));
        // After the hangup the speaker and mute states are restored to off.
        Wait.until("the audio given back", () -> !audio.isSpeakerphoneOn() && !audio.isMicrophoneMute());
    }

    @Test
    public void dialpadCallsOnlyElevenDigitNumbersOtherThanTheOwnOne() {
        MainActivity main = mainScreen();
        main.findViewById(R.id.priv_main_tab_dialpad).performClick();
        // Ten digits, one short of a full number, gives the length toast and starts no call.
        dial(main, PEER.substring(1));
        assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
        // A long press on delete clears the entry, so the next dial starts empty.
        main.findViewById(R.id.deleteButton).performLongClick();
        dial(main, ME);
        // Calling one's own number gives the failure toast.
        assertEquals("呼叫失败!", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper runs any posted start; no activity may have been started.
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
        // The positive button only closes the warning; no call is placed.
        warning.findViewById(R.id.positiveButton).performClick();
        assertFalse(warning.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Tapping call again shows the warning once more; its negative button, labelled for
        // calling, is the one that places the call.
        main.findViewById(R.id.priv_dialpad_call).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("拨打", ((TextView) again.findViewById(R.id.negativeButton)).getText().toString());
        again.findViewById(R.id.negativeButton).performClick();
        assertTrue(peer.waitForState("ringing", 5000));
        callScreen();
        // The peer refuses with 486, which must be logged as an outgoing row with that status.
        peer.reject(486);
        Wait.until("the call-log row", () -> callLog(CallLog.Calls.OUTGOING_TYPE, 486));
    }

    @Test
    public void outgoingAndWaitingScreensRunByTheirIntents() {
        // A csip: URI carries the number to call, which the outgoing screen shows as the contact
        // name.
        N_CallOutActivity out = Robolectric.buildActivity(N_CallOutActivity.class,
                new Intent(Intent.ACTION_CALL, Uri.parse("csip:" + PEER))).setup().get();
        assertEquals(PEER, ((TextView) out.findViewById(R.id.contact_name)).getText().toString());
        // With no number in the intent the screen finishes at once.
        assertTrue(Robolectric.buildActivity(N_CallOutActivity.class, new Intent(Intent.ACTION_CALL)).setup().get()
                .isFinishing());

        WaitCallActivity waiting = Robolectric.buildActivity(WaitCallActivity.class).setup().get();
        // The close event's reason is shown as a toast after the waiting screen finishes.
        MainApplication.getInstance().sendEvent(new Intent("wait_call_dialog_close").putExtra("reason", "busy"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(waiting.isFinishing());
        assertEquals("busy", ShadowToast.getTextOfLatestToast());
    }

    /** The program's start with a stored login, registered with the SIP stand-in. */
    private MainActivity mainScreen() {
        // A stored login makes Welcome go straight to the main screen.
        storeLogin();
        MainActivity screen = startMainScreen();
        Wait.until("the SIP registration", () -> sip.isRegistered(ME));
        return screen;
    }

    /** The program's start with the SIP service up (started at boot): Welcome opens the main screen, which switches the account on. */
    private MainActivity startMainScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE);
        // The created service's binder is registered so bindService from the app reaches this
        // instance, which teardown destroys.
        sipService = Robolectric.buildService(SipService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
                sipService.get().onBind(null));

        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        // Welcome must start MainActivity; that intent then builds the main screen.
        Intent main = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** What the sign-in (AfterWelcomeActivity, AccountUtil.login, MainActivity) leaves behind. */
    private void storeLogin() {
        PrivSPUtils sp = PrivSPUtils.getInstance(app);
        // Clears whatever an earlier test stored before writing the login.
        sp.clearAndCmtEdit();
        sp.setPhone(ME);
        sp.setSipServerIp(SIP_SERVER);
        // A fresh random public key, hex-encoded; only its presence is needed here.
        sp.setSecretServerPublicKey(Encoder.HEX.encode(new KeyPair().getPublicKey().toBytes()));
        // The account row is created first and its id stored, so the service registers this
        // account.
        sp.setAccountId(AccountUtil.createAccount(app, false, ME, AUTH, SIP_SERVER).id);
        sp.setLoginNewpassword(AUTH);
        // File names follow the pattern server-address-client-kind-number, one each for CA,
        // certificate and key.
        String files = app.getFilesDir() + "/" + SIP_SERVER + "-client-";
        String[] paths = {files + "ca-" + ME + ".crt", files + "crt-" + ME + ".crt", files + "key-" + ME + ".key"};
        // Each of the three files comes from the company server as Base64 text, decoded into a
        // file.
        String[] fetched = StubServers.get().company().keyFiles(ME);
        try {
            for (int i = 0; i < paths.length; i++) {
                Base64.decodeToFile(fetched[i], paths[i]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        sp.setCaListFile(paths[0]);
        sp.setCertFile(paths[1]);
        sp.setPrivkeyFile(paths[2]);
        // Points the SIP settings at the same three files sign-in would.
        SipSettings.init(app, paths[0], paths[1], paths[2]);
        // Each version key is stored with its own name as its value.
        for (String v : new String[] {"v_0_0_7", "v_2_0_1", "v_0_2_4"}) {
            sp.setString(v, v);
        }
        sp.setIsAlreadyBund(true);
    }

    /**
     * Taps each digit key, then call; only digit characters work, since each picks keys[c - '0'],
     * as '3' gives keys[3].
     */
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
        // The service starts the screen from its own thread, so this polls until a started
        // activity appears.
        Wait.until("the call screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Only an ACTION_INCALL intent is accepted as a call screen.
        assertEquals(SipService.ACTION_INCALL, intent.getAction());
        screens.add(Robolectric.buildActivity(InCallActivity.class, intent).setup());
        return screens.get(screens.size() - 1);
    }

    /** Waits for done while handing the screen the intents the SIP service sends it (single top). */
    private void follow(ActivityController<InCallActivity> screen, String what, BooleanSupplier done) {
        Wait.until(what, () -> {
            // Each poll drains every started activity; incall intents go to the open screen as new
            // intents, others are dropped.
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
            // Notifications without a title are skipped.
            String shown = n.extras.getString(Notification.EXTRA_TITLE);
            if (shown != null && shown.endsWith(title)) {
                return n;
            }
        }
        return null;
    }

    private static Certificate certificate(String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            // Parses the X.509 certificate in the file, PEM or DER, so it can be compared with the
            // one the server saw.
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private static void pem(String path, String type, byte[] der) throws Exception {
        // The DER bytes go into the PEM armour; the MIME encoder breaks the Base64 into lines of
        // 76 characters.
        Files.write(Paths.get(path), ("-----BEGIN " + type + "-----\n" + java.util.Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END " + type + "-----\n").getBytes(StandardCharsets.US_ASCII));
    }

    /** One row of the call, its number as <sip:N@VPN address>. */
    private boolean callLog(int type, int status) {
        // Matches rows by type, final status and a number of the form <sip:N@VPN address>; true
        // only when exactly one row matches, so a second matching call makes it false.
        try (Cursor c = app.getContentResolver().query(SipManager.CALLLOG_URI, null, "type=? AND status_code=? AND number LIKE ?",
                new String[] {String.valueOf(type), String.valueOf(status), "<sip:%@" + SipManager.VPN_IP + ">"}, null)) {
            return c.getCount() == 1;
        }
    }
}
