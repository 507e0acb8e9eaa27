/*
 * Drives voice messages end to end under Robolectric. Each test signs a distinct phone number in
 * through the login screens, records on the in-call screen in mode 5, and checks the provider row,
 * the sealed file and the company server's pending count. The WebSocket link service is built by
 * hand from the intent the main screen started, so each test decides when upload and download
 * happen. Each test destroys the link when it is done. Background work is awaited by polling
 * through Wait.until and pause. Distinct numbers keep the server's per-user counts apart.
 */
package org.rennenix.priv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennenix.priv.api.SipVoiceMessage;
import org.rennenix.priv.audio.AbstractPlayer;
import org.rennenix.priv.audio.AudioFile;
import org.rennenix.priv.audio.AudioFilePlayer;
import org.rennenix.priv.bean.SimpleSipCall;
import org.rennenix.priv.cloud.AfterWelcomeActivity;
import org.rennenix.priv.service.SipService;
import org.rennenix.priv.service.WSKeepService;
import org.rennenix.priv.ui.LoginActivity;
import org.rennenix.priv.ui.MainActivity;
import org.rennenix.priv.ui.incall.InCallActivity;
import org.rennenix.priv.utils.AccountListUtils;
import org.rennenix.priv.utils.crypt.Cryptor;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.priv.ws.WSClient;
import org.rennenix.stub.server.CompanyServer;
import org.rennenix.stub.server.StubServers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Voice messages: recorded and sent through the storage and WebSocket stand-ins, received, listed and played. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {

    /**
     * An instance field, so each test reads the application Robolectric provides for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The stand-ins once per class (start() returns the running set; started from @BeforeClass they answer no
     * request), and the web service built afresh as in a new process, with this run's server key.
     */
    @Before
    public void startServers() throws Exception {
        StubServers.start();
        // Clears the web service instance, so the next use builds a new one with the running
        // servers' key.
        SecureWebService.killInstance();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    @Test
    public void recordedMessageIsEncryptedQueuedAndThenUploadedAndSentToThePeer() throws Exception {
        signIn("13900000101");
        Cursor row = recordAndSend("13900000102");
        File file = new File(row.getString(row.getColumnIndex("local_address")));
        assertEquals(SipVoiceMessage.ACTION_SEND, row.getInt(row.getColumnIndex("action")));
        assertEquals(0, row.getInt(row.getColumnIndex("upload_state")));
        // The key column holds Base64 of the key text, and Cryptor takes that text.
        String key = new String(Base64.decode(row.getString(row.getColumnIndex("key")), Base64.DEFAULT));
        row.close();
        byte[] sealed = Files.readAllBytes(file.toPath());
        // The sealed file is a whole number of 48-byte units.
        assertTrue(sealed.length > 0 && sealed.length % 48 == 0);
        // Decrypting the first 48-byte unit with the row's key gives 40 bytes.
        assertEquals(40, new Cryptor(key).decrypt(Arrays.copyOf(sealed, 48)).length);
        // With no link running, nothing has reached the server yet; the row waits with
        // upload_state 0.
        assertEquals(0, company().pendingMessages("13900000102"));
        // The storage count is kept from earlier tests, so only the difference is checked.
        int stored = StubServers.get().storage().size();

        // Starting the link is what sends the queued row: upload, relay to the peer, then removal
        // of the row.
        ServiceController<WSKeepService> link = startLink();
        Wait.until("the message to reach the peer", () -> company().pendingMessages("13900000102") == 1);
        Wait.until("the sent row to go", () -> voiceRows() == 0);
        assertEquals(stored + 1, StubServers.get().storage().size());
        // The local sealed file is deleted once the message is sent.
        assertFalse(file.exists());
        link.destroy();
    }

    @Test
    public void newRecordingKeyKeepsEveryByteOfItsRandomDigest() {
        String key = new String(Base64.decode(new AudioFile(null).getKeyBase64(), Base64.DEFAULT));
        // The test passes only if decoding the key bytes as text produced no U+FFFD replacement
        // character.
        assertFalse(key.contains("\uFFFD"));
    }

    @Test
    public void waitingMessageIsListedDownloadedNotifiedPlayedAndMarkedRead() throws Exception {
        signIn("13900000201");
        Cursor sent = recordAndSend("13900000202");
        byte[] sealed = Files.readAllBytes(new File(sent.getString(sent.getColumnIndex("local_address"))).toPath());
        sent.close();
        ServiceController<WSKeepService> link = startLink();
        Wait.until("the message to reach the peer", () -> company().pendingMessages("13900000202") == 1);
        // The sender's link is destroyed before the peer signs in, so that only the peer's link
        // fetches the message.
        link.destroy();

        MainActivity main = signIn("13900000202");
        link = startLink();
        // The receiving link opens the in-call screen through the application context, so the
        // intent is read from the application shadow.
        Wait.until("the in-call screen for the message", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent incoming = shadowOf(app).getNextStartedActivity();
        assertEquals(4, incoming.getIntExtra("mode", 0));
        // The server's copy is removed only after the download.
        Wait.until("the server copy to go", () -> company().pendingMessages("13900000202") == 0);
        assertTrue(notified("语音留言", "1 条新留言"));
        Cursor row = app.getContentResolver().query(SipVoiceMessage.VOICE_MESSAGE_URI, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("13900000201", row.getString(row.getColumnIndex("from_name")));
        assertEquals(SipVoiceMessage.ACTION_RECEIVE, row.getInt(row.getColumnIndex("action")));
        assertEquals(0, row.getInt(row.getColumnIndex("read_state")));
        // The received file is byte-identical to the sender's sealed file, so it is stored still
        // encrypted.
        assertArrayEquals(sealed, Files.readAllBytes(new File(row.getString(row.getColumnIndex("local_address"))).toPath()));
        row.close();

        // The screen is built from the same intent the link started, as the system would start it.
        InCallActivity screen = Robolectric.buildActivity(InCallActivity.class, incoming).setup().get();
        screen.findViewById(R.id.incall_answer_take).performClick();
        TextView status = (TextView) screen.findViewById(R.id.activeCallsGrid).findViewById(R.id.incall_card_status);
        Wait.until("the message to be played", () -> status.getText().toString().equals(app.getString(R.string.incall_voice_played)));
        // Playing through the in-call screen sets read_state to 1 on the row.
        Wait.until("the message to be marked read", () -> voiceRows("read_state=?", "1") == 1);

        // Opens the voice tab; its fragment is found by the tag "voice".
        main.findViewById(R.id.priv_main_top_voice).performClick();
        Wait.until("the voice list", () -> voiceList(main) != null && voiceList(main).getCount() == 1);
        View item = voiceList(main).getAdapter().getView(0, null, voiceList(main));
        assertEquals("13900000201", ((TextView) item.findViewById(R.id.tv_item_voice_from)).getText().toString());
        // The unread marker is gone because the row was marked read above.
        assertEquals(View.GONE, item.findViewById(R.id.tv_item_voice_unread).getVisibility());
        link.destroy();
    }

    @Test
    public void refusedPermissionCancelAndRetakeLeaveOnlyTheSentRecording() throws Exception {
        signIn("13900000301");
        // Denied first, so the first record click must ask for the permission.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        InCallActivity screen = recorder("13900000302");
        screen.findViewById(R.id.incall_card_record).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // Robolectric does not answer permission requests itself, so the test delivers the denial
        // to the screen.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(app.getString(R.string.incall_no_permission), ShadowToast.getTextOfLatestToast());
        File folder = new File(AppConfig.DEFAULT_VOICE_FILE_SELF);
        // Counts the files already in the own-recordings folder, because earlier tests may have
        // left some.
        int before = takes(folder);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.findViewById(R.id.incall_card_record).performClick();
        pause(500);
        // Cancel finishes the screen and leaves neither a new file nor a row.
        screen.findViewById(R.id.incall_card_cancel).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(before, takes(folder));
        assertEquals(0, voiceRows());

        screen = recorder("13900000302");
        screen.findViewById(R.id.incall_card_record).performClick();
        pause(300);
        // A second click stops the take, and the third starts a retake. After send, only one new
        // file and one row remain.
        screen.findViewById(R.id.incall_card_record).performClick();
        screen.findViewById(R.id.incall_card_record).performClick();
        pause(300);
        screen.findViewById(R.id.incall_card_send).performClick();
        assertEquals(before + 1, takes(folder));
        assertEquals(1, voiceRows());
    }

    @Test
    public void rightKeyPlaysWithProgressWrongKeyFailsToDecryptMissingFileDoesNotStart() throws Exception {
        signIn("13900000401");
        Cursor row = recordAndSend("13900000402");
        String path = row.getString(row.getColumnIndex("local_address"));
        String key = new String(Base64.decode(row.getString(row.getColumnIndex("key")), Base64.DEFAULT));
        int length = Integer.parseInt(row.getString(row.getColumnIndex("duration")));
        row.close();

        // A full playback with the right key reports at least five progress marks before the stop
        // mark.
        assertTrue(play(path, key, length) >= 5);
        // a wrong key fails on the first block (a random block passes the padding check once in 256)
        assertTrue(play(path, key + "x", length) <= 1);
        // A missing file makes play() return false at once rather than start.
        assertFalse(new AudioFilePlayer().play(app, path + ".missing", key, null, null, 0, length));
    }

    @Test
    public void malformedEscapingOrMissingMessagesAreNotSavedAndStayOnTheServer() throws Exception {
        String peer = "13900000502";
        signIn("13900000501");
        recordAndSend(peer).close();
        ServiceController<WSKeepService> link = startLink();
        Wait.until("the good message on the server", () -> company().pendingMessages(peer) == 1);
        // These three messages use the same fixed key and nonce texts. The first has no "|length"
        // part. The second names a path that climbs out of the folder. The third has a length but
        // names a random id the storage does not hold.
        WSClient.getClient().message(peer, "no-length", "a2V5", "bm9uY2U=");
        WSClient.getClient().message(peer, "../../escaped|1000", "a2V5", "bm9uY2U=");
        WSClient.getClient().message(peer, UUID.randomUUID() + "|1000", "a2V5", "bm9uY2U=");
        Wait.until("all four on the server", () -> company().pendingMessages(peer) == 4);
        link.destroy();

        signIn(peer);
        link = startLink();
        Wait.until("the good message saved", () -> voiceRows() == 1);
        // Gives the client time to save anything it wrongly accepted before the counts are
        // checked.
        pause(2500);
        assertEquals(1, voiceRows());
        // Only the good message is removed from the server; the three rejected ones stay there.
        assertEquals(3, company().pendingMessages(peer));
        // The escaping name created no file outside the received-messages folder.
        assertFalse(new File(AppConfig.DEFAULT_VOICE_FILE_OTHERS + "../../escaped").exists());
        int screens = 0;
        // Drains every started activity and counts the in-call action; only the good message opens
        // a screen.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            screens += "org.rennenix.priv.phone.action.INCALL".equals(i.getAction()) ? 1 : 0;
        }
        assertEquals(1, screens);
        link.destroy();
    }

    @Test
    public void messageArrivingOnTheOpenLinkIsDownloadedAtOnce() throws Exception {
        // The message is sent to the signed-in user's own number, so it comes back over the link
        // that is already open.
        String me = "13900000601";
        signIn(me);
        ServiceController<WSKeepService> link = startLink();
        recordAndSend(me).close();
        // Waits for a row with action 1.
        Wait.until("the message relayed back and saved", () -> voiceRows("action=?", "1") == 1);
        Wait.until("the in-call screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(4, shadowOf(app).getNextStartedActivity().getIntExtra("mode", 0));
        Wait.until("the server copy to go", () -> company().pendingMessages(me) == 0);
        link.destroy();
    }

    @Test
    public void messageRecordedWithTheLinkOpenIsUploadedAndSentOnce() throws Exception {
        String peer = "13900000802";
        signIn("13900000801");
        ServiceController<WSKeepService> link = startLink();
        // Taken after the link is up, so the count covers only this test's upload.
        int stored = StubServers.get().storage().size();
        recordAndSend(peer).close();
        Wait.until("the message to reach the peer", () -> company().pendingMessages(peer) == 1);
        // The extra wait lets any second upload or send show up before the counts are checked.
        pause(2000);
        assertEquals(stored + 1, StubServers.get().storage().size());
        // Still one pending message after the wait, so the message was sent once.
        assertEquals(1, company().pendingMessages(peer));
        link.destroy();
    }

    @Test
    public void messageRecordedAfterTheLinkDropsWaitsForItsReturn() throws Exception {
        String peer = "13900000702";
        signIn("13900000701");
        // A one-element array, because the anonymous receiver cannot assign a local variable.
        boolean[] alive = new boolean[1];
        // The KEEP_ALIVE broadcast shows that the link has come up at least once.
        MainApplication.getInstance().onEvent(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                alive[0] = true;
            }
        }, new IntentFilter(MainApplication.KEEP_ALIVE));
        ServiceController<WSKeepService> link = startLink();
        Wait.until("the link", () -> alive[0]);
        // The link is destroyed before recording, so the new row stays queued with upload_state 0.
        link.destroy();
        recordAndSend(peer).close();
        pause(2000);
        assertEquals(1, voiceRows("upload_state=?", "0"));
        assertEquals(0, company().pendingMessages(peer));

        // Built from a new intent, because startLink() already consumed the one the main screen
        // started; the start id is 2.
        link = Robolectric.buildService(WSKeepService.class, new Intent(app, WSKeepService.class)).create().startCommand(0, 2);
        Wait.until("the message to reach the peer", () -> company().pendingMessages(peer) == 1);
        Wait.until("the sent row to go", () -> voiceRows() == 0);
        link.destroy();
    }

    private static CompanyServer company() {
        return StubServers.get().company();
    }

    /** Signs in through the login screens and opens the main screen (its WebSocket link not yet started). */
    private MainActivity signIn(String phone) {
        // Grants every permission the login, recording and SIP paths check, so no permission
        // request interrupts the flow.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.USE_SIP);
        // Registers the number on the company server, so the SMS login accepts it.
        company().addUser(phone, CompanyServer.ROLE_USER);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        View check = login.findViewById(R.id.tv_check);
        check.performClick();
        // Waits until the SMS server holds a code and the check button is disabled, which shows
        // the request went through.
        Wait.until("the SMS code", () -> StubServers.get().sms().lastCode(phone) != null && !check.isEnabled());
        ((EditText) login.findViewById(R.id.et_identity_code)).setText(StubServers.get().sms().lastCode(phone));
        login.findViewById(R.id.tv_finished).performClick();
        // Builds AfterWelcomeActivity from the intent the login started. Its go-main button then
        // starts MainActivity.
        Robolectric.buildActivity(AfterWelcomeActivity.class, nextActivity(AfterWelcomeActivity.class)).setup().get()
                .findViewById(R.id.login_after_go_main).performClick();
        Intent main = nextActivity(MainActivity.class);
        // Makes the main screen's bind to SipService receive the binder of a real, created
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
                Robolectric.buildService(SipService.class).create().get().onBind(new Intent(app, SipService.class)));
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    private Intent nextActivity(Class<?> cls) {
        // peek leaves the intent queued, and get then removes it, so the next wait sees the
        // following activity.
        Wait.until(cls.getSimpleName(), () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Runs the WebSocket link service the main screen started. */
    private ServiceController<WSKeepService> startLink() {
        // Discards other started services until WSKeepService's intent is found. The ones skipped
        // are consumed from the queue.
        Intent keep = shadowOf(app).getNextStartedService();
        while (keep != null && (keep.getComponent() == null
                || !WSKeepService.class.getName().equals(keep.getComponent().getClassName()))) {
            keep = shadowOf(app).getNextStartedService();
        }
        assertNotNull(keep);
        // Runs creation and one start command with start id 1.
        return Robolectric.buildService(WSKeepService.class, keep).create().startCommand(0, 1);
    }

    /** The in-call screen in mode 5, started as the contact screens start it (baseMakeVoiceMsgCall). */
    private InCallActivity recorder(String peer) {
        Intent intent = new Intent("org.rennenix.priv.phone.action.INCALL");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The call carries the peer number in its first three fields and the current account's id
        // cast to int.
        intent.putExtra("simpleSipCall", new SimpleSipCall(peer, peer, peer, (int) AccountListUtils.getCurrAccount(app).id, false));
        intent.putExtra("mode", 5);
        return Robolectric.buildActivity(InCallActivity.class, intent).setup().get();
    }

    /** Records about a second for peer and sends it; returns its row. */
    private Cursor recordAndSend(String peer) {
        InCallActivity screen = recorder(peer);
        screen.findViewById(R.id.incall_card_record).performClick();
        // About 1.2 s of recording before send.
        pause(1200);
        screen.findViewById(R.id.incall_card_send).performClick();
        assertTrue(screen.isFinishing());
        // The sent row is found by matching from_name against the peer number.
        Cursor row = app.getContentResolver().query(SipVoiceMessage.VOICE_MESSAGE_URI, null, "from_name=?",
                new String[] { peer }, null);
        assertTrue(row.moveToFirst());
        return row;
    }

    /** Plays a file as the list and the in-call screen do, to its end; returns the progress reports before it. */
    private int play(String path, String key, int length) {
        List<Integer> marks = new ArrayList<>();
        boolean[] finished = new boolean[1];
        AudioFilePlayer player = new AudioFilePlayer();
        player.setPlayFinishListener(() -> finished[0] = true);
        // The handler runs on the main looper and collects each message's arg1 as a progress mark.
        assertTrue(player.play(app, path, key, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                marks.add(msg.arg1);
            }
        }, null, 0, length));
        // Waits for both the finish callback and the stop mark, so the returned index counts every
        // mark before the stop.
        Wait.until("the end of playback", () -> finished[0] && marks.contains(AbstractPlayer.MARK_STOP));
        // The index of the stop mark equals the number of marks reported before it.
        return marks.indexOf(AbstractPlayer.MARK_STOP);
    }

    private static void pause(long ms) {
        // Polls until the wall clock passes end, so the wait lasts at least ms milliseconds.
        long end = System.currentTimeMillis() + ms;
        Wait.until(ms + " ms", () -> System.currentTimeMillis() > end);
    }

    private int voiceRows(String where, String... args) {
        // try-with-resources closes the cursor after counting.
        try (Cursor c = app.getContentResolver().query(SipVoiceMessage.VOICE_MESSAGE_URI, null, where, args, null)) {
            return c.getCount();
        }
    }

    private int voiceRows() {
        // A null selection with no arguments counts every row.
        return voiceRows(null);
    }

    private static int takes(File folder) {
        // File.list() returns null when the folder does not exist, which counts as zero takes.
        String[] names = folder.list();
        return names == null ? 0 : names.length;
    }

    private boolean notified(String title, String text) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Both the title and the text must match exactly.
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))
                    && text.equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                return true;
            }
        }
        return false;
    }

    private static ListView voiceList(MainActivity main) {
        android.support.v4.app.Fragment page = main.getSupportFragmentManager().findFragmentByTag("voice");
        // Returns null until the fragment exists and has created its view, so callers poll it.
        return page == null || page.getView() == null ? null : (ListView) page.getView().findViewById(android.R.id.list);
    }
}
