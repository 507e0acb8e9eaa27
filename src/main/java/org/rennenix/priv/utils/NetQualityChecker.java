/*
 * Measures latency to the SIP server and turns it into a quality level, which is stored in
 * preferences and broadcast as "net_quality_changed". Each Checker runs on a Timer thread, pings
 * the server four times, and schedules the next Checker CHECK_STEP ms after it finishes. Every
 * Checker is bound to the Timer that created it, so stop(), which nulls timer, ends the chain
 * without affecting a Timer created by a later start().
 */
package org.rennenix.priv.utils;

import android.content.Intent;
import android.text.TextUtils;

import java.net.InetAddress;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.rennenix.priv.MainApplication;

public class NetQualityChecker {
    private static final String TAG = "NetQualityChecker";
    private static final boolean CHECKER_DEBUG = true;
    public static final String QUALITY = "quality";

    /**
     * Levels are matched in order, and the first minimum that the average strictly exceeds gives
     * the level, so a slower link gets a lower number; an average of exactly 0 matches nothing and
     * leaves quality unchanged.
     */
    private static final int[] LEVEL_MIN_LIST = new int[]{400, 350, 300, 250, 200, 150, 100, 50, 0};
    private static final int[] LEVEL_LIST = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9};
    private static final int LEVEL_0 = 0;
    private static final int LEVEL_E = -1;
    private static final int CHECK_STEP = 3000;
    private static final int TIME_OUT = 1000;

    private int quality = 0;
    private volatile Timer timer;
    private String sip_server_ip;

    private volatile boolean isPause = false;

    private String getSipServerIp() {
        if (TextUtils.isEmpty(sip_server_ip))
            sip_server_ip = PrivSPUtils.getInstance(MainApplication.getInstance()).getSipServerIp();

        return sip_server_ip;
    }

    /**
     * Calling start while a timer already exists only clears the pause flag; the first check on a
     * new timer runs at once.
     */
    public synchronized void start() {
        isPause = false;

        if (timer == null) {
            timer = new Timer();
            timer.schedule(new Checker(timer), 0);
        }
        if (CHECKER_DEBUG)
            OldPrivLog.v(TAG, "start");
    }

    /**
     * A Checker that is already measuring still stores and broadcasts its result, but it sees the
     * changed timer and does not reschedule.
     */
    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (CHECKER_DEBUG)
            OldPrivLog.v(TAG, "stop");
    }

    public void pause() {
        isPause = true;
        if (CHECKER_DEBUG)
            OldPrivLog.v(TAG, "pause");
    }

    public void resume() {
        isPause = false;
        if (CHECKER_DEBUG)
            OldPrivLog.v(TAG, "resume");
    }

    class Checker extends TimerTask {
        private final Timer owner;

        Checker(Timer owner) {
            this.owner = owner;
        }

        @Override
        public void run() {

            // Pausing blocks the timer thread in 1 s sleeps, so no measurement or broadcast
            // happens until resume() or stop().
            while (isPause && timer == owner){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // stop() during the pause loop ends this task here, before any ping or broadcast.
            if (timer != owner)
                return;

            try {
                InetAddress inet = InetAddress.getByName(getSipServerIp());

                long calc_time = 0;
                int calc_count = 4;
                for (int i = 0; i < calc_count; i++) {
                    long t1 = new Date().getTime();
                    boolean r = inet.isReachable(TIME_OUT);
                    long pass = (new Date().getTime() - t1);
                    if (r) {
                        calc_time += pass;
                        if (CHECKER_DEBUG)
                            OldPrivLog.v(TAG, "ping " + sip_server_ip + " time=" + pass);
                    } else {
                        calc_time += TIME_OUT;
                        if (CHECKER_DEBUG)
                            OldPrivLog.v(TAG, "ping " + sip_server_ip + " TIME_OUT");
                    }
                }
                // A failed ping counts as the full TIME_OUT, so 120, timeout, 80 and 100 ms add up
                // to 1300 and average 325; that exceeds 300 first, giving level 3.
                int time = (int) (calc_time) / calc_count;
                for (int i = 0; i < LEVEL_MIN_LIST.length; i++) {
                    long min_time = LEVEL_MIN_LIST[i];
                    if (time > min_time) {
                        quality = LEVEL_LIST[i];
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                quality = LEVEL_E;
            }

            PrivSPUtils.getInstance(MainApplication.getInstance()).setNetQualityValue(quality);
            Intent it = new Intent("net_quality_changed");
            it.putExtra(QUALITY, quality);
            MainApplication.getInstance().sendEvent(it);

            if (CHECKER_DEBUG)
                OldPrivLog.v(TAG, "quality=" + quality);

            // The owner is checked under the same lock that start and stop take, so the timer
            // cannot be cancelled between the check and schedule, which would throw on a cancelled
            // Timer.
            synchronized (NetQualityChecker.this) {
                if (timer == owner) {
                    owner.schedule(new Checker(owner), CHECK_STEP);
                }
            }
        }
    }

}
