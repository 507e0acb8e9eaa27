/*
 * Runs the app's background parts under Robolectric against stub servers started once for the
 * class and shared by all tests: boot-time service starts, the watchdog, the WebSocket keep-alive
 * and relay, missed calls, system messages, crash reporting, the online notification, contact sync
 * and the network-quality checker. Tests that stop a server, change a setting or install a handler
 * undo it in finally, since the servers and the app's singletons outlive each test. signIn walks
 * the real login screens to get an account, events records app broadcasts, and Wait.until polls
 * for results that arrive asynchronously.
 */
package org.rennenix.priv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.CallLog;
import android.widget.EditText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennenix.priv.api.IPrivPho;
import org.rennenix.priv.api.SipManager;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.api.SipProfileState;
import org.rennenix.priv.api.SystemMessage;
import org.rennenix.priv.cloud.AfterWelcomeActivity;
import org.rennenix.priv.contacts.ContactsStatusService;
import org.rennenix.priv.contacts.SipContacts;
import org.rennenix.priv.service.AccountStatusReceiver;
import org.rennenix.priv.service.BGWatchdogService;
import org.rennenix.priv.service.SipNotifications;
import org.rennenix.priv.service.SyncTimerService;
import org.rennenix.priv.service.WSKeepService;
import org.rennenix.priv.ui.LoginActivity;
import org.rennenix.priv.ui.Welcome;
import org.rennenix.priv.utils.AccountListUtils;
import org.rennenix.priv.utils.MyCrashHandler;
import org.rennenix.priv.utils.NetQualityChecker;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.priv.ws.WSClient;
import org.rennenix.stub.server.CompanyServer;
import org.rennenix.stub.server.StubServers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowProcess;

