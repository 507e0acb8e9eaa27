/*
 * Signs in through the login screen against the stub company, SMS and market servers, then walks
 * the manager's console: the people list, server management behind the digital lock, the server
 * update, the app update offer and the invite code, and checks that a plain user sees no manager
 * entries. Screens are chained by build and next, which wait for the started-activity intent,
 * check its target class and build that activity from it. The servers start once for the class and
 * users are added per test, so user counts are read from the server, not fixed.
 */
package org.rennenix.priv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennenix.priv.cloud.AfterWelcomeActivity;
import org.rennenix.priv.cloud.PeopleListActivity;
import org.rennenix.priv.cloud.PeopleStatusService;
import org.rennenix.priv.cloud.ServerConfigActivity;
import org.rennenix.priv.cloud.ServerManageActivity;
import org.rennenix.priv.cloud.SharedPhoneActivity;
import org.rennenix.priv.cloud.entity.SipPeople;
import org.rennenix.priv.cloud.phonelock.CheckLockActivity;
import org.rennenix.priv.cloud.phonelock.utils.DigitalLockUtil;
import org.rennenix.priv.ui.LoginActivity;
import org.rennenix.priv.ui.MainActivity;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.stub.server.CompanyServer;
import org.rennenix.stub.server.StubServers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** The manager's console after signing in (Conscrypt off: the https stand-ins are JSSE). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConsoleTest {

    /**
     * Added with the manager role on each signIn; adding the same number again is what each test
     * relies on.
     */
    private static final String MANAGER = "13900000001";

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    @Test
    public void thePeopleListShowsTheServersUsers() {
        StubServers.get().company().addUser("13900000011", CompanyServer.ROLE_USER);
        StubServers.get().company().addUser("13900000012", CompanyServer.ROLE_USER);
        MainActivity main = signIn(MANAGER, CompanyServer.ROLE_MANAGER);
        settings(main, R.id.fast_friends);
        // Running the sync service by hand is what fills the synced-people table.
        runPeopleSync(build(main, PeopleListActivity.class));
        int users = StubServers.get().company().users().size();
        // Waits until the local people table holds as many rows as the server has users.
        Wait.until("the synced people", () -> count(SipPeople.CONTENT_URI) == users);
        // reopened: the open list's own refresh is not reliable (its observer reloads off the main thread)
        settings(main, R.id.fast_friends);
        PeopleListActivity people = build(main, PeopleListActivity.class);
        ListView list = (ListView) people.findViewById(android.R.id.list);
        // The list shows one row fewer than the number of synced users.
        Wait.until("the people rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == users - 1);
        // Creates the list's child views so texts can read their text.
        shadowOf(list).populateItems();
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.contains("13900000011") && shown.contains("13900000012"));
    }

    @Test
    public void theServerManagementScreenShowsTheServersFiguresAfterTheLockCheck() {
        StubServers.get().company().setMaxConnLink(25);
        MainActivity main = signIn(MANAGER, CompanyServer.ROLE_MANAGER);
        // Obtained from the application before the static save of the lock code.
        MainApplication.getInstance().getDigitalLockUtil();
        DigitalLockUtil.saveDigitalKey("246810");
        // Only created: the management screen first starts the lock check.
        Activity gate = Robolectric.buildActivity(ServerManageActivity.class).create().get();
        CheckLockActivity check = build(gate, CheckLockActivity.class);
        // Enters 2, 4, 6, 8, 1, 0, the code saved above, so the check passes and opens the
        // management screen.
        for (int key : new int[] { R.id.key_2, R.id.key_4, R.id.key_6, R.id.key_8, R.id.key_1, R.id.key_0 }) {
            check.findViewById(key).performClick();
        }
        ServerManageActivity manage = build(check, ServerManageActivity.class);
        int users = StubServers.get().company().users().size();
        TextView userView = (TextView) manage.findViewById(R.id.authorize__user_number);
        TextView linkView = (TextView) manage.findViewById(R.id.max_communication_link);
        // Both figures load from the server; they are compared as formatted strings of the user
        // count and the limit of 25.
        Wait.until("the figures", () -> userView.getText().toString().equals(manage.getString(R.string.authorize__user_number, users))
                && linkView.getText().toString().equals(manage.getString(R.string.max_communication_link, 25)));
        assertEquals(StubServers.SIP_SERVER_IP, ((TextView) manage.findViewById(R.id.server_manage_ip)).getText().toString());
        manage.findViewById(R.id.online_list_item).performClick();
        assertTrue(build(manage, PeopleListActivity.class).findViewById(R.id.people_list_fragment).isShown());
    }

    @Test
    public void theManagerUpdatesTheCompanyServerFromTheServerSettings() {
        StubServers.get().company().setAvailableVersion("1.1.0");
        MainActivity main = signIn(MANAGER, CompanyServer.ROLE_MANAGER);
        settings(main, R.id.server_config);
        ServerConfigActivity config = build(main, ServerConfigActivity.class);
        TextView tip = (TextView) config.findViewById(R.id.tv_update_tip);
        config.findViewById(R.id.rl_server_update).performClick();
        // The first tap only checks the server version; the tip then says a newer one exists.
        Wait.until("the newer server version", () -> tip.getText().toString().equals(config.getString(R.string.server_config_have_new)));
        // The second tap asks for confirmation; its positive button starts the update.
        config.findViewById(R.id.rl_server_update).performClick();
        dialogWith(config, "您确定要升级服务器吗？").findViewById(R.id.views_dialog_positive).performClick();
        Wait.until("the finished update", () -> dialogWith(config, "服务器升级成功!") != null);
        assertEquals("1.1.0", StubServers.get().company().version());
        // After the update both the server and the tip report the new version.
        assertEquals("1.1.0", tip.getText().toString());
    }

    @Test
    public void theUpdateCheckAtTheMainScreensStartFindsTheMarketsNewerVersion() {
        // A newer version whose description text is what the update dialog must show.
        StubServers.get().market().publishUpdate(false, 999, "9.9.9.9", "priv", "faster calls", new byte[] { 1, 2, 3 });
        MainActivity main = signIn(MANAGER, CompanyServer.ROLE_MANAGER);
        Wait.until("the update offer", () -> dialogWith(main, "faster calls") != null);
        // The check also stores that a newer version exists.
        assertTrue(PrivSPUtils.getInstance(main).getHasNewVersion());
    }

    @Test
    public void inviteFriendsSharesTheServersInviteCode() {
        MainActivity main = signIn(MANAGER, CompanyServer.ROLE_MANAGER);
        settings(main, R.id.priv_manager_invide_friends);
        SharedPhoneActivity share = build(main, SharedPhoneActivity.class);
        String code = StubServers.get().company().inviteCodeOf(MANAGER);
        // The invite code shown is the server's code for this manager, after a fixed prefix.
        assertEquals("注册码:" + code, ((TextView) share.findViewById(R.id.tv_invite_code)).getText().toString());
    }

    @Test
    public void aPlainUserGetsNoManagerEntries() {
        MainActivity main = signIn("13900000021", CompanyServer.ROLE_USER);
        openSettings(main);
        // Manager entries are hidden for a user role, while logout stays shown.
        assertFalse(main.findViewById(R.id.ll_manager_have).isShown());
        assertFalse(main.findViewById(R.id.priv_manager_invide_friends).isShown());
        assertTrue(main.findViewById(R.id.priv_setting_logout).isShown());
    }

    private static MainActivity signIn(String phone, String role) {
        StubServers.get().company().addUser(phone, role);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        // The previous code is recorded so the wait below only ends on a newly sent one.
        String before = StubServers.get().sms().lastCode(phone);
        login.findViewById(R.id.tv_check).performClick();
        // The check button being disabled shows the request went through and its countdown
        // started.
        Wait.until("the SMS code", () -> StubServers.get().sms().lastCode(phone) != null
                && !StubServers.get().sms().lastCode(phone).equals(before) && !login.findViewById(R.id.tv_check).isEnabled());
        ((EditText) login.findViewById(R.id.et_identity_code)).setText(StubServers.get().sms().lastCode(phone));
        login.findViewById(R.id.tv_finished).performClick();
        // Finishing sign-in opens the after-welcome screen, which leads on to the main screen.
        AfterWelcomeActivity after = build(login, AfterWelcomeActivity.class);
        after.findViewById(R.id.login_after_go_main).performClick();
        return build(after, MainActivity.class);
    }

    private static void openSettings(MainActivity main) {
        main.findViewById(R.id.priv_main_tab_setting).performClick();
        // Runs the main looper's pending work so the settings views are ready before anything is
        // tapped.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void settings(MainActivity main, int item) {
        openSettings(main);
        main.findViewById(item).performClick();
    }

    /** Runs the people sync the list asked the system to start. */
    private static void runPeopleSync(Activity people) {
        Intent sync;
        // Skips started services until one targets the people sync, consuming the intents it
        // passes.
        while ((sync = shadowOf(people.getApplication()).getNextStartedService()) != null
                && (sync.getComponent() == null || !PeopleStatusService.class.getName().equals(sync.getComponent().getClassName()))) {
        }
        // Runs the sync once, as the system would, with start id 1.
        Robolectric.buildService(PeopleStatusService.class, sync).create().startCommand(0, 1);
    }

    private static <T extends Activity> T build(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, next(from, screen)).setup().get();
    }

    private static Intent next(Activity from, Class<?> expected) {
        // The intent is consumed, so each started screen can be built only once.
        Wait.until(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static int count(Uri uri) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            // A null cursor counts as no rows.
            return c == null ? 0 : c.getCount();
        }
    }

    /** The dialog of that screen showing text (earlier tests' screens still hear the app's events). */
    private static Dialog dialogWith(Activity owner, String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            // Unwraps context wrappers until the owner or a plain context is reached, so only the
            // owner's dialogs match.
            while (c != owner && c instanceof ContextWrapper) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            // The text may be part of any view's text in the dialog, since the list of texts is
            // searched as one string.
            if (c == owner && d.isShowing() && texts(d.getWindow().getDecorView()).toString().contains(text)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Depth-first; every TextView, including buttons and edit fields, adds its text, before its
     * own children if it is also a group.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
