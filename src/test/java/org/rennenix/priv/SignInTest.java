/*
 * Drives the sign-in, register and manager-register screens by clicks against StubServers' company
 * and SMS servers, following each started Intent to the next screen. openFromChoice grants
 * permissions, opens SelLoginOrRegisterActivity and taps one of its buttons; requestCode types a
 * phone and waits for the SMS code; next and build take the Intent the previous screen started,
 * check its class and build it; refusal reads the toast that a refused action shows. The servers
 * start once for the class, so each test uses its own phone number to keep users and codes apart.
 */
package org.rennenix.priv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennenix.priv.cloud.AfterWelcomeActivity;
import org.rennenix.priv.ui.IamManagerActivity;
import org.rennenix.priv.ui.LoginActivity;
import org.rennenix.priv.ui.MainActivity;
import org.rennenix.priv.ui.ManagerRegisterActivity;
import org.rennenix.priv.ui.ModifyServerNameActivity;
import org.rennenix.priv.ui.RegisterActivity;
import org.rennenix.priv.ui.SelLoginOrRegisterActivity;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.stub.server.CompanyServer;
import org.rennenix.stub.server.StubServers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/** The sign-in routes against the stand-in servers (Conscrypt off: the https stand-ins are JSSE). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SignInTest {

    @BeforeClass
    public static void startServers() throws Exception {
        // No users are added here; each test adds the phone it needs.
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    @Test
    public void logInThroughTheCenterListAndAnSmsCodeReachesTheMainScreen() {
        String phone = "13800000001";
        // The user must exist with a role before a code is requested; otherwise the server refuses
        // it, as the last test shows.
        StubServers.get().company().addUser(phone, CompanyServer.ROLE_USER);
        LoginActivity login = openFromChoice(R.id.login, LoginActivity.class);
        requestCode(login, phone, R.id.tv_check);
        // Requesting a code is also what stores the SIP server address in the preferences.
        assertEquals(StubServers.SIP_SERVER_IP, PrivSPUtils.getInstance(login).getSipServerIp());

        List<String> texts = StubServers.get().sms().texts(phone);
        // The last text recorded for the phone is delivered as an incoming SMS, and the screen has
        // to put its code into et_identity_code on its own.
        receiveSms(texts.get(texts.size() - 1));
        EditText code = (EditText) login.findViewById(R.id.et_identity_code);
        assertEquals(StubServers.get().sms().lastCode(phone), code.getText().toString());

        login.findViewById(R.id.tv_finished).performClick();
        AfterWelcomeActivity after = build(login, AfterWelcomeActivity.class);
        after.findViewById(R.id.login_after_go_main).performClick();
        Intent main = next(after, MainActivity.class);
        // The main screen's Intent carries a certificate path, and the file there must not be
        // empty.
        assertTrue(new File(main.getStringExtra("crtPath")).length() > 0);
        // The SIP password stored by the app must equal the one the server holds for this phone.
        assertEquals(StubServers.get().company().sipPassword(phone), PrivSPUtils.getInstance(after).getLoginNewpassword());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertTrue(home.findViewById(R.id.priv_main_tab_setting).isShown());
    }

    @Test
    public void theMainScreenOpensWhenThePhoneStatePermissionIsDenied() {
        String phone = "13800000006";
        StubServers.get().company().addUser(phone, CompanyServer.ROLE_USER);
        LoginActivity login = openFromChoice(R.id.login, LoginActivity.class);
        requestCode(login, phone, R.id.tv_check);
        ((EditText) login.findViewById(R.id.et_identity_code)).setText(StubServers.get().sms().lastCode(phone));
        login.findViewById(R.id.tv_finished).performClick();
        AfterWelcomeActivity after = build(login, AfterWelcomeActivity.class);
        // The permission is denied only after AfterWelcomeActivity is built, and also through the
        // TelephonyManager shadow, so the denial meets the step that leads to the main screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) after.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        after.findViewById(R.id.login_after_go_main).performClick();
        // Finishing is the sign that the screen went on despite the denial.
        Wait.until("the main screen", after::isFinishing);
        assertEquals(StubServers.get().company().sipPassword(phone), PrivSPUtils.getInstance(after).getLoginNewpassword());
    }

    @Test
    public void registerWithAnInviteCode() {
        String phone = "13800000002";
        // The code is issued for another phone, 13800000009, and this test then registers
        // 13800000002 with it.
        String invite = StubServers.get().company().issueInviteCode("13800000009");
        RegisterActivity register = openFromChoice(R.id.register, RegisterActivity.class);
        ((EditText) register.findViewById(R.id.et_invite_code)).setText(invite);
        register.findViewById(R.id.tv_check_invite_code).performClick();
        // An accepted invite code disables its field, and that is what the wait looks for.
        Wait.until("the invite check", () -> !register.findViewById(R.id.et_invite_code).isEnabled());
        requestCode(register, phone, R.id.tv_check_phone);
        ((EditText) register.findViewById(R.id.et_identity_code)).setText(StubServers.get().sms().lastCode(phone));
        register.findViewById(R.id.tv_finished).performClick();

        AfterWelcomeActivity after = build(register, AfterWelcomeActivity.class);
        // Registering with an invite code gives the new phone the user role.
        assertEquals(CompanyServer.ROLE_USER, StubServers.get().company().role(phone));
        assertTrue(((TextView) after.findViewById(R.id.login_after_title)).getText().toString()
                .contains(StubServers.get().company().name()));
    }

    @Test
    public void managerRegistersWithTheRegistrationNumberAndRenamesTheServer() {
        String phone = "13800000003";
        // The route starts from the manager button of the choice screen rather than from login.
        IamManagerActivity iam = openFromChoice(R.id.ll_i_am_manager, IamManagerActivity.class);
        ((EditText) iam.findViewById(R.id.et_ip)).setText(StubServers.SIP_SERVER_IP);
        ((EditText) iam.findViewById(R.id.et_reg_code)).setText(StubServers.get().company().regNumber());
        iam.findViewById(R.id.check).performClick();

        ManagerRegisterActivity reg = build(iam, ManagerRegisterActivity.class);
        requestCode(reg, phone, R.id.tv_check);
        ((EditText) reg.findViewById(R.id.et_identity_code)).setText(StubServers.get().sms().lastCode(phone));
        reg.findViewById(R.id.tv_finished).performClick();

        // After the SMS code the manager is sent to rename the server before reaching
        // AfterWelcomeActivity.
        ModifyServerNameActivity rename = build(reg, ModifyServerNameActivity.class);
        ((EditText) rename.findViewById(R.id.et_server_name)).setText("HeadOffice");
        rename.findViewById(R.id.tv_finished).performClick();
        AfterWelcomeActivity after = build(rename, AfterWelcomeActivity.class);
        assertEquals("HeadOffice", StubServers.get().company().name());
        assertEquals(CompanyServer.ROLE_MANAGER, StubServers.get().company().role(phone));
        assertTrue(PrivSPUtils.getInstance(after).getIsServerManager());
        assertTrue(((TextView) after.findViewById(R.id.login_after_title)).getText().toString().contains("HeadOffice"));
    }

    @Test
    public void unknownPhonesWrongCodesUnknownNumbersAndLongServerNamesAreRefused() {
        String phone = "13800000004";
        StubServers.get().company().addUser(phone, CompanyServer.ROLE_USER);
        LoginActivity login = openFromChoice(R.id.login, LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_phone)).setText("13800000005");
        assertEquals("您没有注册密讯电话", refusal(login, R.id.tv_check));
        assertNull(StubServers.get().sms().lastCode("13800000005"));
        ((EditText) login.findViewById(R.id.et_identity_code)).setText("123456");
        // Finishing with a code although none was sent for this phone is refused as well.
        assertEquals("验证码无效", refusal(login, R.id.tv_finished));

        requestCode(login, phone, R.id.tv_check);
        // A six-digit code that surely differs from the one sent: 222222 if the sent code is
        // 111111, otherwise 111111.
        String wrong = StubServers.get().sms().lastCode(phone).equals("111111") ? "222222" : "111111";
        ((EditText) login.findViewById(R.id.et_identity_code)).setText(wrong);
        assertEquals("登录失败", refusal(login, R.id.tv_finished));
        // A refused login starts no screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        // Built directly, not from the choice screen; the unknown invite code leaves the field
        // enabled, unlike the accepted one in registerWithAnInviteCode.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.et_invite_code)).setText("12345678");
        assertEquals("验证失败", refusal(register, R.id.tv_check_invite_code));
        assertTrue(register.findViewById(R.id.et_invite_code).isEnabled());

        IamManagerActivity iam = Robolectric.buildActivity(IamManagerActivity.class).setup().get();
        ((EditText) iam.findViewById(R.id.et_ip)).setText(StubServers.SIP_SERVER_IP);
        ((EditText) iam.findViewById(R.id.et_reg_code)).setText("12345678");
        // The refusal for an unknown registration number carries the server's error text after the
        // screen's own message.
        assertEquals("验证失败regnumber_error", refusal(iam, R.id.check));
        assertNull(shadowOf(iam).getNextStartedActivity());

        ModifyServerNameActivity rename = Robolectric.buildActivity(ModifyServerNameActivity.class).setup().get();
        ((EditText) rename.findViewById(R.id.et_server_name)).setText("Head Office");
        assertEquals("服务器名称最多为10个字符", refusal(rename, R.id.tv_finished));
        assertNull(shadowOf(rename).getNextStartedActivity());
    }

    private static String refusal(Activity screen, int button) {
        // Cleared first so that a toast from an earlier step is not taken for this refusal.
        ShadowToast.reset();
        screen.findViewById(button).performClick();
        // Polls until any toast appears, because the refusal may only come after a server reply.
        Wait.until("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static <T extends Activity> T openFromChoice(int button, Class<T> screen) {
        // Both permissions are granted before any screen opens, so the SMS listener and
        // phone-state reads are allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE);
        Activity choice = Robolectric.buildActivity(SelLoginOrRegisterActivity.class).setup().get();
        choice.findViewById(button).performClick();
        return build(choice, screen);
    }

    /** Types the phone key by key (the screen's watcher spaces it), taps the check button and waits for the stand-in's SMS and the countdown. */
    private static void requestCode(Activity screen, String phone, int check) {
        ((EditText) screen.findViewById(R.id.et_phone)).setText("");
        // One key at a time, so the text watcher sees each keystroke as typing would produce it.
        for (char key : phone.toCharArray()) {
            ((EditText) screen.findViewById(R.id.et_phone)).append(String.valueOf(key));
        }
        screen.findViewById(check).performClick();
        // Both conditions are needed: the code exists on the SMS server and the check button is
        // disabled by the countdown.
        Wait.until("the SMS code and its countdown", () -> StubServers.get().sms().lastCode(phone) != null
                && !screen.findViewById(check).isEnabled());
    }

    private static <T extends Activity> T build(Activity from, Class<T> screen) {
        // Builds and sets up the screen from the Intent that the previous screen started.
        return Robolectric.buildActivity(screen, next(from, screen)).setup().get();
    }

    private static Intent next(Activity from, Class<?> expected) {
        // peek waits without taking the Intent; get then takes it off the queue, so a later call
        // sees only newer ones.
        Wait.until(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The system's SMS_RECEIVED broadcast carrying text as one GSM deliver PDU (UCS-2). */
    private static void receiveSms(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The sender's digits; the loop below needs an even count of them.
        String from = "10690000";
        pdu.write(0x00);
        pdu.write(0x04);
        // from.length() is 8 here, while the loop below writes 4 bytes, two digits per byte.
        pdu.write(from.length());
        pdu.write(0x81);
        for (int i = 0; i < from.length(); i += 2) {
            // Each pair goes into one byte with the second digit in the high nibble: "10" becomes
            // 0x01, "69" becomes 0x96, and each "00" becomes 0x00.
            pdu.write((from.charAt(i + 1) - '0') << 4 | (from.charAt(i) - '0'));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        byte[] stamp = { 0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00 };
        pdu.write(stamp, 0, stamp.length);
        // UTF-16BE takes two bytes per character of the text, and write(int) on the next line
        // stores only the low 8 bits of that count.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The pdus extra is an array holding this one PDU, marked with the 3gpp format.
        sms.putExtra("pdus", new Object[] { pdu.toByteArray() });
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, null);
        // Running the main looper lets the receivers handle the broadcast before the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
