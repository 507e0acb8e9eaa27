/*
 * Writes a fixed set of SIP stack preferences through PreferencesProviderWrapper. init must run
 * first: it stores the application context and a new wrapper in static fields read by the four
 * private setters. It then applies general, TLS, codec and network values in that order. Only the
 * ringtone comes from user data in PrivSPUtils. TLS values are written only when the build
 * supports SRTP and all three certificate paths are given. Calling init again writes the same keys
 * again.
 */
package org.rennenix.priv.ui;

import android.content.Context;

import org.rennenix.priv.utils.CustomDistribution;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PreferencesProviderWrapper;
import org.rennenix.priv.utils.PrivSPUtils;

public class SipSettings {

    private static final String TAG = "SipSettings";

    /**
     * Holds the application context, not the caller's, so this static field does not keep an
     * Activity alive.
     */
    private static Context context;

    /**
     * Replaced on every init call; the private setters are reached only through init, after this
     * field is set.
     */
    private static PreferencesProviderWrapper prefProviderWrapper;

    public static void init(Context c, String caPath, String crtPath, String keyPath) {
        context = c.getApplicationContext();
        prefProviderWrapper = new PreferencesProviderWrapper(c);

        setFastSettings();
        setTLSSettings(caPath, crtPath, keyPath);
        setCodecsSettings();
        setNetworkSettings();
    }

    /**
     * 普通设置
     */
    private static void setFastSettings() {
        //ringtone
        String ringtone = PrivSPUtils.getInstance(context).getRingTone();
        // Copies the ringtone stored by the settings screen as-is, including a null or empty
        // value.
        prefProviderWrapper.setPreferenceStringValue("ringtone", ringtone);
        // Integration with the system dialer and call logs is turned off.
        prefProviderWrapper.setPreferenceBooleanValue("integrate_with_native_dialer", false);
        prefProviderWrapper.setPreferenceBooleanValue("integrate_with_native_calllogs", false);

        //mobile type
        prefProviderWrapper.setPreferenceBooleanValue("use_3g_in", true);
        // Incoming and outgoing use is enabled for every listed network type: 3G, GPRS, EDGE, wifi
        // and other.
        prefProviderWrapper.setPreferenceBooleanValue("use_3g_out", true);
        prefProviderWrapper.setPreferenceBooleanValue("use_gprs_in", true);
        prefProviderWrapper.setPreferenceBooleanValue("use_gprs_out", true);
        prefProviderWrapper.setPreferenceBooleanValue("use_edge_in", true);
        prefProviderWrapper.setPreferenceBooleanValue("use_edge_out", true);
        prefProviderWrapper.setPreferenceBooleanValue("use_wifi_in", true);
        prefProviderWrapper.setPreferenceBooleanValue("use_wifi_out", true);
        prefProviderWrapper.setPreferenceBooleanValue("use_other_in", true);
        prefProviderWrapper.setPreferenceBooleanValue("use_other_out", true);

        //wake lock
        prefProviderWrapper.setPreferenceBooleanValue("keep_awake_incall", false);
        // Keeps a partial wake lock, but does not keep the device awake during a call.
        prefProviderWrapper.setPreferenceBooleanValue("use_partial_wake_lock", true);

        //debug
        prefProviderWrapper.setPreferenceBooleanValue("log_use_direct_file", true);

    }

    /**
     * 加密设置
     */
    private static void setTLSSettings(String ca, String crt, String key) {

        // When SRTP is unsupported nothing is written here, and any earlier TLS values stay as
        // they were.
        if (CustomDistribution.supportSRTP()) {
            // All three paths must be non-null; if any one is null, the error is logged and no TLS
            // key changes.
            if (ca != null && crt != null && key != null) {
                prefProviderWrapper.setPreferenceBooleanValue("enable_tls", true);
                prefProviderWrapper.setPreferenceIntegerValue("tls_method", 0);
                prefProviderWrapper.setPreferenceStringValue("ca_list_file", ca);
                prefProviderWrapper.setPreferenceStringValue("cert_file", crt);
                prefProviderWrapper.setPreferenceStringValue("privkey_file", key);
                prefProviderWrapper.setPreferenceIntegerValue("use_srtp", 2);
                prefProviderWrapper.setPreferenceBooleanValue("use_compact_form", true);
            } else {
                Log.e(TAG, "PrivHome Error!! TLS setting ERROR!!");
            }
        }
    }

    /**
     * 编解码相关的设置
     */
    private static void setCodecsSettings() {
        //snd
        prefProviderWrapper.setPreferenceIntegerValue("snd_ptime", 40);
        // Echo cancellation, voice activity detection, noise suppression and soft volume are on;
        // levels are floats, for example Bluetooth mic 5 against normal mic 1, and both speakers
        // 1.5.
        prefProviderWrapper.setPreferenceBooleanValue("echo_cancellation", true);
        prefProviderWrapper.setPreferenceBooleanValue("enable_vad", true);
        prefProviderWrapper.setPreferenceBooleanValue("enable_ns", true);
        prefProviderWrapper.setPreferenceBooleanValue("use_soft_volume", true);
        prefProviderWrapper.setPreferenceFloatValue("snd_bt_mic_level", (float) 5);
        prefProviderWrapper.setPreferenceFloatValue("snd_mic_level", (float) 1);
        prefProviderWrapper.setPreferenceFloatValue("snd_bt_speaker_level", (float) 1.5);
        prefProviderWrapper.setPreferenceFloatValue("snd_speaker_level", (float) 1.5);

        //band
        prefProviderWrapper.setPreferenceStringValue("band_for_wifi", "nb");
        // Every network type gets the same band value, so the band does not change with the
        // connection.
        prefProviderWrapper.setPreferenceStringValue("band_for_other", "nb");
        prefProviderWrapper.setPreferenceStringValue("band_for_3g", "nb");
        prefProviderWrapper.setPreferenceStringValue("band_for_gprs", "nb");
        prefProviderWrapper.setPreferenceStringValue("band_for_edge", "nb");

        //auto close
        prefProviderWrapper.setPreferenceIntegerValue("snd_auto_close_time", 0);

    }

    /**
     * 网络相关设置
     */
    private static void setNetworkSettings() {
        // All values are strings; each transport gets its own port: TCP 55554, UDP 55555 and TLS
        // 55556.
        prefProviderWrapper.setPreferenceStringValue("dscp_val", "46");
        prefProviderWrapper.setPreferenceStringValue("network_tcp_transport_port", "55554");
        prefProviderWrapper.setPreferenceStringValue("network_udp_transport_port", "55555");
        prefProviderWrapper.setPreferenceStringValue("network_tls_transport_port", "55556");
    }
}
