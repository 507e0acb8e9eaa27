/*
 * Starts each activity of the app under Robolectric with the extras it reads, and asserts that it
 * reaches RESUMED and that every listed view id resolves. The signed-out screens open first;
 * storedLogin then writes a login into PrivSPUtils and runs Welcome, and rows inserted through the
 * app's content providers give the detail screens something to show. StubServers run for the whole
 * class with PHONE registered as a manager, and a @Before step clears the cached preferences
 * singleton before every test. Two further tests follow a scanned text back into
 * IamManagerActivity and check how the call-out screen's toggles swap their images.
 */
package org.rennenix.priv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.xys.libzxing.zxing.activity.CaptureActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennenix.priv.api.SipCallSession;
import org.rennenix.priv.api.SipManager;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.cloud.HowToGetActivity;
import org.rennenix.priv.cloud.HowToGetInviteCodeActivity;
import org.rennenix.priv.cloud.PeopleDetailsActivity;
import org.rennenix.priv.cloud.PeopleListActivity;
import org.rennenix.priv.cloud.ServerConfigActivity;
import org.rennenix.priv.cloud.ServerManageActivity;
import org.rennenix.priv.cloud.ServerMessageActivity;
import org.rennenix.priv.cloud.SharedPhoneActivity;
import org.rennenix.priv.cloud.entity.SipPeople;
import org.rennenix.priv.cloud.phonelock.CheckLockActivity;
import org.rennenix.priv.cloud.phonelock.ForgetLockActivity;
import org.rennenix.priv.cloud.phonelock.SettingLockActivity;
import org.rennenix.priv.contacts.ContactsDetailsActivity;
import org.rennenix.priv.contacts.ModifyMiXunNameActivity;
import org.rennenix.priv.contacts.SipContacts;
import org.rennenix.priv.service.SipService;
import org.rennenix.priv.ui.AboutActivity;
import org.rennenix.priv.ui.FeedbackActivity;
import org.rennenix.priv.ui.IamManagerActivity;
import org.rennenix.priv.ui.LoginActivity;
import org.rennenix.priv.ui.MainActivity;
import org.rennenix.priv.ui.ManagerRegisterActivity;
import org.rennenix.priv.ui.MiXunRegisterActivity;
import org.rennenix.priv.ui.ModifyServerNameActivity;
import org.rennenix.priv.ui.PhoneRegisterActivity;
import org.rennenix.priv.ui.PickupSipUri;
import org.rennenix.priv.ui.RegisterActivity;
import org.rennenix.priv.ui.SelLoginModeActivity;
import org.rennenix.priv.ui.SelLoginOrRegisterActivity;
import org.rennenix.priv.ui.SettingActivity;
import org.rennenix.priv.ui.SystemMsgActivity;
import org.rennenix.priv.ui.Welcome;
import org.rennenix.priv.ui.calllog.CallLogDetailsActivity;
import org.rennenix.priv.ui.incall.N_CallOutActivity;
import org.rennenix.priv.ui.incall.InCallActivity;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.account.AccountUtil;
import org.rennenix.stub.server.CompanyServer;
import org.rennenix.stub.server.StubServers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Every screen the program starts comes up with the views its code looks up; the stand-ins of stubs/ reach the screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The signed-in phone: it is registered on the company server, stored by storedLogin, and part
     * of each certificate file name.
     */
    private static final String PHONE = "13900000017";
    /**
     * The other party in the people, contacts and call log rows, and the remote contact of the
     * incoming call.
     */
    private static final String PEER = "13900000018";

    /**
     * Runs once before any test, so the manager user exists on the company server for the whole
     * class.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start().company().addUser(PHONE, CompanyServer.ROLE_MANAGER);
    }

    /**
     * Runs after the last test, because every test of the class shares the same servers.
     */
    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    @Before
    public void forgetTheLastTestsPreferences() throws Exception {
        // PrivSPUtils keeps the preferences of the first application it saw in a static field.
        Field instance = PrivSPUtils.class.getDeclaredField("privPhoneSp");
        // The field is reached by getDeclaredField, so setAccessible is needed before it can be
        // written.
        instance.setAccessible(true);
        // The target is null because the field is static; nulling it keeps the previous test's
        // instance from being reused.
        instance.set(null, null);
    }

    @Test
    public void everyScreenComesUpWithTheViewsItsCodeLooksUp() throws Exception {
        // Each row holds an activity class, then null, a Bundle of extras or a whole Intent, then
        // the view ids to find. HowToGetActivity and CaptureActivity list no ids, so for them only
        // the RESUMED stage is checked.
        List<Object[]> signedOut = Arrays.asList(
                row(Welcome.class, null, R.id.first_filpper, R.id.rl_register, R.id.point_0, R.id.point_1, R.id.point_2),
                row(SelLoginOrRegisterActivity.class, null, R.id.ll_i_am_manager, R.id.login, R.id.register),
                row(LoginActivity.class, null, R.id.et_phone, R.id.et_identity_code, R.id.tv_check, R.id.tv_finished,
                        R.id.tv_i_want_manager),
                row(RegisterActivity.class, null, R.id.et_phone, R.id.et_invite_code, R.id.et_identity_code,
                        R.id.tv_check_invite_code, R.id.tv_check_phone, R.id.tv_finished, R.id.tv_how_to_get_invite),
                row(HowToGetInviteCodeActivity.class, null, R.id.priv_custom_bar_back, R.id.priv_custom_bar_content,
                        R.id.tv_i_want_manager),
                row(HowToGetActivity.class, null),
                row(IamManagerActivity.class, null, R.id.et_ip, R.id.et_reg_code, R.id.tv_auto_get_data, R.id.check,
                        R.id.tv_i_want_manager),
                row(ManagerRegisterActivity.class, extras("manager_reg_code", "REGCODE"), R.id.et_phone,
                        R.id.et_identity_code, R.id.tv_check, R.id.tv_finished, R.id.tv_i_want_manager),
                row(ModifyServerNameActivity.class, null, R.id.et_server_name, R.id.tv_finished),
                row(SelLoginModeActivity.class, null, R.id.phone_number_login, R.id.mixun_number_login),
                row(PhoneRegisterActivity.class, null, R.id.et_phone_number, R.id.et_identity_code,
                        R.id.tv_iden_code_btn, R.id.btn_login),
                row(MiXunRegisterActivity.class, null, R.id.et_mixun_number, R.id.et_identity_code,
                        R.id.tv_iden_code_btn, R.id.btn_login),
                row(CaptureActivity.class, null));
        // These screens open before storedLogin runs, so none of them sees a stored login.
        for (Object[] r : signedOut) {
            open(r);
        }

        // This has to come first: it stores the account whose id is read on the next line and used
        // by the call log row and the incoming call.
        Intent main = storedLogin();
        // -1 is the value returned if no account id is stored.
        long account = PrivSPUtils.getInstance(RuntimeEnvironment.getApplication()).getAccountId(-1);
        // extras takes alternating keys and values, so lock holds two string pairs, and check on
        // the next line holds two more.
        Bundle lock = extras("setting_intent", "setting_intent_lock_pattern", "GO_ACTIVITY", "go_activity_after_wecome");
        Bundle check = extras("check_intent", "check_intent_lock_pattern", "go_activity", "go_activity_server_manager");
        // insert returns the new row id as a long; it is cast because the details screens receive
        // EXTRA_ACCOUNT_ID through putInt.
        int person = (int) insert(SipPeople.CONTENT_URI, "name", "Zhang", "number", PEER, "mixun_number", PEER,
                "is_black", 0);
        int contact = (int) insert(SipContacts.CONTENT_URI, SipContacts.NAME, "Zhang", SipContacts.NUMBER, PEER,
                SipContacts.MIXUN_NUMBER, PEER);
        Bundle people = extras("EXTRA_MIXUN_NUMBER", PEER);
        people.putInt("EXTRA_ACCOUNT_ID", person);
        Bundle contacts = extras("EXTRA_MIXUN_NUMBER", PEER);
        contacts.putInt("EXTRA_ACCOUNT_ID", contact);
        Bundle modify = extras("phone_number", PEER, "contact_name", "Zhang");
        modify.putInt("contact_id", contact);
        // The call log row belongs to the stored account and is a missed call that is still new;
        // its id is handed over as a one-element long array.
        Bundle calls = new Bundle();
        calls.putLongArray("EXTRA_CALL_LOG_IDS", new long[] {insert(SipManager.CALLLOG_URI, CallLog.Calls.DATE,
                System.currentTimeMillis(), CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE, CallLog.Calls.NEW, 1,
                "account_id", account, CallLog.Calls.NUMBER, "<sip:" + PEER + "@" + StubServers.SIP_SERVER_IP + ">",
                "phone_number", PHONE)});
        // Passed to ServerManageActivity so it opens with already_check_psd set.
        Bundle checked = new Bundle();
        checked.putBoolean("already_check_psd", true);
        Bundle pickup = new Bundle();
        pickup.putInt("call_id", 1);
        // The session is built in STATE_INCOMING for the stored account, and
        // SipService.buildCallUiIntent turns it into the Intent that open() uses whole for
        // InCallActivity.
        SipCallSession incoming = new SipCallSession();
        incoming.setCallId(1);
        incoming.setIncoming(true);
        incoming.setCallState(SipCallSession.STATE_INCOMING);
        incoming.setRemoteContact("<sip:" + PEER + "@" + StubServers.SIP_SERVER_IP + ">");
        incoming.setAccId(account);
        // PeopleListActivity receives is_black as an int, here 1.
        Bundle black = new Bundle();
        black.putInt("is_black", 1);
        // MainActivity receives the extras of the Intent that Welcome started inside storedLogin.
        List<Object[]> signedIn = Arrays.asList(
                row(MainActivity.class, main.getExtras(), R.id.priv_main_top, R.id.priv_main_top_title,
                        R.id.priv_main_top_record_switch, R.id.priv_main_top_calllog, R.id.priv_main_top_voice,
                        R.id.priv_main_top_edit, R.id.priv_main_top_search, R.id.priv_main_tab_record,
                        R.id.priv_main_tab_contacts, R.id.priv_main_tab_dialpad, R.id.priv_main_tab_setting,
                        R.id.priv_main_pager),
                row(SettingActivity.class, null, R.id.priv_setting_ringtone, R.id.priv_item_vibrate_toggle,
                        R.id.priv_setting_vibrate, R.id.priv_setting_system_msg, R.id.priv_setting_version_update,
                        R.id.priv_setting_feedback, R.id.priv_setting_about, R.id.priv_setting_quit,
                        R.id.item_priv_setting_content, R.id.tv_has_new_version, R.id.tv_has_new_system_msg),
                row(AboutActivity.class, null, R.id.about_version_no),
                row(FeedbackActivity.class, null, R.id.rl_feedback_success, R.id.rl_feedback_normal,
                        R.id.et_feedback_question, R.id.et_feedback_details, R.id.tv_feedback_btn, R.id.tv_feedback_nums),
                row(SystemMsgActivity.class, null),
                row(SharedPhoneActivity.class, extras("invite_code", "123456"), R.id.et_sender_name, R.id.tv_invite,
                        R.id.tv_invite_code),
                row(SettingLockActivity.class, lock, R.id.change_setting_mode, R.id.lockpatter_setting),
                row(CheckLockActivity.class, check, R.id.tv_forget_psd, R.id.lockpatter_check),
                row(ForgetLockActivity.class, extras("check_intent", "check_intent_lock_pattern"), R.id.tv_get_reset_psd,
                        R.id.et_reset_code, R.id.tv_reset_psd, R.id.tv_send_phone_text, R.id.tv_show_time),
                row(ServerManageActivity.class, checked, R.id.sm_row_img_1, R.id.sm_row_img_2, R.id.sm_row_img_3,
                        R.id.server_manage_ip, R.id.authorize__user_number, R.id.max_communication_link,
                        R.id.resl_online_number, R.id.online_terminal_number, R.id.online_list_item,
                        R.id.server_config_item, R.id.iv_item, R.id.tv_item),
                row(ServerConfigActivity.class, null, R.id.rl_server_update, R.id.rl_server_about_mf, R.id.rl_server_psd,
                        R.id.tv_update_tip, R.id.progress_bar),
                row(ServerMessageActivity.class, null),
                row(PeopleListActivity.class, black, R.id.top, R.id.finished, R.id.people_list_fragment),
                row(PeopleDetailsActivity.class, people),
                row(ContactsDetailsActivity.class, contacts, R.id.frame_detail_message),
                row(ModifyMiXunNameActivity.class, modify, R.id.et_remark_name, R.id.tv_phone_number, R.id.finished),
                row(CallLogDetailsActivity.class, calls, R.id.detail_add_btn, R.id.frame_detail_message),
                row(PickupSipUri.class, pickup, R.id.pickup_sip_uri_number, R.id.pickup_sip_uri_ok,
                        R.id.pickup_sip_uri_cancel),
                row(InCallActivity.class, SipService.buildCallUiIntent(RuntimeEnvironment.getApplication(), incoming),
                        R.id.mainFrame, R.id.inCallAnswerControls, R.id.activeCallsGrid, R.id.heldCallsGrid,
                        R.id.lockerOverlay));
        // The same checks as for the signed-out rows, now with the login and rows in place.
        for (Object[] r : signedIn) {
            open(r);
        }
    }

    @Test
    public void scannerResultReachesTheManagerScreen() {
        // Camera permission is granted first, so the tap can go on to start the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        IamManagerActivity iam = Robolectric.buildActivity(IamManagerActivity.class).setup().get();
        iam.findViewById(R.id.tv_auto_get_data).performClick();
        // peek leaves the started Intent in the queue, so the get on the next line still finds it.
        Wait.until("the scanner", () -> shadowOf(iam).peekNextStartedActivityForResult() != null);
        Intent scan = shadowOf(iam).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner is built from the very Intent the manager screen started, so that Intent can
        // be matched to the request when the result comes back.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        View root = capture.getWindow().getDecorView();
        // first() finds the field and button by type in the decor view, so no ids from the
        // library's layout are needed.
        first(root, EditText.class).setText("127.0.0.1/REGCODE");
        first(root, Button.class).performClick();
        assertTrue(capture.isFinishing());
        // The result is delivered with the original request Intent, so it reaches the pending
        // request of IamManagerActivity.
        shadowOf(iam).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("127.0.0.1", ((TextView) iam.findViewById(R.id.et_ip)).getText().toString());
        assertEquals("REGCODE", ((TextView) iam.findViewById(R.id.et_reg_code)).getText().toString());
    }

    @Test
    public void callOutScreensHandsFreeAndMuteSwitchTheirImages() {
        // The screen is opened as an ACTION_CALL to a csip: URI holding PEER.
        N_CallOutActivity out = Robolectric.buildActivity(N_CallOutActivity.class,
                new Intent(Intent.ACTION_CALL, Uri.parse("csip:" + PEER))).setup().get();
        out.findViewById(R.id.hands_free_bt).performClick();
        out.findViewById(R.id.mute_bt).performClick();
        // getCreatedFromResId tells which drawable resource the ImageView shows; one tap on each
        // button selects its pressed image.
        assertEquals(R.drawable.hands_free_pressed, shadowOf(((ImageView) out.findViewById(R.id.hands_free_image)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.mute_bt_sel, shadowOf(((ImageView) out.findViewById(R.id.mute_image)).getDrawable()).getCreatedFromResId());
        // A second tap on hands-free has to bring back the normal image, so the button works as a
        // toggle.
        out.findViewById(R.id.hands_free_bt).performClick();
        assertEquals(R.drawable.hands_free_normal, shadowOf(((ImageView) out.findViewById(R.id.hands_free_image)).getDrawable()).getCreatedFromResId());
    }

    /** Stores the login as LoginActivity and AfterWelcomeActivity store it; Welcome then leads to the main screen. */
    private static Intent storedLogin() throws Exception {
        // All values go into the preferences of the running test application.
        Context app = RuntimeEnvironment.getApplication();
        PrivSPUtils sp = PrivSPUtils.getInstance(app);
        sp.setServerName("Company Server");
        sp.setPhone(PHONE);
        sp.setSipServerIp(StubServers.SIP_SERVER_IP);
        sp.setSecretServerPublicKey(StubServers.get().company().publicKeyHex());
        sp.setIsServerManager(true);
        // The array first holds the suffixes; the loop replaces each with a full path, for example
        // "ca" becomes <filesDir>/<SIP_SERVER_IP>-client-ca-13900000017.
        String[] files = {"ca", "crt", "key"};
        for (int i = 0; i < 3; i++) {
            files[i] = new File(app.getFilesDir(), StubServers.SIP_SERVER_IP + "-client-" + files[i] + "-" + PHONE).getPath();
            // Each file's content is its own path, which keeps the file non-empty.
            Files.write(Paths.get(files[i]), files[i].getBytes());
        }
        // The SipProfile is created before its id is stored, so the stored id names a real
        // account.
        SipProfile account = AccountUtil.createAccount(app, false, PHONE, "secret", StubServers.SIP_SERVER_IP);
        sp.setAccountId(account.id);
        sp.setLoginNewpassword("secret");
        sp.setCaListFile(files[0]);
        sp.setCertFile(files[1]);
        sp.setPrivkeyFile(files[2]);
        // The three version keys are stored with their own names as values, as the other tests
        // also do before opening Welcome.
        for (String v : new String[] {"v_0_0_7", "v_2_0_1", "v_0_2_4"}) {
            sp.setString(v, v);
        }
        // Set last; Welcome is then built, and the Intent it started during setup must name
        // MainActivity.
        sp.setIsAlreadyBund(true);
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        Intent main = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    /** A row as the app's sync services and AccountUtil store them, through its content URIs. */
    private static long insert(Uri uri, Object... columnsAndValues) {
        ContentValues cv = new ContentValues();
        // Arguments come in pairs, column at even positions and value at odd ones; an odd count
        // throws on i + 1.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            cv.putObject((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        // The new row's id is read from the last path segment of the Uri that insert returns.
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, cv));
    }

    private static void open(Object[] row) {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) row[0];
        // A default Intent for the class; a whole Intent in the row replaces it, and a Bundle only
        // adds extras to it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (row[1] instanceof Intent) {
            intent = (Intent) row[1];
        } else if (row[1] != null) {
            intent.putExtras((Bundle) row[1]);
        }
        // setup() takes the activity through create, start and resume, so the checks below run on
        // a screen that is fully shown.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        Activity a = c.get();
        String name = type.getSimpleName();
        // The class's simple name is the message, so a failure names the screen that did not reach
        // RESUMED.
        assertEquals(name, Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(a));
        for (int id : (int[]) row[2]) {
            // The message names the missing id by its resource entry name rather than its number.
            assertNotNull(name + " lacks " + a.getResources().getResourceEntryName(id), a.findViewById(id));
        }
        // Each screen is paused, stopped and destroyed before the next row opens.
        c.pause().stop().destroy();
    }

    private static Object[] row(Class<? extends Activity> type, Object extras, int... ids) {
        // ids comes from varargs, so a row listing no ids holds an empty array and the loop in
        // open() does nothing.
        return new Object[] {type, extras, ids};
    }

    private static Bundle extras(String... keysAndValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Values are always stored as strings; ints such as EXTRA_ACCOUNT_ID are added by the
            // caller afterwards.
            b.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return b;
    }

    private static <T extends View> T first(View v, Class<T> type) {
        // A depth-first search that checks the view itself before its children, in child order,
        // and returns the first match or null.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
