package org.rennenix.priv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennenix.priv.api.SipManager;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.api.SipProfileState;
import org.rennenix.priv.audio.AbstractPlayer;
import org.rennenix.priv.contacts.SipContacts;
import org.rennenix.priv.audio.AudioStreamCryptedPlayer;
import org.rennenix.priv.audio.AudioStreamCryptedRecorder;
import org.rennenix.priv.ui.calllog.CallLogLoader;
import org.rennenix.priv.utils.AccountListUtils;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.T9Utils;
import org.rennenix.priv.utils.account.AccountUtil;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** The app's database as the sign-in, call log and voice message jobs use it. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private static final String PHONE = "13812345678";
    private static final String SERVER = "127.0.0.1";

    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void accountCreatedAtSignInIsFoundAgainWithItsSipPasswordHash() throws Exception {
        PrivSPUtils.getInstance(app).setSipServerIp(SERVER);
        SipProfile created = AccountUtil.createAccount(app, false, PHONE, "s3cret", SERVER);
        PrivSPUtils.getInstance(app).setAccountId(created.id);

        SipProfile current = AccountListUtils.getCurrAccount(app);
        assertEquals(created.id, current.id);
        assertEquals(PHONE, current.username);
        assertEquals("<sip:" + PHONE + "@" + SERVER + ">", current.acc_id);
        assertEquals(sha256Hex(sha256Hex("s3cret") + PHONE), current.data);
        assertNull(AccountListUtils.isAccountExit(app, created.id + 1));

        // no registration reported yet; then the SIP service reports twice, the last report counts
        assertNull(AccountListUtils.getSipProfileState(app, created.id));
        resolver.insert(SipProfile.ACCOUNT_STATUS_URI,
                new SipProfileState(created.id, PHONE, true, 408, "Request Timeout").getAsContentValues());
        resolver.insert(SipProfile.ACCOUNT_STATUS_URI,
                new SipProfileState(created.id, PHONE, true, 200, "OK").getAsContentValues());
        assertTrue(AccountListUtils.getSipProfileState(app, created.id).isValidForCall());

        // a second sign-in replaces the stored one; the old id then falls back to the stored account
        AccountUtil.deleteAccount(app, created.id);
        assertNull(AccountListUtils.getCurrAccount(app));
        SipProfile again = AccountUtil.createAccount(app, false, PHONE, "s3cret", SERVER);
        assertEquals(again.id, AccountListUtils.getCurrAccount(app).id);
        assertEquals(current.data, AccountListUtils.getCurrAccount(app).data);
    }

    @Test
    public void callLogRowIsListedAndFoundByTheT9KeysOfItsChineseName() {
        PrivSPUtils.getInstance(app).setPhone(PHONE);
        insertCall("王力", "13900001111", PHONE);
        insertCall("张三", "13900002222", "13700000000");

        Cursor all = new CallLogLoader(app, null).loadInBackground();
        assertEquals(1, all.getCount());
        all.moveToFirst();
        assertEquals("王力", all.getString(all.getColumnIndex("name")));
        assertEquals("wangliwl", all.getString(all.getColumnIndex("pinyin")));

        // 926 is "wan" on the dial pad
        Cursor found = new CallLogLoader(app, "926").loadInBackground();
        assertEquals(1, found.getCount());
        found.moveToFirst();
        assertEquals("<sip:13900001111@" + SERVER + ">", found.getString(found.getColumnIndex("number")));
        assertEquals(0, new CallLogLoader(app, "924").loadInBackground().getCount());
        assertEquals(1, new CallLogLoader(app, "139000011").loadInBackground().getCount());
    }

    @Test
    public void recordedVoicePacketsAreEncryptedInBlocksThePlayerDecrypts() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = (short) (8000 * Math.sin(i / 4.0));
                }
                return size;
            }
        });
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        AudioStreamCryptedRecorder recorder = new AudioStreamCryptedRecorder(file, "voice-key", -1, null, false);
        Thread recording = new Thread(recorder);
        recording.start();
        Wait.until("a few recorded packets", () -> file.size() >= 10 * 48);
        recorder.free();
        recording.join(5000);
        byte[] recorded = file.toByteArray();
        assertEquals(0, recorded.length % 48);

        List<Message> played = play("voice-key", recorded);
        assertEquals((recorded.length / 48 + 4) / 5, played.size() - 1);
        assertEquals(AbstractPlayer.MARK_STOP, played.get(played.size() - 1).arg1);
        assertTrue(play("other-key", recorded).size() < played.size());
    }

    @Test
    public void providerRefusesWhatTheJobsNeverWrite() {
        Uri row = resolver.insert(SipManager.CALLLOG_URI, callValues("王力", "13900001111", PHONE));
        try {
            resolver.insert(row, callValues("王力", "13900001111", PHONE));
            fail("insert into a row URI");
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.query(Uri.parse("content://" + SipManager.AUTHORITY + "/nosuchtable"), null, null, null, null);
            fail("query of an unknown table");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(0, resolver.delete(ContentUris.withAppendedId(SipManager.CALLLOG_ID_URI_BASE,
                ContentUris.parseId(row) + 1), null, null));
        resolver.insert(SipManager.CALLLOG_URI, callValues("张三", "13900002222", PHONE));
        // Welcome's clean-up deletes the whole log with a null selection and gets the count
        assertEquals(2, resolver.delete(SipManager.CALLLOG_URI, null, null));
        Cursor c = resolver.query(SipManager.CALLLOG_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        assertNotEquals(null, resolver.getType(row));
        assertFalse(resolver.getType(row).equals(resolver.getType(SipManager.CALLLOG_URI)));
    }

    @Test
    public void listsHearOfTheRowsWrittenToTheirTable() {
        List<Uri> changes = new ArrayList<>();
        resolver.registerContentObserver(SipContacts.CONTENT_URI, true, new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        ContentValues contact = new ContentValues();
        contact.put(SipContacts.NAME, "王力");
        contact.put(SipContacts.NUMBER, "13900001111");
        Uri row = resolver.insert(SipContacts.CONTENT_URI, contact);
        resolver.insert(SipManager.CALLLOG_URI, callValues("王力", "13900001111", PHONE));
        assertEquals(0, resolver.update(ContentUris.withAppendedId(SipContacts.CONTENT_URI, ContentUris.parseId(row) + 1),
                contact, null, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changes.contains(SipContacts.CONTENT_URI));
        assertTrue(changes.contains(row));
        assertEquals(2, changes.size());
    }

    private void insertCall(String name, String number, String owner) {
        resolver.insert(SipManager.CALLLOG_URI, callValues(name, number, owner));
    }

    /** The row InCallActivity writes when a call ends. */
    private static ContentValues callValues(String name, String number, String owner) {
        ContentValues cv = new ContentValues();
        cv.put("number", "<sip:" + number + "@" + SERVER + ">");
        cv.put("date", System.currentTimeMillis());
        cv.put("type", 2);
        cv.put("new", 0);
        cv.put("duration", 5);
        cv.put("status_code", 200);
        cv.put("status_text", "Busy Here");
        cv.put("pinyin", T9Utils.getPinYin(name));
        cv.put("name", name);
        cv.put("numberlabel", "");
        cv.put("numbertype", 2);
        cv.put("phone_number", owner);
        cv.put("account_id", 1L);
        return cv;
    }

    private List<Message> play(String key, byte[] recorded) {
        List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
        new AudioStreamCryptedPlayer(app, key, new ByteArrayInputStream(recorded), -1, handler, null, false).run();
        Wait.until("the end of playing", () -> !messages.isEmpty()
                && messages.get(messages.size() - 1).arg1 == AbstractPlayer.MARK_STOP);
        return messages;
    }

    private static String sha256Hex(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new BigInteger(1, d));
    }
}
