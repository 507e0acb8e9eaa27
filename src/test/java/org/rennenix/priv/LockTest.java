/*
 * Robolectric tests of the server console's phone lock. Each test signs in with the invite code
 * and an SMS code from StubServers. On its first start the console offers to set a lock; the lock
 * is entered twice on the setting screen, which finishes once the upload is done. A later console
 * start goes to the check screen, where a wrong entry shows an error and the right one starts the
 * console again. The helpers chain the screens: next waits for an activity start and takes it, and
 * build turns that intent into a set-up activity, so each step drives the screen the one before it
 * started.
 */
package org.rennenix.priv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennenix.priv.cloud.AfterWelcomeActivity;
import org.rennenix.priv.cloud.ServerManageActivity;
import org.rennenix.priv.cloud.SubmitRegisterCodeActivity;
import org.rennenix.priv.cloud.phonelock.CheckLockActivity;
import org.rennenix.priv.cloud.phonelock.ForgetLockActivity;
import org.rennenix.priv.cloud.phonelock.LockPatternView;
import org.rennenix.priv.cloud.phonelock.SettingLockActivity;
import org.rennenix.priv.cloud.phonelock.utils.DigitalLockUtil;
import org.rennenix.priv.cloud.phonelock.utils.LockPatternUtils;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.stub.server.CompanyServer;
import org.rennenix.stub.server.StubServers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** The phone lock of the server console: set and uploaded, checked, reset by an SMS code. */
@RunWith(RobolectricTestRunner.class)
// with Conscrypt installed the JDK's TLS client fails to start, and the center is reached over https
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LockTest {

    /**
     * The pattern as cell indexes of the 3×3 grid, counted row by row: draw puts index i at column
     * i % 3 and row i / 3. So 0, 1, 2 is the top row, 4 the centre and 6 the bottom-left corner.
     */
    private static final int[] PATTERN = { 0, 1, 2, 4, 6 };
    /**
     * Invite code issued once for the whole class; every signIn submits it, whatever phone number
     * that test signs in with.
     */
    private static String invite;

    @BeforeClass
    public static void startServers() throws Exception {
        // Registers 13811112222 as a manager on the company server, and the invite is issued for
        // that number.
        CompanyServer company = StubServers.start().company();
        company.addUser("13811112222", CompanyServer.ROLE_MANAGER);
        invite = company.issueInviteCode("13811112222");
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    /** The app keeps its preferences and keys in singletons that outlive one test's application. */
    @Before
    public void forgetEarlierSignIns() throws Exception {
        // Each field is set to null by reflection, so no preferences or lock file held for an
        // earlier test's application is read through it in this one.
        clearStatic(PrivSPUtils.class, "privPhoneSp");
        clearStatic(LockPatternUtils.class, "file");
        clearStatic(DigitalLockUtil.class, "file");
        // The secure web service singleton is dropped for the same reason.
        SecureWebService.killInstance();
    }

    @Test
    public void patternSetIsUploadedThenCheckedWrongAndRight() {
        // Each test signs in with a number no other test in this class uses.
        signIn("13900000001");
        // The setting screen opens on the pattern view; digitSetting has to press
        // change_setting_mode to get the keys.
        Activity setting = build(lockSetting());
        LockPatternView view = (LockPatternView) setting.findViewById(R.id.gesturepwd_create_lockview);
        TextView header = (TextView) setting.findViewById(R.id.gesturepwd_create_text);
        draw(view, PATTERN);
        // The second draw must fall in the confirm step, so the test polls until the header shows
        // the confirm prompt. The setting screen finishing afterwards marks the upload as done.
        Wait.until("the confirm step", () -> header.getText().toString()
                .equals(setting.getString(R.string.lockpattern_need_to_confirm)));
        draw(view, PATTERN);
        Wait.until("the upload", () -> setting.isFinishing());

        // With a lock now set, a new console start goes to the check screen instead of offering to
        // set one.
        Activity check = build(lockCheck());
        LockPatternView checkView = (LockPatternView) check.findViewById(R.id.gesturepwd_unlock_lockview);
        // Left column then bottom middle: not the set pattern. The header reports the wrong entry
        // with the number of tries left, and the check screen stays open.
        draw(checkView, 0, 3, 6, 7);
        assertEquals("密码错误，还可以再输入4次",
                ((TextView) check.findViewById(R.id.gesturepwd_unlock_text)).getText().toString());
        assertFalse(check.isFinishing());
        draw(checkView, PATTERN);
        // The right pattern starts the console with already_check_psd set to true and closes the
        // check screen.
        Intent console = next(check);
        assertEquals(ServerManageActivity.class.getName(), console.getComponent().getClassName());
        assertTrue(console.getBooleanExtra("already_check_psd", false));
        assertTrue(check.isFinishing());
    }

    @Test
    public void digitLockSetIsUploadedThenCheckedWrongAndRight() {
        signIn("13900000002");
        setDigits(digitSetting(), "135790");

        Intent checkIntent = lockCheck();
        // The check intent names the digit lock in its CHECK_INTENT extra, which makes the check
        // screen show keys rather than the pattern view.
        assertEquals(CheckLockActivity.CHECK_INTENT_DIGITAL_LOCK, checkIntent.getStringExtra(CheckLockActivity.CHECK_INTENT));
        Activity check = build(checkIntent);
        TextView header = (TextView) check.findViewById(R.id.tv_header_text);
        // Differs from the set lock only in the last digit.
        type(check, "135791");
        assertEquals(check.getString(R.string.digital_input_psd_wrong), header.getText().toString());
        // The right digits are typed only once the header is back to the input prompt.
        Wait.until("the keys back", () -> header.getText().toString().equals(check.getString(R.string.digital_input_psd)));
        type(check, "135790");
        assertEquals(ServerManageActivity.class.getName(), next(check).getComponent().getClassName());
        assertTrue(check.isFinishing());
    }

    @Test
    public void forgottenDigitLockIsResetByTheSmsCodeAndSetAnew() {
        String phone = "13900000003";
        signIn(phone);
        setDigits(digitSetting(), "135790");
        // The SMS code of the sign-in, kept so the wait below can tell the reset code from it: the
        // wait ends when the last code for this phone changes.
        String loginCode = StubServers.get().sms().lastCode(phone);

        Activity check = build(lockCheck());
        check.findViewById(R.id.tv_forget_psd).performClick();
        Activity forget = build(next(check));
        assertEquals(ForgetLockActivity.class, forget.getClass());
        forget.findViewById(R.id.tv_get_reset_psd).performClick();
        Wait.until("the reset code by SMS", () -> !loginCode.equals(StubServers.get().sms().lastCode(phone)));
        ((EditText) forget.findViewById(R.id.et_reset_code)).setText(StubServers.get().sms().lastCode(phone));
        // Submitting the reset code starts the setting screen and has already removed the saved
        // digit lock, as the next assertion checks.
        forget.findViewById(R.id.tv_reset_psd).performClick();

        Intent reset = next(forget);
        assertEquals(SettingLockActivity.class.getName(), reset.getComponent().getClassName());
        assertFalse(MainApplication.getInstance().getDigitalLockUtil().savedDigitalLockExists());
        Activity again = build(reset);
        // key_1 is present without pressing change_setting_mode, so the reset leads straight to
        // digit entry.
        assertNotNull("the digit lock is set again", again.findViewById(R.id.key_1));
        setDigits(again, "246802");
        assertTrue(again.isFinishing());
        assertTrue(MainApplication.getInstance().getDigitalLockUtil().checkDigitalKey("246802"));
    }

    /** A digit taken back within the pause after the sixth, the entry started over: the lock is set. */
    @Test
    public void digitTakenBackRightAfterTheSixthThenEntryStartedOver() throws InterruptedException {
        signIn("13900000004");
        Activity setting = digitSetting();
        // Six digits complete an entry and start the pause before the confirm step.
        type(setting, "135791");
        setting.findViewById(R.id.key_back).performClick();
        // Waits a second of real time, then runs what is queued on the main looper. This lets the
        // work scheduled by the sixth digit and the back key have its turn before the entry is
        // cleared.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing starts the entry over; the lock finally stored must be 135790, not the 135791
        // typed first.
        setting.findViewById(R.id.key_clear).performClick();
        setDigits(setting, "135790");
        assertTrue(MainApplication.getInstance().getDigitalLockUtil().checkDigitalKey("135790"));
    }

    /**
     * Nulls a static field by name, private ones included through setAccessible. A renamed field
     * makes getDeclaredField throw and fails the setup.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** A user signs in with the invite code and the SMS code. */
    private void signIn(String phone) {
        // Both permissions are granted to the shadow application before any sign-in screen is
        // built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE);
        // The first screen is built directly; from here on each screen is the one the previous
        // screen started, taken with next and built with build.
        Activity submit = Robolectric.buildActivity(SubmitRegisterCodeActivity.class).setup().get();
        ((EditText) submit.findViewById(R.id.et_register_code)).setText(invite);
        submit.findViewById(R.id.btn_submit).performClick();
        Activity login = build(next(submit));
        ((EditText) login.findViewById(R.id.et_phone_number)).setText(phone);
        TextView codeButton = (TextView) login.findViewById(R.id.tv_iden_code_btn);
        codeButton.performClick();
        // The code button shows only digits once the count-down runs, e.g. "59". That marks the
        // SMS code as sent, and lastCode then gives it.
        Wait.until("the count-down of the SMS code", () -> codeButton.getText().toString().matches("\\d+"));
        ((EditText) login.findViewById(R.id.et_identity_code)).setText(StubServers.get().sms().lastCode(phone));
        login.findViewById(R.id.btn_login).performClick();
        // A successful login starts AfterWelcomeActivity; the sign-in goes no further.
        assertEquals(AfterWelcomeActivity.class.getName(), next(login).getComponent().getClassName());
    }

    /** The server console, with no lock yet, sends the user to set one. */
    private Intent lockSetting() {
        ActivityController<ServerManageActivity> console = Robolectric.buildActivity(ServerManageActivity.class).setup();
        // With no lock set the console shows a dialog; its positive button starts the setting
        // screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.views_dialog_positive).performClick();
        Intent setting = next(console.get());
        // The console is run through to its end, so only the returned intent stays in use.
        console.pause().stop().destroy();
        assertEquals(SettingLockActivity.class.getName(), setting.getComponent().getClassName());
        return setting;
    }

    private Activity digitSetting() {
        Activity setting = build(lockSetting());
        // Switches the setting screen to digit entry; idling the main looper lets the switch take
        // effect before keys are pressed.
        setting.findViewById(R.id.change_setting_mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return setting;
    }

    /** The server console asks for the lock first, and closes at once. */
    private Intent lockCheck() {
        // Only create is run: the console already starts the check screen there, so the started
        // intent is taken without resuming the console.
        Activity console = Robolectric.buildActivity(ServerManageActivity.class).create().get();
        Intent check = next(console);
        assertEquals(CheckLockActivity.class.getName(), check.getComponent().getClassName());
        return check;
    }

    private void setDigits(Activity setting, String digits) {
        TextView header = (TextView) setting.findViewById(R.id.tv_header_text);
        // Used both for a first lock and after a reset. The digits are typed twice, the second
        // time in the confirm step, and the call returns once the setting screen finishes.
        type(setting, digits);
        Wait.until("the confirm step", () -> header.getText().toString()
                .equals(setting.getString(R.string.digital_input_psd_need_to_confirme)));
        type(setting, digits);
        Wait.until("the upload", () -> setting.isFinishing());
    }

    /**
     * Indexed by digit value: KEYS[3] is key_3.
     */
    private static final int[] KEYS = { R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5,
            R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9 };

    private static void type(Activity activity, String digits) {
        for (char c : digits.toCharArray()) {
            // c - '0' maps '7' to 7; any character other than a digit gives an index outside the
            // array and throws.
            activity.findViewById(KEYS[c - '0']).performClick();
        }
    }

    /**
     * One continuous gesture: ACTION_DOWN at the first cell, ACTION_MOVE at each later one and
     * ACTION_UP at the last, all with the same time. A single cell gives DOWN then UP; no cells
     * give no events.
     */
    private static void draw(LockPatternView view, int... cells) {
        long t = SystemClock.uptimeMillis();
        float w = view.getWidth() / 3f;
        float h = view.getHeight() / 3f;
        for (int i = 0; i < cells.length; i++) {
            // Centre of the cell. On a 300×300 view w = h = 100, and cell 4 gives x = (1 + 0.5) ×
            // 100 = 150 and y = 150. A view not yet laid out has size 0 and puts every point at
            // its corner.
            float x = (cells[i] % 3 + 0.5f) * w;
            float y = (cells[i] / 3 + 0.5f) * h;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    private static Activity build(Intent intent) {
        try {
            // The class named by the intent's component; building with the intent passes its
            // extras to the activity. A name not on the class path fails the test as an
            // AssertionError.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Intent next(Activity activity) {
        // Waits until an activity start is recorded. peek leaves it in place and
        // getNextStartedActivity then removes it, so each call takes exactly one start and a
        // second call waits for the next.
        Wait.until("the next screen after " + activity.getClass().getSimpleName(),
                () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
