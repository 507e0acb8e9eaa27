package org.rennenix.priv.ui.incall;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;

import java.util.Timer;
import java.util.TimerTask;

import org.rennenix.priv.ui.incall.locker.ScreenLocker;
import org.rennenix.priv.utils.Log;

/**
 * Keeps the call screen from being pressed by the ear during a call. With a proximity screen-off
 * wake lock the screen goes dark while something is close; with only a proximity sensor the
 * screen locker covers the screen while something is close; with neither, the screen locker
 * covers the screen after a while without any action.
 */
public class CallProximityManager implements SensorEventListener {

    private static final String THIS_FILE = "CallProximityManager";

    /** Inactivity before the locker covers the screen on devices without proximity. */
    private static final long LOCK_DELAY = 10000;
    /** Distances below this (in cm, or the sensor's maximum range) count as near. */
    private static final float PROXIMITY_THRESHOLD = 5.0f;

    public interface ProximityDirector {
        /** True while a call is in a state where the screen may be turned off or locked. */
        boolean shouldActivateProximity();

        /** Told when the screen got turned off or locked (true) and back on (false). */
        void onProximityTrackingChanged(boolean acquired);
    }

    private final ProximityDirector director;
    private final ScreenLocker screenLocker;
    private PowerManager.WakeLock proximityWakeLock;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private boolean tracking = false;
    private boolean near = false;
    private Timer lockTimer;

    public CallProximityManager(Context context, ProximityDirector director, ScreenLocker screenLocker) {
        this.director = director;
        this.screenLocker = screenLocker;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= 21 && powerManager != null
                && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "org.rennenix.priv.proximity");
            proximityWakeLock.setReferenceCounted(false);
        } else {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }
        }
    }

    public synchronized void startTracking() {
        if (tracking) {
            return;
        }
        tracking = true;
        if (proximitySensor != null) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        updateProximitySensorMode();
    }

    public synchronized void stopTracking() {
        if (!tracking) {
            return;
        }
        tracking = false;
        if (proximitySensor != null) {
            sensorManager.unregisterListener(this);
        }
        cancelTimer();
    }

    /**
     * Turns the screen back on and takes the locker away.
     *
     * @param flags flags of PowerManager.WakeLock.release(int)
     */
    public synchronized void release(int flags) {
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release(flags);
            director.onProximityTrackingChanged(false);
        } else if (near) {
            near = false;
            director.onProximityTrackingChanged(false);
        }
        cancelTimer();
        screenLocker.hide();
    }

    /**
     * Called on every user action: the inactivity lock starts counting again.
     */
    public synchronized void restartTimer() {
        cancelTimer();
        if (proximityWakeLock != null || proximitySensor != null || !tracking
                || !director.shouldActivateProximity()) {
            return;
        }
        lockTimer = new Timer("Proximity-lock");
        lockTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (tracking && director.shouldActivateProximity()) {
                    Log.d(THIS_FILE, "Lock the screen after inactivity");
                    screenLocker.show();
                }
            }
        }, LOCK_DELAY);
    }

    /**
     * Follows the calls' state: proximity is active only while the director allows it.
     */
    public synchronized void updateProximitySensorMode() {
        boolean activate = tracking && director.shouldActivateProximity();
        Log.d(THIS_FILE, "Update proximity mode, active: " + activate);
        if (proximityWakeLock != null) {
            if (activate && !proximityWakeLock.isHeld()) {
                proximityWakeLock.acquire();
                director.onProximityTrackingChanged(true);
            } else if (!activate && proximityWakeLock.isHeld()) {
                proximityWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
                director.onProximityTrackingChanged(false);
            }
        } else if (proximitySensor != null) {
            if (!activate && near) {
                near = false;
                screenLocker.hide();
                director.onProximityTrackingChanged(false);
            }
        } else if (activate) {
            if (lockTimer == null) {
                restartTimer();
            }
        } else {
            cancelTimer();
            screenLocker.hide();
        }
    }

    private void cancelTimer() {
        if (lockTimer != null) {
            lockTimer.cancel();
            lockTimer.purge();
            lockTimer = null;
        }
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        float distance = event.values[0];
        boolean isNear = distance >= 0 && distance < Math.min(PROXIMITY_THRESHOLD, proximitySensor.getMaximumRange());
        if (isNear && !near && tracking && director.shouldActivateProximity()) {
            near = true;
            screenLocker.show();
            director.onProximityTrackingChanged(true);
        } else if (!isNear && near) {
            near = false;
            screenLocker.hide();
            director.onProximityTrackingChanged(false);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