/** The background jobs: boot, the WebSocket link, account state, system messages, crash reports (Conscrypt off: the https stand-ins are JSSE). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BackgroundTest {

	@BeforeClass
	public static void startServers() throws Exception {
		StubServers.start();
	}

	@AfterClass
	public static void stopServers() {
		StubServers.stop();
	}

	@Test
	public void bootStartsTheServicesAndTheWatchdogRestartsAStalledContactsWorker() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The boot broadcast only queues the receivers; idling the main looper runs them before
		// the started services are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> started = new ArrayList<>();
		// Drains the started-service queue in start order; the asserts below fix both the count
		// and the order.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			started.add(i);
		}
		assertEquals(5, started.size());
		assertEquals(ContactsStatusService.class.getName(), started.get(0).getComponent().getClassName());
		// The SIP service is started by action rather than by class, so it is checked by resolving
		// the intent through the manifest.
		assertEquals("org.rennenix.priv.service.SipService", started.get(1).getAction());
		assertEquals("org.rennenix.priv.service.SipService", resolvedService(started.get(1)));
		assertEquals("org.rennenix.priv.ui.PrivHome", ((ComponentName) started.get(1).getParcelableExtra("outgoing_activity")).getClassName());
		assertEquals(SyncTimerService.class.getName(), started.get(2).getComponent().getClassName());
		assertEquals(WSKeepService.class.getName(), started.get(3).getComponent().getClassName());
		assertEquals(BGWatchdogService.class.getName(), started.get(4).getComponent().getClassName());
		// With an empty SIP server address the keep service is expected to stop itself at its
		// first start command.
		PrivSPUtils.getInstance(app).setSipServerIp("");
		ServiceController<WSKeepService> keep = Robolectric.buildService(WSKeepService.class, started.get(3)).create().startCommand(0, 1);
		assertTrue("no server yet: the keep service stops", shadowOf(keep.get()).isStoppedBySelf());

		// The contacts service is created without the system binding it; its binder is registered
		// with the shadow so that a later bindService for this intent, such as the watchdog's,
		// receives this same binder.
		ServiceController<ContactsStatusService> contacts = Robolectric.buildService(ContactsStatusService.class, started.get(0)).create();
		Intent bind = new Intent("org.rennenix.priv.contacts.ContactsStatusService").setPackage(app.getPackageName());
		assertEquals(ContactsStatusService.class.getName(), resolvedService(bind));
		IBinder binder = contacts.get().onBind(bind);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, ContactsStatusService.class), binder);
		IPrivPho pho = IPrivPho.Stub.asInterface(binder);
		// The tick count read over the binder shows the worker ran once; the watchdog is expected
		// to restart it while it stays at one.
		Wait.until("the contacts worker's first tick", () -> ticks(pho) == 1);
		ServiceController<BGWatchdogService> dog = Robolectric.buildService(BGWatchdogService.class, started.get(4)).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Three ACTION_TIME_TICK broadcasts, each followed by idling the main looper, give the
		// watchdog three minutes of clock ticks.
		for (int minute = 0; minute < 3; minute++) {
			app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A second tick shows the worker was started again.
		Wait.until("the watchdog restarting the stalled worker", () -> ticks(pho) == 2);
		// the watchdog stays up: under Robolectric its unbind calls onServiceDisconnected, which binds again
		contacts.destroy();
	}

	@Test
	public void afterSignInTheLinkKeepsAliveRelaysHangOnAndTimesOutWhenTheServerIsGone() throws Exception {
		// The signed-in user and a registered peer who never connects.
		String me = "13800000021";
		String peer = "13800000022";
		signIn(me);
		StubServers.get().company().addUser(peer, CompanyServer.ROLE_USER);
		// Recorded before the keep service starts so the first keep_alive is not missed.
		List<Intent> events = events(MainApplication.KEEP_ALIVE, MainApplication.KEEP_TIMEOUT, MainApplication.RECV_PONG);
		ServiceController<WSKeepService> keep = Robolectric.buildService(WSKeepService.class).create().startCommand(0, 1);
		try {
			Wait.until("keep_alive", () -> seen(events, MainApplication.KEEP_ALIVE) != null);
			PrivSPUtils sp = PrivSPUtils.getInstance(RuntimeEnvironment.getApplication());
			// The flag is cleared first so that only the relayed hang-on can set it again.
			sp.setAnswerCall(false);
			WSClient.getClient().hangOn(me);
			Wait.until("the hang-on relayed back", () -> sp.getAnswerCall(false));
			// The peer has no live link, so the server's answer is expected to carry
			// QUALITY_OFFLINE in the pong's quality extra.
			WSClient.getClient().hangOn(peer);
			Wait.until("the offline answer", () -> seen(events, MainApplication.RECV_PONG) != null);
			assertEquals(String.valueOf(WSClient.QUALITY_OFFLINE), seen(events, MainApplication.RECV_PONG).getStringExtra("quality"));
			// With the servers gone the next keep frame gets no answer, which should end in
			// keep_timeout.
			StubServers.stop();
			// the next keep frame goes out one period (30 s) after the start
			Thread.sleep(10000);
			Wait.until("keep_timeout", () -> seen(events, MainApplication.KEEP_TIMEOUT) != null);
		} finally {
			// Restarted even when a wait fails, since later tests need the servers.
			StubServers.start();
			keep.destroy();
		}
	}

	@Test
	public void aSignedInAccountShowsTheMissedCallsTheServerKeptOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String phone = "13800000031";
		signIn(phone);
		CompanyServer company = StubServers.get().company();
		// One missed call, a minute old, waits on the company server for this phone.
		company.addMissedCall(phone, "13800000039", System.currentTimeMillis() - 60000);
		// The receiver registered for login success is expected to pull the server's missed calls
		// into the call log.
		app.registerReceiver(new AccountStatusReceiver(null), new IntentFilter(AccountStatusReceiver.AC_ACCOUNT_LOGIN_SUCESS));
		SipProfile account = AccountListUtils.getCurrAccount(app);
		assertNotNull(account);
		// The acc_info extra describes the current account as registered with code 200.
		Intent online = new Intent(AccountStatusReceiver.AC_ACCOUNT_LOGIN_SUCESS)
				.putExtra("acc_info", (Serializable) new SipProfileState(account.id, account.display_name, true, 200, "OK"));

		app.sendBroadcast(online);
		Wait.until("the missed call in the call log", () -> count(SipManager.CALLLOG_URI) == 1);
		try (Cursor c = app.getContentResolver().query(SipManager.CALLLOG_URI, null, null, null, null)) {
			c.moveToFirst();
			// The number is stored as a SIP URI on SipManager.VPN_IP, tied to the signed-in
			// account.
			assertEquals("<sip:13800000039@" + SipManager.VPN_IP + ">", c.getString(c.getColumnIndexOrThrow(CallLog.Calls.NUMBER)));
			assertEquals(CallLog.Calls.MISSED_TYPE, c.getInt(c.getColumnIndexOrThrow(CallLog.Calls.TYPE)));
			assertEquals(account.id, c.getLong(c.getColumnIndexOrThrow("account_id")));
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(SipNotifications.CALLLOG_NOTIF_ID));

		// Cancelling first makes the next assertion prove a fresh notification.
		nm.cancel(SipNotifications.CALLLOG_NOTIF_ID);
		company.addMissedCall(phone, "13800000038", System.currentTimeMillis() - 30000);
		company.addMissedCall(phone, "13800000037", System.currentTimeMillis() - 20000);
		app.sendBroadcast(online);
		Wait.until("two more missed calls", () -> count(SipManager.CALLLOG_URI) == 3);
		assertNotNull(shadowOf(nm).getNotification(SipNotifications.CALLLOG_NOTIF_ID));
		// A third broadcast with nothing new on the server; with no event to wait for, the test
		// sleeps, drains the looper and checks that no row was added twice.
		app.sendBroadcast(online);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, count(SipManager.CALLLOG_URI));
	}

	@Test
	public void theSyncTimerStoresAndAnnouncesNewSystemMessages() {
		Application app = RuntimeEnvironment.getApplication();
		// The sync timer is expected to pull this message from the market server, store it, notify
		// and raise the new-message count to one.
		StubServers.get().market().addSystemMessage("Maintenance", "The server restarts at 3:00");
		ServiceController<SyncTimerService> sync = Robolectric.buildService(SyncTimerService.class).create().startCommand(0, 1);
		try {
			Wait.until("the system message row", () -> count(SystemMessage.SYSTEM_MESSAGE_URI) == 1);
			try (Cursor c = app.getContentResolver().query(SystemMessage.SYSTEM_MESSAGE_URI, null, null, null, null)) {
				c.moveToFirst();
				assertEquals("Maintenance", c.getString(c.getColumnIndexOrThrow("title")));
				assertEquals("The server restarts at 3:00", c.getString(c.getColumnIndexOrThrow("content")));
			}
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			Wait.until("the system message notification", () -> shadowOf(nm).getNotification(SipNotifications.SYS_MSG_NOTIF_ID) != null);
			assertEquals(1, PrivSPUtils.getInstance(app).getNewSysMsgCount());
		} finally {
			sync.destroy();
		}
	}

	@Test
	public void aCrashIsReportedToTheCrashHostAndEndsTheProcessEvenWhenTheHostIsGone() throws Exception {
		// The default handler is process-wide; it is put back in finally so later tests run
		// without it.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		try {
			// Setting up the welcome screen is what installs MyCrashHandler as the default
			// handler.
			Robolectric.buildActivity(Welcome.class).setup();
			Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
			assertTrue(handler instanceof MyCrashHandler);
			// Called directly rather than by throwing, so the test thread survives; ShadowProcess
			// only records the kill.
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("broken on purpose"));
			Wait.until("the crash report", () -> StubServers.get().market().crashReports().stream()
					.anyMatch(r -> r.contains("broken on purpose")));
			Wait.until("the process being ended", () -> ShadowProcess.wasKilled(android.os.Process.myPid()));

			// Clearing the record lets the second wait see a fresh kill, this time with the
			// servers stopped so no report can be sent.
			ShadowProcess.clearKilledProcesses();
			StubServers.stop();
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("broken offline"));
			Wait.until("the process being ended without a report", () -> ShadowProcess.wasKilled(android.os.Process.myPid()));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
			StubServers.start();
		}
	}

	@Test
	public void theOnlineNotificationFollowsTheAccountStateTheSettingAndTheHideRequest() {
		Application app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(AccountStatusReceiver.AC_ACCOUNT_LOGIN_SUCESS);
		filter.addAction(AccountStatusReceiver.AC_ACCOUNT_LOGIN_FAILD);
		filter.addAction(AccountStatusReceiver.AC_ACCOUNT_HIDE_LOGIN_NOTIFICATION);
		app.registerReceiver(new AccountStatusReceiver(null), filter);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		PrivSPUtils sp = PrivSPUtils.getInstance(app);
		// With the setting off, a failed registration is still expected to show the offline
		// notification, and a success to show none.
		sp.setUseOnlineNotification(false);
		try {
			broadcast(accountState(AccountStatusReceiver.AC_ACCOUNT_LOGIN_FAILD, 403));
			assertEquals("密讯电话(下线)", registrationTitle(nm));
			broadcast(accountState(AccountStatusReceiver.AC_ACCOUNT_LOGIN_SUCESS, 200));
			assertNull(shadowOf(nm).getNotification(SipNotifications.REGISTER_NOTIF_ID));
			sp.setUseOnlineNotification(true);
			broadcast(accountState(AccountStatusReceiver.AC_ACCOUNT_LOGIN_SUCESS, 200));
			assertEquals("密讯电话(在线)", registrationTitle(nm));
			// The hide request removes the notification even with the setting on.
			broadcast(new Intent(AccountStatusReceiver.AC_ACCOUNT_HIDE_LOGIN_NOTIFICATION));
			assertNull(shadowOf(nm).getNotification(SipNotifications.REGISTER_NOTIF_ID));
		} finally {
			// Reset so other tests start with the setting off.
			sp.setUseOnlineNotification(false);
		}
	}

	@Test
	public void afterSignInTheContactsServiceAddsTheCompanysNewUsersOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		signIn("13800000041");
		CompanyServer company = StubServers.get().company();
		ServiceController<ContactsStatusService> contacts = Robolectric.buildService(ContactsStatusService.class).create().startCommand(0, 1);
		try {
			// The shared company server also holds every user earlier tests added, so the contact
			// count is compared with its whole user list rather than a fixed number.
			Wait.until("the company's users as contacts", () -> count(SipContacts.CONTENT_URI) == company.users().size());
			company.addUser("13800000042", CompanyServer.ROLE_USER);
			// A second start command with a new start id asks the running service to sync again.
			contacts.startCommand(0, 2);
			Wait.until("the new user as a contact", () -> count(SipContacts.CONTENT_URI) == company.users().size());
			// Exactly one row for the new number, named by its number, shows it was added once.
			try (Cursor c = app.getContentResolver().query(SipContacts.CONTENT_URI, new String[] { SipContacts.NAME },
					SipContacts.NUMBER + "=?", new String[] { "13800000042" }, null)) {
				assertEquals(1, c.getCount());
				c.moveToFirst();
				assertEquals("13800000042", c.getString(0));
			}
		} finally {
			contacts.destroy();
		}
	}

	@Test
	public void theNetworkCheckerRatesTheServerAndAnUnknownServerAsMinusOne() {
		PrivSPUtils sp = PrivSPUtils.getInstance(RuntimeEnvironment.getApplication());
		List<Intent> events = events(MainApplication.NET_QUALITY_CHANGED);
		// Points the checker at the stub SIP server.
		sp.setSipServerIp(StubServers.SIP_SERVER_IP);
		NetQualityChecker checker = MainApplication.getInstance().getNetQualityChecker();
		checker.start();
		Wait.until("a quality measure", () -> events.size() > 0);
		checker.stop();
		// -9 lies outside both 0 to 9 and -1, so a missing extra or stored value fails the
		// asserts.
		int quality = events.get(0).getIntExtra(NetQualityChecker.QUALITY, -9);
		assertTrue(quality >= 0 && quality <= 9);
		assertEquals(quality, sp.getNetQualityValue(-9));

		events.clear();
		// A name under the reserved .invalid domain never resolves, which the checker is expected
		// to rate -1.
		sp.setSipServerIp("sip.unknown.invalid");
		try {
			// A new checker is used for the unknown host; the app's own checker was stopped above.
			NetQualityChecker unknown = new NetQualityChecker();
			unknown.start();
			Wait.until("a quality measure", () -> events.size() > 0);
			unknown.stop();
			assertEquals(-1, events.get(0).getIntExtra(NetQualityChecker.QUALITY, -9));
			assertEquals(-1, sp.getNetQualityValue(-9));
		} finally {
			// Restores the address other tests rely on.
			sp.setSipServerIp(StubServers.SIP_SERVER_IP);
		}
	}

	/**
	 * Null when no service in the manifest matches the intent.
	 */
	private static String resolvedService(Intent intent) {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		return info == null ? null : info.serviceInfo.name;
	}

	private static Intent accountState(String action, int code) {
		// Fixed account id 1 and number; only the action and the status code vary.
		return new Intent(action).putExtra("acc_info", (Serializable) new SipProfileState(1, "13800000051", true, code, "reason"));
	}

	private static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Idling the main looper makes the receivers run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String registrationTitle(NotificationManager nm) {
		Notification n = shadowOf(nm).getNotification(SipNotifications.REGISTER_NOTIF_ID);
		// Fails the test when no registration notification is posted, before its title is read.
		assertNotNull(n);
		return n.extras.getString(Notification.EXTRA_TITLE);
	}

	private static void signIn(String phone) throws Exception {
		// A fresh process: the app keeps the company server's key in this singleton until a logout.
		SecureWebService.killInstance();
		// The phone must exist on the company server before login.
		StubServers.get().company().addUser(phone, CompanyServer.ROLE_USER);
		// The login screen gets the SMS and phone-state permissions up front.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS,
				Manifest.permission.READ_PHONE_STATE);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_phone)).setText(phone);
		login.findViewById(R.id.tv_check).performClick();
		// The code is read from the SMS stub once it has been sent and the check button is
		// disabled for its countdown.
		Wait.until("the SMS code and its countdown", () -> StubServers.get().sms().lastCode(phone) != null
				&& !login.findViewById(R.id.tv_check).isEnabled());
		((EditText) login.findViewById(R.id.et_identity_code)).setText(StubServers.get().sms().lastCode(phone));
		login.findViewById(R.id.tv_finished).performClick();
		// Login ends by starting the next screen; that intent is replayed into a real
		// AfterWelcomeActivity.
		Wait.until("the welcome screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		AfterWelcomeActivity after = Robolectric.buildActivity(AfterWelcomeActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		after.findViewById(R.id.login_after_go_main).performClick();
		Wait.until("the main screen", () -> shadowOf(after).peekNextStartedActivity() != null);
		// Reaching MainActivity marks the sign-in as complete.
		assertEquals("org.rennenix.priv.ui.MainActivity", shadowOf(after).getNextStartedActivity().getComponent().getClassName());
	}

	private static List<Intent> events(String... actions) {
		// A copy-on-write list can be read by Wait.until conditions while the receiver appends to
		// it.
		List<Intent> seen = new CopyOnWriteArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String a : actions) {
			filter.addAction(a);
		}
		MainApplication.getInstance().onEvent(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				seen.add(intent);
			}
		}, filter);
		return seen;
	}

	private static Intent seen(List<Intent> events, String action) {
		// The first intent with the action, or null.
		for (Intent i : events) {
			if (i.getAction().equals(action)) {
				return i;
			}
		}
		return null;
	}

	private static int count(Uri uri) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
			// A null cursor counts as 0 rows.
			return c == null ? 0 : c.getCount();
		}
	}

	private static int ticks(IPrivPho pho) {
		try {
			return pho.getTickCount();
		} catch (RemoteException e) {
			// Turns the checked RemoteException into a test failure so ticks can be used inside
			// conditions.
			throw new AssertionError(e);
		}
	}
}
