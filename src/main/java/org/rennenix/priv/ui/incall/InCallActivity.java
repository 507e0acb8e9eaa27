/*
 * Runs the screen for a SIP call and for the voice-message flows around it, driven by an integer
 * mode that the launching intent supplies and that later intents, timers and call events move
 * between connecting, connected, recording and playing. It binds SipService through the
 * ISipService binder and keeps a snapshot of call sessions in callsInfo, guarded by callMutex.
 * CALL_CHANGED and MEDIA_CHANGED broadcasts refresh that snapshot and then post UI runnables to
 * the main thread. Each grid gets one InCallCard from CallsAdapter. Actions from that card, the
 * answer controls, the hardware keys and the screen locker all funnel into onTrigger, which issues
 * the service calls. Timer tasks hand their work back through mHandler, and exits go through
 * delayedQuit and onQuit, which drop the wake and proximity locks before finish.
 */
package org.rennenix.priv.ui.incall;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.rennenix.priv.AppConfig;
import org.rennenix.priv.MainApplication;
import org.rennenix.priv.R;
import org.rennenix.priv.api.ISipService;
import org.rennenix.priv.api.MediaState;
import org.rennenix.priv.api.SipCallSession;
import org.rennenix.priv.api.SipManager;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.api.SipUri;
import org.rennenix.priv.api.SipVoiceMessage;
import org.rennenix.priv.bean.SimpleSipCall;
import org.rennenix.priv.service.SipNotifications;
import org.rennenix.priv.service.SipService;
import org.rennenix.priv.ui.PickupSipUri;
import org.rennenix.priv.ui.incall.locker.IOnLeftRightChoice;
import org.rennenix.priv.ui.incall.locker.InCallAnswerControls;
import org.rennenix.priv.ui.incall.locker.ScreenLocker;
import org.rennenix.priv.utils.AccountListUtils;
import org.rennenix.priv.utils.CallsUtils;
import org.rennenix.priv.utils.DialingFeedback;
import org.rennenix.priv.utils.FileUtil;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PreferencesProviderWrapper;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.T9Utils;
import org.rennenix.priv.utils.Theme;
import org.rennenix.priv.utils.account.AccountUtil;
import org.rennenix.priv.utils.contacts.ContactUtils;
import org.rennenix.priv.utils.keyguard.KeyguardWrapper;
import org.rennenix.priv.ws.WSClient;
import org.webrtc.videoengine.ViERenderer;

/**
 * 呼入/呼出时的通话界面
 */
