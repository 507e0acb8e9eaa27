package org.rennenix.priv;

/**
 * Permission names for the SIP service, laid out like android.Manifest.permission.
 */
public final class Manifest {
    public final static class permission {
        /** Allows an application to configure the SIP service */
        public static final String CONFIGURE_SIP = "android.permission.CONFIGURE_SIP";
        /** Allows an application to use SIP service */
        public static final String USE_SIP = "android.permission.USE_SIP";
    }
}
