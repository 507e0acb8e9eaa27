/*
 * Drives the app's older sign-in screens under Robolectric against stub servers that are started
 * once for the whole class, so users, invite codes and sent SMS texts persist from test to test.
 * Each test first learns the SIP server through a registration code, then walks the screens by
 * clicking views, following each started intent with next and build. Static app state is cleared
 * before every test. receiveSms fakes an incoming text as a raw GSM PDU, so the app's own SMS
 * parsing fills in codes.
 */
package org.rennenix.priv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import com.xys.libzxing.zxing.activity.CaptureActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.cloud.AfterWelcomeActivity;
import org.rennenix.priv.cloud.SubmitRegisterCodeActivity;
import org.rennenix.priv.cloud.phonelock.SettingLockActivity;
import org.rennenix.priv.cloud.phonelock.utils.DigitalLockUtil;
import org.rennenix.priv.cloud.phonelock.utils.LockPatternUtils;
import org.rennenix.priv.ui.MainActivity;
import org.rennenix.priv.ui.MiXunRegisterActivity;
import org.rennenix.priv.ui.PhoneRegisterActivity;
import org.rennenix.priv.ui.SelLoginModeActivity;
import org.rennenix.priv.utils.AccountListUtils;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.stub.server.CompanyServer;
import org.rennenix.stub.server.StubServers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/** The older sign-in routes: phone + SMS code, MiXun number, and the registration code checked at the center. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OldSignInTest {

    /**
     * Registered as a manager in startServers; tests that log in as a plain user pick unused 139…
     * numbers, so roles given in one test don't clash with another's.
     */
    private static final String MANAGER = "13800000000";
    private static final String MIXUN = "246810";
    /**
     * Shared by every test; calls like role(phone) see users created by earlier tests as well.
     */
    private static CompanyServer company;
    /**
     * Issued once by the manager and used as the registration code in most tests.
     */
    private static String invite;

    @BeforeClass
    public static void startServers() throws Exception {
        // Started once per class, not per test, so stub state accumulates across tests.
        company = StubServers.start().company();
        company.addUser(MANAGER, CompanyServer.ROLE_MANAGER);
        company.addUser(MIXUN, CompanyServer.ROLE_USER);
        invite = company.issueInviteCode(MANAGER);
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    /** The app keeps its preferences and keys in singletons that outlive one test's application. */
    @Before
    public void forgetEarlierSignIns() throws Exception {
        // Nulling these static fields makes the next lookup build a fresh object for the current
        // test's application instead of reusing one bound to an earlier, discarded application.
        clearStatic(PrivSPUtils.class, "privPhoneSp");
        clearStatic(LockPatternUtils.class, "file");
        clearStatic(DigitalLockUtil.class, "file");
        SecureWebService.killInstance();
        // Permissions are granted again before each test because each test runs with a new
        // application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void userLogsInByPhoneWithTheSmsCodeAndIsWelcomed() {
        learnServer(invite);
        String phone = "13900000011";
        Activity login = phoneLogin();
        requestCode(login, R.id.et_phone_number, phone);
        // The code is delivered only through the faked SMS broadcast; the next line checks that
        // the app parsed it into the code field by itself.
        receiveSms("Verification code: " + StubServers.get().sms().lastCode(phone));
        assertEquals(StubServers.get().sms().lastCode(phone), text(login, R.id.et_identity_code));
        login.findViewById(R.id.btn_login).performClick();

        assertEquals(AfterWelcomeActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals(CompanyServer.ROLE_USER, company.role(phone));
        assertEquals(phone, PrivSPUtils.getInstance(login).getPhone());
        assertFalse(PrivSPUtils.getInstance(login).getIsServerManager());
    }

    @Test
    public void codeRequestedBeforeTheLoginScreenIsReopenedStillSignsIn() {
        learnServer(invite);
        String phone = "13900000031";
        // The login screen is abandoned right after the request, while its count-down is still
        // running.
        requestCode(phoneLogin(), R.id.et_phone_number, phone);

        Activity again = Robolectric.buildActivity(PhoneRegisterActivity.class).setup().get();
        assertEquals(phone, text(again, R.id.et_phone_number));
        TextView codeButton = (TextView) again.findViewById(R.id.tv_iden_code_btn);
        // A reopened screen must restore both the number and the running count-down; digits on the
        // button mean the count-down is active.
        Wait.until("the count-down going on", () -> codeButton.getText().toString().matches("\\d+"));
        codeButton.performClick();
        assertTrue("no second code during the count-down", codeButton.getText().toString().matches("\\d+"));
        ((EditText) again.findViewById(R.id.et_identity_code)).setText(StubServers.get().sms().lastCode(phone));
        again.findViewById(R.id.btn_login).performClick();
        assertEquals(AfterWelcomeActivity.class.getName(), next(again).getComponent().getClassName());
        // Exactly one text proves that the click during the count-down sent no second request.
        assertEquals(1, StubServers.get().sms().texts(phone).size());
    }

    @Test
    public void managerWithoutALockSetsOneAndTheRegistrationCodeLaterRestoresIt() {
        learnServer(invite);
        Activity login = phoneLogin();
        requestCode(login, R.id.et_phone_number, MANAGER);
        ((EditText) login.findViewById(R.id.et_identity_code)).setText(StubServers.get().sms().lastCode(MANAGER));
        login.findViewById(R.id.btn_login).performClick();
        Intent lock = next(login);
        assertEquals(SettingLockActivity.class.getName(), lock.getComponent().getClassName());
        // The extra tells the lock screen where to go once the lock is saved.
        assertEquals("go_activity_after_wecome", lock.getStringExtra("GO_ACTIVITY"));
        assertTrue(PrivSPUtils.getInstance(login).getIsServerManager());

        Activity setting = build(lock);
        setting.findViewById(R.id.change_setting_mode).performClick();
        // Idle lets the mode switch finish before the keypad is used.
        shadowOf(Looper.getMainLooper()).idle();
        TextView header = (TextView) setting.findViewById(R.id.tv_header_text);
        typeKeys(setting, "135790");
        // The same six digits are entered twice; the header text changing to the confirm prompt
        // marks the switch from the first entry to the second.
        Wait.until("the confirm step", () -> header.getText().toString()
                .equals(setting.getString(R.string.digital_input_psd_need_to_confirme)));
        typeKeys(setting, "135790");
        Wait.until("the upload", setting::isFinishing);
        assertEquals(AfterWelcomeActivity.class.getName(), next(setting).getComponent().getClassName());

        // on a new phone the lock is gone until the manager's registration code brings it back
        MainApplication.getInstance().getDigitalLockUtil().clearLock();
        assertFalse(MainApplication.getInstance().getDigitalLockUtil().savedDigitalLockExists());
        Activity submit = submitCode(company.regNumber());
        assertEquals(AfterWelcomeActivity.class.getName(), next(submit).getComponent().getClassName());
        assertEquals(MANAGER, PrivSPUtils.getInstance(submit).getPhone());
        assertEquals(company.name(), PrivSPUtils.getInstance(submit).getServerName());
        assertTrue(MainApplication.getInstance().getDigitalLockUtil().savedDigitalLockExists());
        assertTrue(DigitalLockUtil.checkDigitalKey("135790"));
        // A code that differs in just the last digit must fail, so the restored lock matches the
        // exact key.
        assertFalse(DigitalLockUtil.checkDigitalKey("135791"));
    }

    @Test
    public void mixunNumberLoginCreatesTheAccountAndOpensTheMainScreen() {
        learnServer(invite);
        Activity mode = Robolectric.buildActivity(SelLoginModeActivity.class).setup().get();
        mode.findViewById(R.id.mixun_number_login).performClick();
        Activity login = build(next(mode));
        assertEquals(MiXunRegisterActivity.class, login.getClass());
        requestCode(login, R.id.et_mixun_number, MIXUN);
        ((EditText) login.findViewById(R.id.et_identity_code)).setText(StubServers.get().sms().lastCode(MIXUN));
        login.findViewById(R.id.btn_login).performClick();

        Intent main = next(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The key file named in the extra must exist and hold data before the main screen opens.
        assertTrue(new File(main.getStringExtra("keyPath")).length() > 0);
        SipProfile account = AccountListUtils.getCurrAccount(login);
        assertEquals(MIXUN, account.username);
        assertEquals("mixun_register", PrivSPUtils.getInstance(login).getRegisterType());
        assertTrue(PrivSPUtils.getInstance(login).getIsAlreadyBund());
    }

    @Test
    public void phoneLoginRefusesAnUnknownPhoneAndAWrongCode() {
        // The company's registration number works like the invite here; either one names the same
        // SIP server.
        learnServer(company.regNumber());
        Activity login = phoneLogin();
        ((EditText) login.findViewById(R.id.et_phone_number)).setText("13900000021");
        TextView codeButton = (TextView) login.findViewById(R.id.tv_iden_code_btn);
        codeButton.performClick();
        Wait.until("the refusal", () -> "获取验证码失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the button shows its label again instead of a count-down, and the stub
        // never sent a code.
        assertEquals(login.getString(R.string.get_identity_code), codeButton.getText().toString());
        assertNull(StubServers.get().sms().lastCode("13900000021"));

        requestCode(login, R.id.et_phone_number, MANAGER);
        ((EditText) login.findViewById(R.id.et_identity_code)).setText(wrong(StubServers.get().sms().lastCode(MANAGER)));
        login.findViewById(R.id.btn_login).performClick();
        Wait.until("the refused code", () -> "验证码有误，登录失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A wrong code leaves the user on the login screen: nothing is started and the screen
        // stays open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void mixunLoginRefusesAnUnknownNumberAndAWrongCode() {
        learnServer(invite);
        Activity login = Robolectric.buildActivity(MiXunRegisterActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_mixun_number)).setText("999999");
        login.findViewById(R.id.tv_iden_code_btn).performClick();
        Wait.until("the refusal", () -> "获取验证码失败".equals(ShadowToast.getTextOfLatestToast()));

        requestCode(login, R.id.et_mixun_number, MIXUN);
        ((EditText) login.findViewById(R.id.et_identity_code)).setText(wrong(StubServers.get().sms().lastCode(MIXUN)));
        login.findViewById(R.id.btn_login).performClick();
        Wait.until("the refused code", () -> "验证码有误，登录失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login stores no account.
        assertNull(AccountListUtils.getCurrAccount(login));
    }

    @Test
    public void registrationCodeIsCheckedHereAndAtTheCenterAndTakenFromTheServicesSmsOrAScan() {
        Activity submit = Robolectric.buildActivity(SubmitRegisterCodeActivity.class).setup().get();
        EditText code = (EditText) submit.findViewById(R.id.et_register_code);
        code.setText("1234567");
        submit.findViewById(R.id.btn_submit).performClick();
        // Checked immediately without waiting, so a code that isn't eight characters is rejected
        // on the spot, before any request is made.
        assertEquals("请输入8位注册码", ShadowToast.getTextOfLatestToast());
        code.setText("01234567");
        submit.findViewById(R.id.btn_submit).performClick();
        // Eight digits pass the local check, but the center refuses this unknown code.
        Wait.until("the center's refusal", () -> "提交注册码失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(submit).getNextStartedActivity());

        receiveSms("Your code " + invite);
        // Only a text carrying the service's own prefix fills the field; other texts containing
        // the code are ignored.
        assertNotEquals(invite, code.getText().toString());
        receiveSms("【密讯电话服务】您的密讯电话注册码是" + invite);
        assertEquals(invite, code.getText().toString());

        submit.findViewById(R.id.go_capture).performClick();
        Intent scan = next(submit);
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(submit).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "not a code"));
        // A scan result that isn't a registration code only shows a toast and starts nothing.
        assertEquals("非法的数据", ShadowToast.getTextOfLatestToast());
        shadowOf(submit).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", invite));
        assertEquals(PhoneRegisterActivity.class.getName(), next(submit).getComponent().getClassName());
        assertEquals(invite, PrivSPUtils.getInstance(submit).getInvideFriendsCode());
        assertEquals(StubServers.SIP_SERVER_IP, PrivSPUtils.getInstance(submit).getSipServerIp());
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Returns right after the click, without waiting for the center; callers wait through next.
     */
    private static Activity submitCode(String code) {
        Activity submit = Robolectric.buildActivity(SubmitRegisterCodeActivity.class).setup().get();
        ((EditText) submit.findViewById(R.id.et_register_code)).setText(code);
        submit.findViewById(R.id.btn_submit).performClick();
        return submit;
    }

    /** Nothing leads to these routes but an earlier sign-in: the center names the server for a code. */
    private static void learnServer(String code) {
        // Waiting for the next screen means the center has answered, so the server address is
        // stored by the time it is checked.
        next(submitCode(code));
        assertEquals(StubServers.SIP_SERVER_IP, PrivSPUtils.getInstance(RuntimeEnvironment.getApplication()).getSipServerIp());
    }

    private static Activity phoneLogin() {
        Activity mode = Robolectric.buildActivity(SelLoginModeActivity.class).setup().get();
        mode.findViewById(R.id.phone_number_login).performClick();
        Activity login = build(next(mode));
        assertEquals(PhoneRegisterActivity.class, login.getClass());
        // Choosing a route closes the mode screen.
        assertTrue(mode.isFinishing());
        return login;
    }

    private static void requestCode(Activity login, int field, String number) {
        ((EditText) login.findViewById(field)).setText(number);
        TextView codeButton = (TextView) login.findViewById(R.id.tv_iden_code_btn);
        codeButton.performClick();
        // Digits on the button mean the request was accepted and the count-down started; a refused
        // request leaves the label, and the wait runs out.
        Wait.until("the count-down of the SMS code", () -> codeButton.getText().toString().matches("\\d+"));
    }

    private static String wrong(String code) {
        // Always returns a code different from the given one: "111111" gives "222222", anything
        // else gives "111111". A null code throws.
        return code.equals("111111") ? "222222" : "111111";
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Indexed by digit value, so KEYS[7] is the 7 key.
     */
    private static final int[] KEYS = { R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5,
            R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9 };

    private static void typeKeys(Activity activity, String digits) {
        for (char c : digits.toCharArray()) {
            // c - '0' turns '7' into 7; only the characters 0 to 9 are valid here, since others
            // fall outside the array.
            activity.findViewById(KEYS[c - '0']).performClick();
        }
    }

    /** The system's SMS_RECEIVED broadcast carrying text as one GSM deliver PDU in UCS-2. */
    private static void receiveSms(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String from = "10650000";
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        // The sender length counts digits, here 8, not bytes.
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits go into the PDU in swapped pairs, so "10650000" becomes 0x01, 0x56, 0x00, 0x00;
        // the loop reads two digits at a time and needs an even digit count.
        for (int i = 0; i < from.length(); i += 2) {
            pdu.write((from.charAt(i + 1) - '0') << 4 | (from.charAt(i) - '0'));
        }
        // Protocol identifier of 0.
        pdu.write(0x00);
        pdu.write(0x08); // UCS-2
        // Fills the seven-byte timestamp field that comes before the user data.
        pdu.write(new byte[] { 0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00 }, 0, 7);
        // UTF-16BE gives two bytes per character, which is the UCS-2 layout for these texts.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // With UCS-2 the length counts bytes: a 10-character text gives 20. write keeps only the
        // low eight bits, so texts must stay short.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // One PDU in the pdus array means the message arrives as a single part.
        sms.putExtra("pdus", new Object[] { pdu.toByteArray() });
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, null);
        // Idling the main looper runs the receivers before the caller checks their effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity build(Intent intent) {
        try {
            // The target class is resolved from the intent's component, and the intent is passed
            // on so the new screen gets its extras.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // A missing class fails the test as an assertion instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    private static Intent next(Activity activity) {
        Wait.until("the next screen after " + activity.getClass().getSimpleName(),
                () -> shadowOf(activity).peekNextStartedActivity() != null);
        // The peek waits without consuming; get then removes the intent, so a second call returns
        // the next one started after it.
        return shadowOf(activity).getNextStartedActivity();
    }
}