public class InCallActivity extends SherlockFragmentActivity implements IOnCallActionTrigger, IOnLeftRightChoice,
        CallProximityManager.ProximityDirector, DtmfDialogFragment.OnDtmfListener {

    public static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    public static final String ACTION_TFCARD_STATE_CHANGED = "android.intent.action.MEDIA_EJECT";

    /**
     * Extra key that carries the call id to the transfer picker and back in its result;
     * onActivityResult treats -1 as absent.
     */
    private static final String CALL_ID = "call_id";

    /**
     * Request codes for PickupSipUri. They tell onActivityResult whether the picked number is a
     * transfer target for an existing call or the callee of a new call.
     */
    private static final int PICKUP_SIP_URI_XFER = 0;
    private static final int PICKUP_SIP_URI_NEW_CALL = 1;

    private static final int QUIT_DELAY = 1000;
    private static final String THIS_FILE = "InCallActivity";

    // Grid
    private InCallInfoGrid activeCallsGrid;
    /**
     * Held calls go to a second grid, which UpdateUIFromCallRunnable shows only while at least one
     * non-ended call is locally held.
     */
    private InCallInfoGrid heldCallsGrid;
    private ViewGroup mainFrame;
    /**
     * Adapters split calls by hold state: the active one is built with true and accepts calls not
     * locally held, the held one accepts the opposite. Each returns at most one card.
     */
    private CallsAdapter activeCallsAdapter;
    private CallsAdapter heldCallsAdapter;
    /**
     * Slider and key target for answer and decline. Its state comes either from a SipCallSession
     * or, in playing mode, from the SimpleSipCall state.
     */
    private InCallAnswerControls inCallAnswerControls;
    private SurfaceView cameraPreview;
    // 电源管理
    private PowerManager powerManager;
    // 视频通话时保持唤醒锁
    private PowerManager.WakeLock videoWakeLock;
    // Service
    private ISipService service;
    /**
     * Last media state read on MEDIA_CHANGED. A broadcast only triggers a refresh when the new
     * state differs. Proximity and speaker logic read it and treat null as unknown.
     */
    private MediaState lastMediaState;

    private Timer quitTimer;
    /**
     * Static, so one timer thread is shared by every instance of this activity and survives
     * onDestroy. It runs AnswerTimeoutTask two seconds after each answer.
     */
    private static Timer answerTimeoutTimer;
    private CallProximityManager proximityManager;
    /**
     * Screen wake lock used while a call rings or connects and while an incoming voice message
     * rings; onQuit and onDestroy release it.
     */
    private PowerManager.WakeLock wakeLock;
    private PreferencesProviderWrapper prefsWrapper;
    private KeyguardWrapper keyguardManager;
    private DialingFeedback dialFeedback;

    /**
     * Kept so the call-info dialog can be replaced when it is reopened and dismissed in onDestroy.
     */
    private AlertDialog infoDialog;

    // for voice mode begin
    public static final int MODE_NULL = -1;// 空模式
    // 正在连接中
    public static final int MODE_WS_CONNECTING = 1;
    // 通话中模式
    public static final int MODE_CONNECTED = 2;
    // 未接通/已挂断模式
    public static final int MODE_DISCONNECTED = 3;
    // 播放文件模式
    public static final int MODE_PLAYING_VOICE_FILE = 4;
    // 录制消息模式
    public static final int MODE_RECORDING_VOICE_FILE = 5;

    /**
     * Base interval in milliseconds. The connecting phase switches to recording after half of it
     * (5000 ms), and the ring in playing mode ends after twice it (20000 ms).
     */
    public static final int CHECK_TIME = 10000;

    /**
     * Starts as MODE_NULL, but setCurrentMode never accepts MODE_NULL, so after init it holds one
     * of the five real modes. Timer tasks read it as well as the UI thread.
     */
    private int mCurrentMode = MODE_NULL;
    /**
     * Holds the connecting-phase timer. It is rebuilt on every start and nulled on stop, so at
     * most one switch to recording is pending.
     */
    private Timer recordLimitTimer;
    // 用来修改voice_msg表的状态已读
    public static final int HANDLE_notifyDataSet = 1;
    /**
     * Message codes handled by mHandler: 1 marks the played voice message read, 2 ends a ring
     * nobody answered, and 3 moves from connecting to recording.
     */
    public static final int HANDLE_quit = 2;
    public static final int HANDLE_switch_to_recording_voice_mode = 3;

    /**
     * Lock taken when callsInfo is swapped by the receiver and when the adapters and the UI
     * refresh walk it.
     */
    private Object callMutex = new Object();
    /**
     * Latest snapshot of call sessions. onCreate seeds it with the single call from the intent.
     * service.getCalls() later replaces it as a whole, and a service disconnect sets it to null.
     * Entries can be null.
     */
    private SipCallSession[] callsInfo = null;

    // voice mode bean
    private SimpleSipCall simpleSipCall = null;

    /**
     * Timer tasks read this before acting, so a countdown that fires after the mode has moved on
     * does nothing.
     */
    public int getCurrentMode() {
        return mCurrentMode;
    }


    /**
     * 设置当前模式
     *
     * @param mode
     */
    private void setCurrentMode(int mode) {
        // Rejects MODE_NULL and any unknown value with IllegalArgumentException. For example, a
        // launching intent without a "mode" extra yields 0 from getInt, and onCreate then fails
        // here.
        if (mode != MODE_CONNECTED && mode != MODE_DISCONNECTED && mode != MODE_WS_CONNECTING
                && mode != MODE_PLAYING_VOICE_FILE && mode != MODE_RECORDING_VOICE_FILE) {
            throw new IllegalArgumentException(
                    "mode must be one of 'MODE_CONNECTED', 'MODE_DISCONNECTED', 'MODE_WS_CONNECTING', 'MODE_PLAYING_VOICE_FILE','MODE_RECORDING_VOICE_FILE'");
        }
        mCurrentMode = mode;
    }

    /**
     * Loaded from the auto_detect_speaker preference. While it is true, proximity changes flip the
     * speaker. A manual speaker toggle clears it for the rest of this screen.
     */
    private boolean useAutoDetectSpeaker = false;
    /**
     * Set when the user hangs up into a voice message, so the disconnect broadcast that follows
     * neither quits nor hangs up again.
     */
    private boolean ifRejectToRecord = false;
    /**
     * onKeyDown reads this to tell a bound service with no call apart from a service that is not
     * bound yet.
     */
    private boolean serviceConnected = false;
    /**
     * True only while the service ring started for an incoming voice message is sounding.
     * HANDLE_quit and onDestroy stop the ring only when it is set.
     */
    private boolean isRinging = false;
    /**
     * Callback when service successfully connected to the sip stack
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // The proxy is null until this callback and again after onDestroy, which is why every
            // later service call checks it for null.
            service = ISipService.Stub.asInterface(arg1);

            // An incoming voice message rings until the user acts. If it is still ringing after
            // 20000 ms (CHECK_TIME * 2), HANDLE_quit stops the ring and closes the screen.
            if (getCurrentMode() == MODE_PLAYING_VOICE_FILE) {
                try {
                    isRinging = true;
                    service.startRing();
                    // 时间超过20s仍在响铃则退出
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Posted through mHandler so the quit runs on the main thread rather
                            // than on this timer's thread.
                            Message msg = mHandler.obtainMessage();
                            msg.what = HANDLE_quit;
                            mHandler.sendMessage(msg);
                        }
                    }, CHECK_TIME * 2);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            try {
                // 6.0 权限调整
                Log.i(THIS_FILE,"onServiceConnected...");
                // From API 23 the call list is fetched only when USE_SIP is granted. Otherwise
                // callsInfo keeps the single call that onCreate took from the intent.
                if (Build.VERSION.SDK_INT >= 23) {
                    int checkCallPhonePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.USE_SIP);
                    if (checkCallPhonePermission == PackageManager.PERMISSION_GRANTED) {
                        callsInfo = service.getCalls();
                    }
                } else {
                    callsInfo = service.getCalls();
                }
                // Set only after the list fetch succeeds; a RemoteException above leaves it false
                // and skips both UI refreshes.
                serviceConnected = true;
                // We assume we can now do requests
                runOnUiThread(new UpdateUIFromCallRunnable());
                runOnUiThread(new UpdateUIFromMediaRunnable());
            } catch (RemoteException e) {
                Log.e(THIS_FILE, "Can't get back the call", e);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // With the snapshot gone, shouldActivateProximity returns false and the adapters find
            // no call.
            serviceConnected = false;
            callsInfo = null;
        }
    };

    Handler mHandler = new Handler() {//用来修改voice_msg表的状态已读
        @Override
        public void dispatchMessage(Message msg) {
            // The base dispatch runs first. The switch below then runs on the thread that built
            // this activity, since the handler was created with it.
            super.dispatchMessage(msg);
            switch (msg.what) {
                case HANDLE_notifyDataSet:
                    // Marks the voice message whose local_address equals the played file as read,
                    // clears its notification, and redraws the card so it can show playback.
                    ContentValues args = new ContentValues();
                    args.put("read_state", true);
                    getContentResolver().update(SipVoiceMessage.VOICE_MESSAGE_URI, args,
                            "local_address=?",
                            new String[]{"" + simpleSipCall.voiceFileAddress});
                    new SipNotifications(InCallActivity.this).cancelVoiceMsg();
                    activeCallsAdapter.notifyDataSetChanged();
                    break;

                case HANDLE_quit:
                    // Quits only if the ring is still going. A user who answered or declined has
                    // already cleared isRinging, so a late message is ignored.
                    if (isRinging) {
                        try {
                            service.stopRing();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        onQuit();
                    }
                    break;
                case HANDLE_switch_to_recording_voice_mode:
                    // Reached when the connecting phase timed out; the card redraws in recording
                    // mode.
                    setCurrentMode(MODE_RECORDING_VOICE_FILE);
                    activeCallsAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    private BroadcastReceiver callStateReceiver = new BroadcastReceiver() {//呼叫状态接收器
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Call updates are ignored in playing and recording modes, so session changes cannot
            // pull the screen out of those flows.
            if (action.equals("org.rennenix.priv.service.CALL_CHANGED")) {//呼叫状态改变广播
                // 录音、播放模式下不处理呼叫状态
                if (getCurrentMode() != MODE_PLAYING_VOICE_FILE && getCurrentMode() != MODE_RECORDING_VOICE_FILE) {
                    int callState = intent.getExtras().getInt("call_state");
                    if (callState == SipCallSession.STATE_DISCONNECTED) {
                        // A disconnect ends the screen through delayedQuit and hangs up the first
                        // known call with code 486. This is skipped once the user has chosen to
                        // leave a voice message.
                        if (!ifRejectToRecord) {
                            try {
                                delayedQuit();
                                if (service != null) {
                                    callsInfo = service.getCalls();
                                    service.hangup(callsInfo[0].getCallId(), 486);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (service != null) {
                        try {
                            // The fresh list is fetched outside the lock and swapped in under it.
                            // The UI refresh is skipped once the activity is finishing.
                            final SipCallSession[] tmpCallInfos = service.getCalls();
                            synchronized (callMutex) {
                                callsInfo = tmpCallInfos;
                                if (!isFinishing()) {
                                    runOnUiThread(new UpdateUIFromCallRunnable());
                                }
                            }

                        } catch (RemoteException e) {
                            Log.e(THIS_FILE, "Not able to retrieve calls");
                        }
                    }
                }
            } else if (action.equals("org.rennenix.priv.service.MEDIA_CHANGED")) {//接收到媒体改变广播，执行媒体改变runnable方法
                // Update media
                if (service != null) {
                    try {
                        // Compared with the previous snapshot, so repeated broadcasts carrying the
                        // same state do not re-run proximity handling.
                        MediaState mediaState = service.getCurrentMediaState();
                        Log.d(THIS_FILE, "Media update ...." + mediaState.isSpeakerphoneOn);
                        synchronized (callMutex) {
                            // Is it a real change
                            if (!mediaState.equals(lastMediaState)) {
                                // Update the last shot for media state
                                lastMediaState = mediaState;
                                runOnUiThread(new UpdateUIFromMediaRunnable());
                            }
                        }
                    } catch (RemoteException e) {
                        Log.e(THIS_FILE, "Can't get the media state ", e);
                    }
                }
            } else if (action.equals("org.rennenix.priv.service.SHOW_SAS")) {
                // Shows the ZRTP short authentication string from the broadcast for the user to
                // confirm.
                SipCallSession call = intent.getParcelableExtra("call_info");
                String sas = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                runOnUiThread(new ShowZRTPInfoRunnable(call, sas));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {//首先进行各种参数的初始化,根据情况显示3中界面的一种
        // Setup order matters. init sets the mode before anything reads it. The intent's call
        // seeds callsInfo before the service answers. Views are looked up before the adapters,
        // receivers and proximity manager that use them.
        super.onCreate(savedInstanceState);
        Log.d(THIS_FILE, "Create in call");
        setContentView(R.layout.in_call_main);
        init();

        // getExtras() must be non-null here. The bean itself may be null, and onTrigger checks for
        // that, but playing mode reads it directly.
        simpleSipCall = (SimpleSipCall) getIntent().getExtras().getSerializable("simpleSipCall");

        // Created only if an earlier instance did not already make it, since the field is static.
        if (answerTimeoutTimer == null)
            answerTimeoutTimer = new Timer("z1");
        // Binding is asynchronous. onServiceConnected later replaces callsInfo and, in playing
        // mode, starts the ring.
        bindService(new Intent(this, SipService.class), connection, Context.BIND_AUTO_CREATE);//绑定服务，如果服务不存在，则先创建服务并进行连接

        Log.d(THIS_FILE,"onCreate 1");

        SipCallSession call = getIntent().getParcelableExtra("call_info");//获取本次的会话信息
        synchronized (callMutex) {
            // A one-element snapshot lets the UI draw before the service responds. The element is
            // null if the intent carries no call_info.
            callsInfo = new SipCallSession[1];
            callsInfo[0] = call;
        }

        Log.d(THIS_FILE,"onCreate 2");
        prefsWrapper = new PreferencesProviderWrapper(this);
        Log.d(THIS_FILE, "Create in call 2");
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);//电源服务
        Log.d(THIS_FILE,"onCreate 3");
        // Bright-screen lock that also wakes the device. ON_AFTER_RELEASE keeps the screen on for
        // a moment after release.
        wakeLock = powerManager.newWakeLock(
                (PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE),
                "org.rennenix.priv.onIncomingCall");

        Log.d(THIS_FILE,"onCreate 4");
        // Not reference counted, so the several acquire sites need no matching releases: the
        // single release in onQuit or onDestroy clears it.
        wakeLock.setReferenceCounted(false);//关闭引用计数

        Log.d(THIS_FILE,"onCreate 5");

        takeKeyEvents(true);// Forward key for volume management


        mainFrame = (ViewGroup) findViewById(R.id.mainFrame);//主界面的操作界面

        inCallAnswerControls = (InCallAnswerControls) findViewById(R.id.inCallAnswerControls);//通话界面的滑动按钮
        activeCallsGrid = (InCallInfoGrid) findViewById(R.id.activeCallsGrid);//通话界面的操作布局
        heldCallsGrid = (InCallInfoGrid) findViewById(R.id.heldCallsGrid);//保持通话界面的布局

        Log.d(THIS_FILE,"onCreate 6");

        // Must follow the mainFrame lookup, because the preview is added into that frame.
        attachVideoPreview();//显示视频预览界面

        Log.d(THIS_FILE,"onCreate 7");
        // Set the answer slider listener
        inCallAnswerControls.setOnTriggerListener(this);//滑动按钮事件监听
        // Each adapter is built only once; the argument true selects calls that are not on hold.
        if (activeCallsAdapter == null) {
            Log.d(THIS_FILE,"onCreate 8");
            activeCallsAdapter = new CallsAdapter(true);
        }
        Log.d(THIS_FILE,"onCreate 9");
        activeCallsGrid.setAdapter(activeCallsAdapter);
        activeCallsGrid.setFocusable(true);

        if (heldCallsAdapter == null) {
            Log.d(THIS_FILE,"onCreate 10");
            heldCallsAdapter = new CallsAdapter(false);
        }
        Log.d(THIS_FILE,"onCreate 11");

        heldCallsGrid.setAdapter(heldCallsAdapter);

        ScreenLocker lockOverlay = (ScreenLocker) findViewById(R.id.lockerOverlay);
        Log.d(THIS_FILE, "onCreate 12");
        // The locker gets this activity and reports slide choices to onLeftRightChoice.
        lockOverlay.setActivity(InCallActivity.this);
        Log.d(THIS_FILE, "onCreate 13");
        lockOverlay.setOnLeftRightListener(this);//左右滑动触发外部类实现的监听接口
        Log.d(THIS_FILE, "before update UI");

        // One receiver is registered for three actions. The single unregisterReceiver in onDestroy
        // removes all three registrations.
        registerReceiver(callStateReceiver, new IntentFilter("org.rennenix.priv.service.CALL_CHANGED"));//注册电话状态变化的广播
        Log.d(THIS_FILE,"onCreate 14");
        registerReceiver(callStateReceiver, new IntentFilter("org.rennenix.priv.service.MEDIA_CHANGED"));
        Log.d(THIS_FILE,"onCreate 15");
        registerReceiver(callStateReceiver, new IntentFilter("org.rennenix.priv.service.SHOW_SAS"));
        Log.d(THIS_FILE, "after update UI");

        // Passes this activity as both context and ProximityDirector, so the manager asks
        // shouldActivateProximity and reports back through onProximityTrackingChanged.
        proximityManager = new CallProximityManager(this, this, lockOverlay);//接近度管理器
        Log.d(THIS_FILE,"onCreate 16");
        keyguardManager = KeyguardWrapper.getKeyguardManager(this);
        Log.d(THIS_FILE,"onCreate 17");
        dialFeedback = new DialingFeedback(this, true);

        if (prefsWrapper.getPreferenceBooleanValue("prevent_screen_rotation")) {
            Log.d(THIS_FILE,"onCreate 18");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (quitTimer == null) {
            quitTimer = new Timer("Quit-timer");
        }
        Log.d(THIS_FILE,"onCreate 19");
        useAutoDetectSpeaker = prefsWrapper.getPreferenceBooleanValue("auto_detect_speaker");
        Log.d(THIS_FILE,"onCreate 20");
        applyTheme();
        Log.d(THIS_FILE,"onCreate 21");
        proximityManager.startTracking();
        Log.d(THIS_FILE,"onCreate 22");
        // In playing mode the controls show the voice-message state rather than a SIP session
        // state.
        if (getCurrentMode() == MODE_PLAYING_VOICE_FILE) {
            inCallAnswerControls.setCallState(MODE_PLAYING_VOICE_FILE, simpleSipCall.currentState);
        } else {
            inCallAnswerControls.setCallState(call);//滑动布局设置会话状态
        }

        // Acquire wake lock and keep screen on when playing
        if (getCurrentMode() == MODE_PLAYING_VOICE_FILE) {
            // Here only an incoming voice message wakes the screen. Call states acquire the lock
            // later, in UpdateUIFromCallRunnable.
            if (simpleSipCall.currentState == SimpleSipCall.State.INCOMING) {
                if (wakeLock != null && !wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            }
        }
        // Starts the 5000 ms countdown after which a call still connecting turns into recording.
        if(getCurrentMode() == MODE_WS_CONNECTING){
            startWsConnectTimer();
        }

        // Storage permission is requested on every launch. On API 23 and above the asset copy
        // waits for onRequestPermissionsResult; below 23 it runs right away.
        MainApplication.getInstance().requestPermission(
                InCallActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE", AppConfig.PERMISSION_REQUEST_CODE.WRITE_EXTERNAL_STORAGE);//发起获取存储权限申请对话框
        //小于23，不需要动态权限管理，直接拷贝音频文件到SD卡
        if(Build.VERSION.SDK_INT < 23){
            initVoiceFileToSD(true);
        }
    }

    //开启通话连接计时器（5s后仍在连接中则进入录音模式）
    private void startWsConnectTimer(){
        // Cancels any earlier countdown first, so restarting never leaves two switches pending.
        stopWsConnectTimer();
        if(recordLimitTimer == null){
            recordLimitTimer = new Timer();
        }
        recordLimitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Rechecks the mode on the timer thread. If onNewIntent has already moved to
                // connected or recording, the task does nothing.
                if(getCurrentMode() == InCallActivity.MODE_WS_CONNECTING){
                    Message msg = mHandler.obtainMessage();
                    msg.what = HANDLE_switch_to_recording_voice_mode;
                    mHandler.sendMessage(msg);
                }
            }
        }, InCallActivity.CHECK_TIME / 2);
    }

    //取消通话连接计时器
    private void stopWsConnectTimer(){
        // cancel drops the pending task and ends the timer thread. A cancelled Timer cannot
        // schedule again, so the field is nulled and the next start builds a fresh one.
        if(recordLimitTimer != null){
            recordLimitTimer.cancel();
            recordLimitTimer.purge();
            recordLimitTimer = null;
        }
    }

    /**
     * 初始化
     */
    private void init() {
        // Clears the answered flag that delayedQuit reads, so each new screen starts as not
        // answered. The intent's mode must be valid, or setCurrentMode throws.
        PrivSPUtils.getInstance(this).setAnswerCall(false);
        setCurrentMode(getIntent().getExtras().getInt("mode"));
    }

    @Override
    protected void onStart() {
        Log.d(THIS_FILE,"Start in call");
        super.onStart();
        Log.d(THIS_FILE,"onStart 1");
        // Unlocks the keyguard while the call screen is visible; onStop locks it again.
        if (keyguardManager != null) {
            keyguardManager.unlock();
        }
    }
    @Override
    public void onBackPressed() {
        // 回到首页
        Intent i = new Intent(Intent.ACTION_MAIN);
        // Back sends the user to the home screen instead of finishing, so this screen and its call
        // stay alive.
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }
    @Override
    protected void onResume() {//核对sipCallSession的状态和通话状态
        super.onResume();
        Log.d(THIS_FILE,"onResume 1");
        if (dialFeedback != null) {
            dialFeedback.resume();
        }
        Log.d(THIS_FILE,"onResume 2");
        // Diagnostic pass only: null entries are logged, not removed.
        if (callsInfo != null) {
            Log.i(THIS_FILE+"|rain","callsInfo.length = "+callsInfo.length);
            for (SipCallSession callInfo : callsInfo) {
                Log.i(THIS_FILE, "callInfo= " + callInfo);
                if (callInfo == null) {
                    Log.e(THIS_FILE+"|rain","CallsInfo is null!,Now will closed.");
                } else {
                    Log.i(THIS_FILE+"|rain", "callInfo - callId = "
                            + callInfo.getCallId() + " CallState = "
                            + callInfo.getCallState()
                            + " isKeyExchanging:" + callInfo.isKeyExchanging());
                }
            }
        }
        Log.d(THIS_FILE,"onResume 3");
        // Redraws from the current snapshot each time the screen comes back.
        runOnUiThread(new UpdateUIFromCallRunnable());
        Log.v("netqualitychecker", "InCallActivity    start");
        // Paired with stop in onPause, so network checks run only while this screen is in front.
        MainApplication.getInstance().getNetQualityChecker().start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (dialFeedback != null) {
            dialFeedback.pause();
        }
        Log.v("netqualitychecker", "InCallActivity    stop");
        MainApplication.getInstance().getNetQualityChecker().stop();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (keyguardManager != null) {
            keyguardManager.lock();
        }
    }

    @Override
    protected void onDestroy() {
        // The ring is stopped before unbinding because stopRing needs the service proxy, which is
        // nulled right after.
        PrivSPUtils.getInstance(this).setInCallUse(false);
        if (infoDialog != null) {
            infoDialog.dismiss();
        }
        if (quitTimer != null) {
            quitTimer.cancel();
            quitTimer.purge();
            quitTimer = null;
        }
        if (isRinging && service != null) {
            try {
                service.stopRing();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        isRinging = false;
        try {
            // Wrapped because unbinding a connection that is not bound throws
            // IllegalArgumentException.
            unbindService(connection);
        } catch (Exception e) {
            // Ok, well maybe not binded ?
        }
        service = null;

        // Ensure wake lock released
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (proximityManager != null) {
            proximityManager.stopTracking();
            proximityManager.release(0);
        }

        try {
            unregisterReceiver(callStateReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver not registered
        }
        if (activeCallsGrid != null) {
            activeCallsGrid.terminate();
        }

        // Removes the preview view and releases the video wake lock.
        detachVideoPreview();//移除预览视图，释放视频唤醒锁

        new SipNotifications(this).cancelCalls();
        super.onDestroy();
    }

    private void attachVideoPreview() {
        // With the use_video preference, the preview is a 256x256 renderer pinned to the top of
        // mainFrame. It stays hidden until onDisplayVideo(true).
        if (prefsWrapper
                .getPreferenceBooleanValue("use_video")) {
            Log.d(THIS_FILE,"attachVideoPreview 1");
            if(cameraPreview == null){//如果没有预览的布局，就添加一个
                Log.d(THIS_FILE,"Create Local Renderer");
                cameraPreview = ViERenderer.CreateLocalRenderer(this);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(256,
                        256);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                cameraPreview.setVisibility(View.GONE);
                mainFrame.addView(cameraPreview, lp);
            } else {
                Log.d(THIS_FILE,"NO NEED TO Create Local Renderer");
            }
            // 保持屏幕亮视频通话用
            if (videoWakeLock == null) {
                Log.d(THIS_FILE,"attachVideoPreview 2");
                // Created once and not reference counted, like the main lock.
                videoWakeLock = powerManager.newWakeLock(
                        (PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "org.rennenix.priv.videoCall");
                videoWakeLock.setReferenceCounted(false);
            }
        }
        // Leaves the video lock released after attaching; only UpdateVideoPreviewRunnable acquires
        // it.
        if (videoWakeLock != null && videoWakeLock.isHeld()) {
            Log.d(THIS_FILE,"attachVideoPreview 3");
            videoWakeLock.release();
        }
    }

    private void detachVideoPreview() {//移除预览视图，释放视频唤醒锁
        if (mainFrame != null && cameraPreview != null) {
            mainFrame.removeView(cameraPreview);
        }
        if (videoWakeLock != null && videoWakeLock.isHeld()) {
            videoWakeLock.release();
        }
        if (cameraPreview != null) {
            cameraPreview = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {//当界面已存在，新的Intent进入时,会重新调用该方法
        super.onNewIntent(intent);
        // Later getIntent calls, including the mode and call_info reads below, see this new intent
        // because of setIntent.
        setIntent(intent);//更新Intent
        Log.d(THIS_FILE, "New intent is launched");
        int mode = getIntent().getExtras().getInt("mode");
        // 仅在未设置模式或正在连接中时处理新的Intent
        if (getCurrentMode() == MODE_NULL || getCurrentMode() == MODE_WS_CONNECTING) {
            // Only a screen that is unset or still connecting reacts. A disconnect turns into
            // recording, and a connect replaces the snapshot with the intent's call. Other modes
            // ignore new intents. The pending countdown needs no cancel, because its task rechecks
            // the mode.
            if (mode == MODE_DISCONNECTED) {
                setCurrentMode(MODE_RECORDING_VOICE_FILE);
                activeCallsAdapter.notifyDataSetChanged();
            } else if (mode == MODE_CONNECTED) {
                setCurrentMode(mode);
                SipCallSession call = getIntent().getParcelableExtra("call_info");
                synchronized (callMutex) {
                    callsInfo = new SipCallSession[1];
                    callsInfo[0] = call;
                }
                inCallAnswerControls.setCallState(call);
                activeCallsAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(THIS_FILE, "Configuration changed");

        // The preview is hidden on any configuration change, and onDisplayVideo(true) must run
        // again to show it.
        if (cameraPreview != null && cameraPreview.getVisibility() == View.VISIBLE) {
            cameraPreview.setVisibility(View.GONE);
        }

        runOnUiThread(new UpdateUIFromCallRunnable());
    }

    private void applyTheme() {
        Theme.getCurrentTheme(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both picker results need an OK result and a bound service. A missing id (-1) drops the
        // request without notice, and a RemoteException is ignored.
        switch (requestCode) {
            case PICKUP_SIP_URI_XFER: {
                if (resultCode == RESULT_OK && service != null) {
                    String callee = data.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                    int call_id = data.getIntExtra(CALL_ID, -1);
                    if (call_id != -1) {
                        try {
                            service.xfer(call_id, callee);
                        } catch (RemoteException e) {
                            // Nothing to do
                        }
                    }
                }
                break;
            }
            case PICKUP_SIP_URI_NEW_CALL: {
                if (resultCode == RESULT_OK && service != null) {
                    String callee = data.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                    // The account id arrives as a long under "id" and is narrowed to int for
                    // makeCall.
                    long accountId = data.getLongExtra("id", -1);
                    if (accountId != -1) {
                        try {
                            service.makeCall(callee, (int) accountId);
                        } catch (RemoteException e) {
                            // Nothing to do
                        }
                    }
                }

                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }

        }
    }

    private SipCallSession getActiveCallInfo() {//根据会话状态优先级，获取当前sipCallSession
        // Folds the snapshot through getPrioritaryCall, passing the current winner as the second
        // argument. Null entries are skipped this way, and null comes back when there are no
        // calls.
        SipCallSession mainCallInfo = null;

        if (callsInfo != null) {
            for (SipCallSession callInfo : callsInfo) {
                mainCallInfo = getPrioritaryCall(callInfo, mainCallInfo);
            }
        }
        return mainCallInfo;
    }

    /**
     * Compare two provided calls and select which to show to user
     *
     * @param call1 First call to compare
     * @param call2 Second call to compare
     * @return The call which wins the compare
     */
    private SipCallSession getPrioritaryCall(SipCallSession call1, SipCallSession call2) {
        // Order of precedence: a null call loses, then an ended call loses, then a locally held
        // call loses, and only then does the earlier start time win.
        if (call1 == null) {
            return call2;
        } else {
            if (call2 == null) {
                return call1;
            }

            // Ended / held / call1 / call2
            if (call1.isAfterEnded()) {
                return call2;
            } else {
                if (call2.isAfterEnded()) {
                    return call1;
                } else {
                    if (call1.isLocalHeld()) {
                        return call2;
                    } else {
                        if (call2.isLocalHeld()) {
                            return call1;
                        }
                    }
                }
            }
            // Ok elect with help of time
            if (call1.getCallStart() > call2.getCallStart()) {
                // A later-starting call1 yields to the earlier call2. For example, with starts 200
                // and 100, call2 wins. Equal starts keep call1, which in getActiveCallInfo is the
                // later array element.
                return call2;
            } else {
                return call1;
            }
        }

    }

    @Override
    public void onDisplayVideo(boolean show) {
        // The preview change is posted to the UI thread, so callers on other threads can use this.
        final boolean finalShow = show;
        runOnUiThread(new UpdateVideoPreviewRunnable(finalShow));//根据状态更新视频预览布局
    }

    @Override
    public void onPermissionRequest(String permission,
                                    int requestCode) {
        MainApplication.getInstance().requestPermission(InCallActivity.this, permission, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Audio and storage-for-record results go back to the single card that asked. The plain
        // storage result only decides whether the sound assets are copied.
        if (requestCode == AppConfig.PERMISSION_REQUEST_CODE.RECORD_AUDIO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // success
                InCallCard current = activeCallsAdapter.getCurrentView();
                if (current != null) {
                    current.onPermissionResponse(requestCode, true);
                }
            } else {
                // fail
                InCallCard current = activeCallsAdapter.getCurrentView();
                if (current != null) {
                    current.onPermissionResponse(requestCode, false);
                }
            }
        } else if (requestCode == AppConfig.PERMISSION_REQUEST_CODE.WRITE_EXTERNAL_STORAGE) {
            //拷贝系统默认音频文件到SD中，参数代表权限是否被允许
            // success
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initVoiceFileToSD(true);
            } else {
                // fail
                initVoiceFileToSD(false);
            }
        } else if (requestCode == AppConfig.PERMISSION_REQUEST_CODE.WRITE_EXTERNAL_STORAGE_FOR_RECORD) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // success
                InCallCard current = activeCallsAdapter.getCurrentView();
                if (current != null) {
                    current.onPermissionResponse(requestCode, true);
                }

            } else {
                // fail
                InCallCard current = activeCallsAdapter.getCurrentView();
                if (current != null) {
                    current.onPermissionResponse(requestCode, false);
                }
            }
        }
    }

    /**
     * With false nothing happens. With true, four assets are copied; they share one try, so an
     * IOException stops the copies that follow it.
     */
    private void initVoiceFileToSD(boolean boo) {
        if (boo) {
            try {
                FileUtil.copyFromAssetsToSD(InCallActivity.this, "no_answer.mp3");
                FileUtil.copyFromAssetsToSD(InCallActivity.this, "no_answer_without_di.mp3");
                FileUtil.copyFromAssetsToSD(InCallActivity.this, "voice_msg_incoming_notice.mp3");
                FileUtil.copyFromAssetsToSD(InCallActivity.this, "no_answer_notice_to_record.mp3");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts at once rather than after a delay. It quits when the call was answered or the
     * auto-record setting is on. Otherwise an outgoing call, or no call, switches to recording
     * mode, and an unanswered incoming call quits. For example, a declined outgoing call with both
     * flags false ends in recording mode. Synchronized because timer tasks reach it as well as the
     * UI thread.
     */
    private synchronized void delayedQuit() {
        boolean isAnswerCall = PrivSPUtils.getInstance(InCallActivity.this).getAnswerCall(false);
        boolean autoVoiceRecord = PrivSPUtils.getInstance(InCallActivity.this).getAutoIntoVoiceRecord();
        if (isAnswerCall || autoVoiceRecord) {
            onQuit();
        } else {
            SipCallSession mainCallInfo = getActiveCallInfo();
            if (mainCallInfo == null || (mainCallInfo != null && !mainCallInfo.isIncoming())) {
                if (getCurrentMode() != MODE_RECORDING_VOICE_FILE) {
                    setCurrentMode(MODE_RECORDING_VOICE_FILE);
                    activeCallsAdapter.notifyDataSetChanged();
                }
            } else {
                onQuit();
            }
        }
    }

    private void onQuit() {
        // Cancels the connecting countdown so it cannot switch modes on a finishing screen, then
        // drops the wake and proximity locks before finish.
        stopWsConnectTimer();

        // Ensure release is done
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.d(THIS_FILE, "Releasing wake up lock");
            wakeLock.release();
        }

        proximityManager.release(0);
        activeCallsGrid.setVisibility(View.VISIBLE);
        finish();
    }

    private class QuitTimerTask extends TimerTask {

        @Override
        public void run() {
            // Runs onQuit on the thread of whichever Timer schedules this task.
            Log.d(THIS_FILE, "Run quit timer");
            onQuit();
        }

    }

    private class AnswerTimeoutTask extends TimerTask {

        @Override
        public void run() {
            // Two seconds after an answer, an incoming call that is still not confirmed is treated
            // as failed. The screen exits through delayedQuit, and the call is hung up with code
            // 486.
            SipCallSession mainCallInfo = getActiveCallInfo();
            if (mainCallInfo != null) {
                if (mainCallInfo.isBeforeConfirmed() && mainCallInfo.isIncoming()) {
                    delayedQuit();
                    if (service != null) {
                        try {
                            service.hangup(mainCallInfo.getCallId(), 486);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }

    }

    private void showDialpad(int call_id) {
        // The dialog reports keys back through OnDtmf with the same call id.
        DtmfDialogFragment newFragment = DtmfDialogFragment.newInstance(call_id);//实例化Dtmf对话框
        newFragment.show(getSupportFragmentManager(), "dialog");//获取SupportFragmentManager，并显示对话框
    }

    private class UpdateUIFromMediaRunnable implements Runnable {

        @Override
        public void run() {
            // Media changes only matter for proximity, since speaker or Bluetooth use can turn it
            // off.
            if (proximityManager != null) {
                proximityManager.updateProximitySensorMode();
            }
        }

    }

    private class UpdateUIFromCallRunnable implements Runnable {

        @Override
        public void run() {

            // No UI update while recording, connecting or playing
            if (getCurrentMode() == MODE_RECORDING_VOICE_FILE || getCurrentMode() == MODE_WS_CONNECTING || getCurrentMode() == MODE_PLAYING_VOICE_FILE)
                return;

            // Only connected, disconnected or unset modes get this far; the other modes keep their
            // own card layout.
            SipCallSession mainCallInfo = null;
            int mainsCalls = 0;
            int heldsCalls = 0;

            // Update calls
            synchronized (callMutex) {
                // Live calls are counted by hold state and the main call is picked under the lock,
                // so the snapshot cannot be swapped mid-loop. Ended calls still compete to be the
                // main call but are not counted.
                if (callsInfo != null) {
                    for (SipCallSession callInfo : callsInfo) {
                        if (callInfo == null) {
                            continue;
                        } else {
                            Log.d(THIS_FILE, "We have a call " + callInfo.getCallId() + " / "
                                    + callInfo.getCallState() + "/"
                                    + callInfo.getMediaStatus());
                        }

                        if (!callInfo.isAfterEnded()) {
                            if (callInfo.isLocalHeld()) {
                                heldsCalls++;
                            } else {
                                mainsCalls++;
                            }
                        } else {
                            Log.d(THIS_FILE, "callInfo.isAfterEnded");
                        }

                        mainCallInfo = getPrioritaryCall(callInfo, mainCallInfo);
                    }
                } else {
                    Log.d(THIS_FILE, "callsInfo is null");
                }
            }

            // With no live call, the controls are cleared even when an ended main call exists.
            if ((mainsCalls + heldsCalls) >= 1) {
                Log.d(THIS_FILE, "mainsCalls + heldsCalls >= 1");
                inCallAnswerControls.setCallState(mainCallInfo);//有一个电话在接听
            } else {
                Log.d(THIS_FILE, "mainsCalls + heldsCalls < 1");
                inCallAnswerControls.setCallState(null);//没有电话在接听，设置为null
            }


            // Managed held calls
            Log.d(THIS_FILE, "heldsCalls is " + heldsCalls);
            // Shown only while at least one live call is locally held.
            heldCallsGrid.setVisibility((heldsCalls > 0) ? View.VISIBLE : View.GONE);

            // Update grids
            activeCallsAdapter.notifyDataSetChanged();
            heldCallsAdapter.notifyDataSetChanged();

            if (mainCallInfo == null) {
                Log.d(THIS_FILE, "mainCallInfo is null");
            } else {
                Log.d(THIS_FILE, "Active call is " + mainCallInfo.getCallId());
                Log.d(THIS_FILE,
                        "Update ui from call " + mainCallInfo.getCallId() + " state " + CallsUtils.getStringCallState(mainCallInfo, InCallActivity.this));

                // An ended or null main call quits the screen only after the user answered.
                // Otherwise the screen becomes the recording screen, and the rest of the refresh
                // is skipped.
                int state = mainCallInfo.getCallState();
                switch (state) {
                    case SipCallSession.STATE_DISCONNECTED:
                    case SipCallSession.STATE_NULL: {
                        boolean isAnswerCall = PrivSPUtils.getInstance(InCallActivity.this).getAnswerCall(false);
                        if (isAnswerCall) {
                            Log.d(THIS_FILE, "Active call session is disconnected or null wait for quit...");
                            onDisplayVideo(false);
                            delayedQuit();
                            return;
                        }
                        if (getCurrentMode() != MODE_RECORDING_VOICE_FILE && getCurrentMode() != MODE_PLAYING_VOICE_FILE) {
                            setCurrentMode(MODE_RECORDING_VOICE_FILE);
                            activeCallsAdapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    case SipCallSession.STATE_CALLING:
                    case SipCallSession.STATE_INCOMING:
                    case SipCallSession.STATE_EARLY:
                    case SipCallSession.STATE_CONNECTING:
                        // Ringing, dialling and connecting states keep the screen awake.
                        Log.d(THIS_FILE, "Acquire wake up lock");
                        if (wakeLock != null && !wakeLock.isHeld()) {
                            wakeLock.acquire();
                        }
                        break;
                    default:
                        break;
                }
                Log.d(THIS_FILE, "we leave the update ui function");
            }
            Log.d(THIS_FILE,"UpdateUIFromCallRunnable 1");
            // Proximity is re-evaluated after calls change. With zero live calls, delayedQuit
            // decides between leaving and recording.
            proximityManager.updateProximitySensorMode();
            if ((heldsCalls + mainsCalls) == 0) {
                Log.d(THIS_FILE,"delay 2");
                // 非播放模式下才延迟退出
                if (getCurrentMode() != MODE_PLAYING_VOICE_FILE) {
                    // Wait few times more before really closing
                    delayedQuit();
                }
            }
        }

    }

    private class UpdateVideoPreviewRunnable implements Runnable {

        private final boolean show;

        UpdateVideoPreviewRunnable(boolean show) {
            this.show = show;
        }

        @Override
        public void run() {
            // Showing the preview acquires the video wake lock and hands the preview to
            // SipService.setVideoWindow. Hiding releases the lock and passes null instead.
            if (cameraPreview != null) {
                //根据状态改变视频预览布局的显示与否
                cameraPreview.setVisibility(show ? View.VISIBLE : View.GONE);
                if (show) {
                    if (videoWakeLock != null) {
                        //获取锁，保持唤醒状态
                        videoWakeLock.acquire();
                    }
                    SipService.setVideoWindow(-1, cameraPreview, true);
                } else {
                    if (videoWakeLock != null && videoWakeLock.isHeld()) {
                        videoWakeLock.release();
                    }
                    SipService.setVideoWindow(-1, null, true);
                }
            } else {
                //如果没有视频预览布局，则返回警告
                Log.w(THIS_FILE, "No camera preview available to be shown");
            }
        }

    }

    /**
     * Milliseconds used by CallsAdapter when deciding whether an ended call still shows.
     */
    public static final long WARNING_DELAY_TIME = 1000;

    private class CallsAdapter extends BaseAdapter {

        private boolean mActiveCalls;
        /**
         * Maps a call id to the last time that call was seen not ended. An entry is removed when
         * an ended call is no longer shown.
         */
        private SparseArray<Long> seenConnected = new SparseArray<Long>();
        /**
         * The one card view this adapter ever returns. The permission callbacks reach it through
         * getCurrentView.
         */
        private InCallCard mInCallCard;

        /**
         * Constructor
         *
         * @param notOnHold If adapter must include not on hold calls
         */
        public CallsAdapter(boolean notOnHold) {
            mActiveCalls = notOnHold;
        }

        /**
         * First filters by hold state, then handles ended calls: they show only while every call
         * has ended and the call has an entry in seenConnected.
         */
        private boolean isValidCallForAdapter(SipCallSession call) {
            if (call == null) {
                return false;
            }
            boolean add = true;

            // Not correctly held or unheld
            if (mActiveCalls && call.isLocalHeld()) {
                add = false;
            }
            if (!mActiveCalls && !call.isLocalHeld()) {
                add = false;
            }

            if (add) {
                // But could still be unwanted if call
                long currentTime = System.currentTimeMillis();
                if (call.isAfterEnded()) {

                    if (hasNoMoreActiveCall()) {
                        // A call never seen live gets the default now + 2000, which is not below
                        // now + 1000, so it is hidden and its entry removed. A call seen live at
                        // any earlier time passes. Example: seen at 0, now 5000, and 0 < 6000, so
                        // it shows.
                        long delayedTime = seenConnected.get(call.getCallId(),
                                currentTime + 2 * WARNING_DELAY_TIME);
                        // Display this info only for a small period, else
                        // will make junk
                        if (delayedTime < currentTime + WARNING_DELAY_TIME) {
                            add = true;
                        } else {
                            add = false;
                            seenConnected.delete(call.getCallId());
                        }
                    } else {
                        add = false;
                        seenConnected.delete(call.getCallId());
                    }
                } else {
                    // Remember when this call was last seen connected
                    seenConnected.put(call.getCallId(), currentTime);
                }
            }

            return add;
        }

        /**
         * True when callsInfo is null or every entry has ended. It is read under callMutex.
         */
        private boolean hasNoMoreActiveCall() {
            synchronized (callMutex) {
                if (callsInfo != null) {
                    for (SipCallSession call : callsInfo) {
                        if (!call.isAfterEnded()) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        @Override
        public int getCount() {
            // Always one row, so the grid asks for one card even when no call matches; getItem(0)
            // then returns null.
            return 1;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position-th call that passes isValidCallForAdapter. With the count fixed
            // at one, this is the first valid call or null. Each lookup also updates
            // seenConnected.
            synchronized (callMutex) {
                if (callsInfo == null) {
                    return null;
                }
                int count = 0;
                for (SipCallSession call : callsInfo) {
                    if (isValidCallForAdapter(call)) {
                        if (count == position) {
                            return call;
                        }
                        count += 1;
                    }
                }

                return null;
            }

        }

        @Override
        public long getItemId(int position) {
            SipCallSession call = (SipCallSession) getItem(position);
            // No matching call gives id 0.
            return call != null ? call.getCallId() : 0;
        }

        public InCallCard getCurrentView() {
            return mInCallCard;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            // The single card is created lazily and handed out whenever the grid has no view to
            // recycle.
            if (mInCallCard == null) {
                mInCallCard = new InCallCard(InCallActivity.this, null);
            }

            if (convertView == null) {
                row = mInCallCard;
                row.setFocusable(true);
            } else {
                row = convertView;
            }

            if (row instanceof InCallCard) {
                InCallCard vc = (InCallCard) row;
                // Card actions come back to onTrigger. On every redraw the card is bound to the
                // current session (null if none fits this adapter), the voice-message bean, and
                // the mode.
                vc.setOnTriggerListener(InCallActivity.this);

                //setCallState根据状态值去设置不同的UI状态
                int currentMode = getCurrentMode();
                if (currentMode == MODE_WS_CONNECTING) {
                    Log.v(THIS_FILE,"设置会话状态: 正在连接中... ");
                } else if (currentMode == MODE_CONNECTED) {
                    Log.v(THIS_FILE,"设置会话状态: 正在通话中... ");
                } else if (currentMode == MODE_DISCONNECTED) {
                    Log.v(THIS_FILE, "设置会话状态: 对方不在线,进入录音模式... ");
                } else if (currentMode == MODE_PLAYING_VOICE_FILE) {
                    Log.v(THIS_FILE, "设置会话状态: 收到录音文件并播放... ");
                }
                SipCallSession session = (SipCallSession) getItem(position);
                vc.setCallState(session, simpleSipCall, currentMode);
            }
            return row;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(THIS_FILE, "Key down : " + keyCode);

        // Call and end-call keys go to the answer controls; search is swallowed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
                return inCallAnswerControls.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP: {
                Log.d(THIS_FILE, "onKeyDown: Volume button pressed");//volume:-1/1
                int direction = AudioManager.ADJUST_RAISE;
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    direction = AudioManager.ADJUST_LOWER;
                }
                // With a bound service but no call, the press falls through to default handling.
                // Otherwise the service adjusts the volume for the main call. Outside ringing, the
                // use_soft_volume preference hands the event to the registered static listener.
                SipCallSession mainCallInfo = getActiveCallInfo();
                if (mainCallInfo == null && serviceConnected) {//控制通话音量
                    Log.v(THIS_FILE, "currentCallInfo:" + mainCallInfo + ";serviceConnected:" + serviceConnected);
                    break;
                }
                if (service != null) {
                    try {
                        // Raise call volume until ringer is ok
                        service.adjustVolume(mainCallInfo, direction, AudioManager.FLAG_SHOW_UI);
                        // If media is playing, set also music volume
                        boolean isRinging = mainCallInfo.isIncoming()
                                && mainCallInfo.isBeforeConfirmed();
                        if (!isRinging) {
                            Log.v(THIS_FILE, "ringing:" + isRinging);
                            if (prefsWrapper.getPreferenceBooleanValue("use_soft_volume")) {
                                Log.v(THIS_FILE, "onKeyDownFromActivity:onKeyDown");
                                return onKeyDownFromActivity.onKeyDown(keyCode, event);
                            }
                        }
                    } catch (RemoteException e) {
                        Log.e(THIS_FILE, "Can't adjust volume", e);
                        // A failed service call still consumes the key.
                        return true;
                    }
                }
                return super.onKeyDown(keyCode, event);
            }
            case KeyEvent.KEYCODE_SEARCH: {
                return true;
            }
            default:
                break;
        }
        // You must propagate other key than codes that are managed here
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hook for another component to take volume keys during a call. It is stored statically, so it
     * stays set across activity instances until it is replaced.
     */
    public static interface OnKeyDownFromActivity {
        public boolean onKeyDown(int keyCode, KeyEvent event);
    }

    private static OnKeyDownFromActivity onKeyDownFromActivity;

    public static void setOnKeyDownFromActivity(OnKeyDownFromActivity okd) {
        onKeyDownFromActivity = okd;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(THIS_FILE, "Key up : " + keyCode);

        boolean propagate;

        // Call, volume and search releases are reported as handled. End-call releases go to the
        // controls' onKeyDown, and all other keys get the default.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_SEARCH: {
                propagate = true;
                break;
            }
            case KeyEvent.KEYCODE_ENDCALL: {
                propagate = inCallAnswerControls.onKeyDown(keyCode, event);
                break;
            }
            default:
                propagate = super.onKeyUp(keyCode, event);
                break;
        }
        return propagate;
    }

    @Override
    public void onTrigger(int whichAction, final SipCallSession call) {//用于点击动作的事件
        Log.v(THIS_FILE, "onTrigger Action : " + whichAction + " call : " + call);
        // In recording mode only QUIT gets through. The listed actions need a call. With a null
        // call, only QUIT and the playing-mode answer or decline are handled. A call carrying
        // INVALID_CALL_ID is ignored.
        if (getCurrentMode() != MODE_RECORDING_VOICE_FILE || whichAction == QUIT) {
            /* Number of actions that needs a valid call to work */
            if (whichAction == TAKE_CALL || whichAction == HANGUP_CALL || whichAction == DECLINE_CALL || whichAction == TERMINATE_CALL
                    || whichAction == 11 || whichAction == TOGGLE_HOLD || whichAction == 17 || whichAction == 18
                    || whichAction == DTMF_DISPLAY || whichAction == XFER_CALL || whichAction == 16 || whichAction == 20
                    || whichAction == 21 || whichAction == 24 || whichAction == QUIT) {
                if (call == null) {
                    Log.e(THIS_FILE, "Try to do an action on a null call !!!");
                    if (whichAction == QUIT) {
                        // 记录通话记录后退出
                        if (simpleSipCall != null) {
                            ContentValues cv = new ContentValues();
                            final SipProfile sipProfile = AccountListUtils.getCurrAccount(InCallActivity.this);
                            SipUri.ParsedSipContactInfos infos = sipProfile.formatCalleeNumber(simpleSipCall.callee);
                            String toContact = infos.getContactAddress();

                            cv.put("number", "<sip:" + toContact + ">");
                            cv.put("account_id", simpleSipCall.accountId);
                            cv.put("date", System.currentTimeMillis());
                            cv.put("type", 2);
                            cv.put("new", 0);
                            cv.put("duration", 5);
                            cv.put("status_code", 200);
                            cv.put("status_text", "Busy Here");
                            final String name = ContactUtils.getNameFromNumber(InCallActivity.this, simpleSipCall.callee);
                            if (!TextUtils.isEmpty(name)) {
                                cv.put("pinyin", T9Utils.getPinYin(name));
                            }

                            cv.put("name", name);
                            cv.put("numberlabel", "");
                            cv.put("numbertype", 2);
                            cv.put("phone_number", AccountUtil.getAccountNumber(InCallActivity.this));
                            // ContentValues.put replaces an existing key, so this account_id
                            // overwrites the one taken from simpleSipCall above.
                            cv.put("account_id", PrivSPUtils.getInstance(InCallActivity.this).getAccountId(-1L));
                            getContentResolver().insert(SipManager.CALLLOG_URI, cv);
                        }
                        onQuit();
                        return;
                    }
                    if (getCurrentMode() == MODE_PLAYING_VOICE_FILE) {
                        // Answering a voice message stops the ring and moves the controls to
                        // PLAYING. Then, 500 ms later on the main thread, the message is marked
                        // read and the card redraws.
                        if (whichAction == TAKE_CALL) {
                            try {
                                isRinging = false;
                                service.stopRing();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            simpleSipCall.currentState = SimpleSipCall.State.PLAYING;
                            inCallAnswerControls.setCallState(MODE_PLAYING_VOICE_FILE, simpleSipCall.currentState);
                            setCurrentMode(MODE_PLAYING_VOICE_FILE);
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Message msg = mHandler.obtainMessage();
                                    msg.what = HANDLE_notifyDataSet;
                                    mHandler.sendMessage(msg);
                                }
                            }, 500);
                        } else if (whichAction == DECLINE_CALL) {
                            // Declining a voice message stops the ring and closes the screen.
                            try {
                                isRinging = false;
                                service.stopRing();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            onQuit();
                        }
                    }
                    return;
                }
                if (call.getCallId() == SipCallSession.INVALID_CALL_ID) {
                    // Careful : invalid call is still not null
                    Log.e(THIS_FILE, "Try to do an action on an invalid call !!!");
                    return;
                }
            }
            if (proximityManager != null) {
                // Any accepted action restarts the proximity timer.
                proximityManager.restartTimer();
            }
            try {
                switch (whichAction) {
                    case TAKE_CALL: {
                        // Answer
                        PrivSPUtils.getInstance(MainApplication.getInstance()).setAnswerCall(true);
                        if (service != null) {

                            Log.d(THIS_FILE, "Answer call " + call.getCallId());
                            if (call != null) {
                                // WSClient.hangOn gets the text between "<sip:" and "@" of the
                                // remote contact; for example, "<sip:1001@host>" gives "1001". The
                                // call runs on a timer thread.
                                final String remote = call.getRemoteContact();
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        WSClient.getClient().hangOn(remote.subSequence(remote.indexOf("<sip:") + 5, remote.indexOf("@")).toString());
                                    }
                                }, 0);
                            }

                            boolean shouldHold = false;

                            // Other confirmed, unheld calls are put on hold only when the call
                            // being answered was not yet confirmed.
                            if (call.isBeforeConfirmed()) {
                                shouldHold = true;
                            }
                            if (answerTimeoutTimer != null) {
                                // Arms the two-second check that exits if the answer does not
                                // take.
                                answerTimeoutTimer.schedule(new AnswerTimeoutTask(), 2000);
                            }
                            service.answer(call.getCallId(), 200);
                            if (shouldHold && callsInfo != null) {
                                // Check if there is already a call and change
                                // its state
                                for (SipCallSession callInfo : callsInfo) {
                                    if (SipCallSession.STATE_CONFIRMED == callInfo.getCallState()
                                            && !callInfo.isLocalHeld()
                                            && callInfo.getCallId() != call.getCallId()) {
                                        Log.d(THIS_FILE, "Hold call " + callInfo.getCallId());
                                        service.hold(callInfo.getCallId());
                                    }
                                }
                            }
                        }
                        break;
                    }

                    case DECLINE_CALL: {
                        // Setting the answered flag first makes delayedQuit quit outright rather
                        // than switch to recording. finish does not stop this method, so the
                        // hangup still runs.
                        PrivSPUtils.getInstance(InCallActivity.this).setAnswerCall(true);
                        delayedQuit();
                        if (service != null) {
                            service.hangup(call.getCallId(), 486);
                        }
                        break;
                    }
                    case TERMINATE_CALL:
                    case HANGUP_CALL: {
                        // Hangup
                        delayedQuit();
                        if (service != null) {
                            service.hangup(call.getCallId(), 486);
                        }
                        break;
                    }
                    case MUTE_ON:
                    case MUTE_OFF: {
                        // Mute / unmute
                        if (service != null) {
                            service.setMicrophoneMute(whichAction == MUTE_ON);
                        }
                        break;
                    }
                    case 7:
                    case 8: {
                        // Bluetooth on / off
                        if (service != null) {
                            // Action 7 passes true to setBluetoothOn and 8 passes false.
                            service.setBluetoothOn(whichAction == 7);
                        }
                        break;
                    }
                    case SPEAKER_ON:
                    case SPEAKER_OFF: {
                        // Speaker on / off
                        if (service != null) {
                            Log.d(THIS_FILE, "Manually switch to speaker");
                            // 主动切换扬声器后取消自动检测
                            useAutoDetectSpeaker = false;
                            // A manual choice turns off automatic speaker switching for the rest
                            // of this screen, so proximity changes no longer override it.
                            service.setSpeakerphoneOn(whichAction == SPEAKER_ON);
                        }
                        break;
                    }
                    case 11: {
                        // Call infos
                        if (service != null) {
                            // Replaces any open info dialog. It shows the service text plus a NAT
                            // type line when one is reported, all in small text.
                            if (infoDialog != null) {
                                infoDialog.dismiss();
                            }
                            String infos = service.showCallInfosDialog(call.getCallId());
                            String natType = service.getLocalNatType();

                            SpannableStringBuilder buf = new SpannableStringBuilder();
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);

                            buf.append(infos);
                            if (!TextUtils.isEmpty(natType)) {
                                buf.append("\r\nLocal NAT type detected : " + natType);
                            }

                            TextAppearanceSpan textSmallSpan = new TextAppearanceSpan(this,
                                    android.R.style.TextAppearance_Small);
                            buf.setSpan(textSmallSpan, 0, buf.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            infoDialog = builder
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setMessage(buf)
                                    .setNeutralButton(R.string.ok, null)
                                    .create();

                            infoDialog.show();
                        }
                        break;
                    }

                    // Transfert
                    case 14: {
                        // The picked number is dialled in onActivityResult.
                        Intent pickupIntent = new Intent(this, PickupSipUri.class);
                        startActivityForResult(pickupIntent, PICKUP_SIP_URI_NEW_CALL);
                        break;
                    }
                    case XFER_CALL: {
                        Intent pickupIntent = new Intent(this, PickupSipUri.class);
                        // The call id travels through the picker and comes back in its result for
                        // xfer.
                        pickupIntent.putExtra(CALL_ID, call.getCallId());
                        startActivityForResult(pickupIntent, PICKUP_SIP_URI_XFER);
                        break;
                    }
                    case 16: {
                        // Collects every other ongoing call. Choosing one passes this call's id
                        // and the chosen call's id to xferReplace. With no other call, no dialog
                        // is shown.
                        final ArrayList<SipCallSession> remoteCalls = new ArrayList<SipCallSession>();
                        if (callsInfo != null) {
                            for (SipCallSession remoteCallInfo : callsInfo) {
                                if (remoteCallInfo.getCallId() != call.getCallId() && remoteCallInfo.isOngoing()) {
                                    remoteCalls.add(remoteCallInfo);
                                }
                            }
                        }
                        if (remoteCalls.size() > 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            CharSequence[] simpleAdapter = new String[remoteCalls.size()];
                            for (int i = 0; i < remoteCalls.size(); i++) {
                                simpleAdapter[i] = remoteCalls.get(i).getRemoteContact();
                            }
                            builder.setSingleChoiceItems(simpleAdapter, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (service != null) {
                                        try {
                                            service.xferReplace(call.getCallId(), remoteCalls.get(which).getCallId(), 1);
                                        } catch (RemoteException e) {
                                            Log.e(THIS_FILE, "Was not able to call service method", e);
                                        }
                                    }

                                    dialog.dismiss();
                                }
                            }).setCancelable(true).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                        break;
                    }

                    case TOGGLE_HOLD: {
                        // Hold / unhold
                        if (service != null) {
                            // A call that is locally held or has no media is resumed through
                            // reinvite; any other call is put on hold.
                            if (call.getMediaStatus() == SipCallSession.MEDIA_LOCAL_HOLD
                                    || call.getMediaStatus() == SipCallSession.MEDIA_NONE) {
                                service.reinvite(call.getCallId(), true);
                            } else {
                                service.hold(call.getCallId());
                            }
                        }
                        break;
                    }

                    case 17: {
                        // Start recording
                        if (service != null) {
                            service.startRecording(call.getCallId(), 3);
                        }
                        break;
                    }
                    case 18: {
                        // Stop recording
                        if (service != null) {
                            service.stopRecording(call.getCallId());
                        }
                        break;
                    }

                    case DTMF_DISPLAY: {
                        // Dialpad
                        showDialpad(call.getCallId());
                        break;
                    }
                    case 20:
                    case 21: {
                        // Enable / disable video
                        if (service != null) {
                            Bundle options = new Bundle();
                            // Action 20 sets the opt_call_video option to true and 21 sets it to
                            // false.
                            options.putBoolean("opt_call_video", whichAction == 20);
                            service.updateCallOptions(call.getCallId(), options);
                        }
                        break;
                    }
                    case 22: {
                        if (service != null) {
                            // Actions 22 and 23 pass the call to the service's SAS verify and
                            // revoke methods.
                            service.zrtpSASVerified(call.getCallId());
                        }
                        break;
                    }
                    case 23: {
                        if (service != null) {
                            service.zrtpSASRevoke(call.getCallId());
                        }
                        break;
                    }
                    case QUIT: {
                        onQuit();
                        break;
                    }
                    case HANGUP_TO_VOICE_MESSAGE:
                    case 27: {
                        // 录音模式下挂断并发送
                        ifRejectToRecord = true;
                        // ifRejectToRecord is set first, so the disconnect broadcast caused by
                        // this hangup neither quits nor hangs up again. The call's recording
                        // stops, the call ends, and the card switches to recording.
                        try {
                            if (service != null && call != null) {
                                service.stopRecording(call.getCallId());
                                service.hangup(call.getCallId(), 486);
                            }
                            if (getCurrentMode() != MODE_RECORDING_VOICE_FILE) {
                                setCurrentMode(MODE_RECORDING_VOICE_FILE);
                                activeCallsAdapter.notifyDataSetChanged();
                            }
                        } catch (RemoteException e) {
                            Log.e(THIS_FILE, "Was not able to call service method", e);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } catch (RemoteException e) {
                Log.e(THIS_FILE, "Was not able to call service method", e);
            }
        }
    }

    @Override
    public void OnDtmf(int call_id, int keyCode, int dialTone) {//dtmf 拨号完成后的处理反馈
        // Keys restart the proximity timer. With a bound service and a real call id, the tone is
        // sent and local feedback plays.
        proximityManager.restartTimer();
        if (service != null && call_id != -1) {
            try {
                service.sendDtmf(call_id, keyCode);
                dialFeedback.giveFeedback(dialTone);
            } catch (RemoteException e) {
                Log.e(THIS_FILE, "Was not able to send dtmf tone", e);
            }
        }
    }

    @Override
    public void onLeftRightChoice(int whichHandle) {
        // choice that happens on the secure unlocker
        switch (whichHandle) {
            // Releases the proximity lock and restarts its timer, without touching the call.
            case LEFT_HANDLE:
                // Unlock only, we are already in the user interface
                Log.d(THIS_FILE, "We unlock");
                proximityManager.release(0);
                proximityManager.restartTimer();
                break;
            case RIGHT_HANDLE: {
                // Clean current call
                Log.d(THIS_FILE, "We clear the call");
                // Ends the main call through the normal TERMINATE_CALL path. With no main call,
                // onTrigger only logs and returns.
                onTrigger(TERMINATE_CALL, getActiveCallInfo());
                proximityManager.release(0);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean shouldActivateProximity() {
        // Should if no bluetooth or others medias are used

        if ((lastMediaState != null && (lastMediaState.isBluetoothScoOn || (lastMediaState.isSpeakerphoneOn && !useAutoDetectSpeaker)))
                || callsInfo == null) {
            // Proximity stays off while Bluetooth audio is on, while the speaker is on without
            // auto detection, or when there is no snapshot.
            return false;
        }

        // Proximity is used only when at least one live call exists and every live call is
        // confirmed, connecting, calling, or an outgoing early call. An incoming early call, for
        // example, makes it false, so the screen stays on while ringing.
        boolean isValidCallState = true;
        int countedCalls = 0;
        for (SipCallSession callInfo : callsInfo) {
            if (callInfo == null) {
                continue;
            }

            // If a call has video, do not turn screen off
            if (callInfo.mediaHasVideo()) {
                // Any call with video keeps the screen on.
                return false;
            }

            if (!callInfo.isAfterEnded()) {
                int state = callInfo.getCallState();
                isValidCallState &= (state == SipCallSession.STATE_CONFIRMED
                        || state == SipCallSession.STATE_CONNECTING
                        || state == SipCallSession.STATE_CALLING
                        || (state == SipCallSession.STATE_EARLY
                        && !callInfo.isIncoming()));
                countedCalls += 1;
            }
        }

        if (countedCalls == 0) {
            // No active call
            isValidCallState = false;
        }

        return isValidCallState;
    }

    private class ShowZRTPInfoRunnable implements Runnable, DialogInterface.OnClickListener {
        private SipCallSession callSession;
        private String sasString;

        public ShowZRTPInfoRunnable(SipCallSession call, String sas) {
            callSession = call;
            sasString = sas;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Positive verifies the SAS and dismisses only when the service is bound; negative
            // only dismisses.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Log.d(THIS_FILE, "ZRTP confirmed");
                if (service != null) {
                    try {
                        service.zrtpSASVerified(callSession.getCallId());
                    } catch (RemoteException e) {
                        Log.e(THIS_FILE, "Error while calling service", e);
                    }
                    dialog.dismiss();
                }
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                dialog.dismiss();
            }
        }

        @Override
        public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(InCallActivity.this);
            Resources r = getResources();
            builder.setTitle("ZRTP supported by remote party");
            builder.setMessage("Do you confirm the SAS : " + sasString);
            builder.setPositiveButton(r.getString(R.string.yes), this);
            builder.setNegativeButton(r.getString(R.string.no), this);

            AlertDialog backupDialog = builder.create();
            backupDialog.show();
        }
    }

    @Override
    public void onProximityTrackingChanged(boolean acquired) {
        // Only with auto speaker detection: gaining proximity moves audio to the earpiece, and
        // losing it moves audio back to the speaker. Each change is skipped when lastMediaState
        // already shows that route, and an unknown state always sends it.
        if (useAutoDetectSpeaker && service != null) {
            if (acquired) {
                // Here we should deviate audio to earpiece except if already done
                if (lastMediaState == null || lastMediaState.isSpeakerphoneOn) {
                    try {
                        service.setSpeakerphoneOn(false);
                    } catch (RemoteException e) {
                        Log.e(THIS_FILE, "Can't run speaker change");
                    }
                }
            } else {

                // It's time to go back to speaker mode
                if (lastMediaState == null || !lastMediaState.isSpeakerphoneOn) {
                    try {
                        service.setSpeakerphoneOn(true);
                    } catch (RemoteException e) {
                        Log.e(THIS_FILE, "Can't run speaker change");
                    }
                }
            }
        }
    }

}
