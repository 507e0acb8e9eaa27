package org.rennenix.priv.cloud.phonelock.utils;

import android.content.Context;
import android.os.FileObserver;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.rennenix.priv.utils.Log;

/**
 * Util class to access the digital lock key and its properties.
 * 
 * <p>
 * The key hash is stored as digital.key in the app's files directory.
 * 
 */
public class DigitalLockUtil {

    private static final String TAG = DigitalLockUtil.class.getSimpleName();
    private static File file;
    public static final int RETRY_NUMBER = 5;
    private static final String LOCK_PATTERN_FILE = "digital.key";
    public static final long FAILED_ATTEMPT_TIMEOUT_MS = 30000L;

    /**
     * Used to determine whether the user has a non-zero lock pattern.
     */
    private final static AtomicBoolean sHaveNonZeroPatternFile = new AtomicBoolean(false);
    private static FileObserver sPasswordObserver;

    /**
     * @param context used to locate the app's files directory
     */
    public DigitalLockUtil(Context context) {
        if (file == null) {
            String dataSystemDirectory = context.getFilesDir().getAbsolutePath();
            file = new File(dataSystemDirectory, LOCK_PATTERN_FILE);
            sHaveNonZeroPatternFile.set(file.length() > 0);
            int observerMask = FileObserver.CLOSE_WRITE
                    | FileObserver.DELETE | FileObserver.MOVED_TO
                    | FileObserver.CREATE;
            sPasswordObserver = new DigitalKeyObserver(
                    dataSystemDirectory, observerMask);
            sPasswordObserver.startWatching();
        }
    }

    /**
     * Check to see if user has ever selected a pattern.
     * 
     * @return Whether a pattern is currently stored.
     */
    public boolean savedDigitalLockExists() {
        boolean haveNonZeroFile;
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            byte[] bytes = new byte[(int) raf.length()];
            int read = raf.read(bytes, 0, bytes.length);
            raf.close();
            haveNonZeroFile = read > 0;
        } catch (Exception fnfe) {
            fnfe.printStackTrace();
            haveNonZeroFile = sHaveNonZeroPatternFile.get();
        }
        return haveNonZeroFile;
    }

    public static byte[] digitalToHash(String digital) {

        /*
         * Unsalted SHA-1 of the digits; if SHA-1 is unavailable the raw
         * bytes are returned.
         */
        if (TextUtils.isEmpty(digital)) {
            return null;
        }
        MessageDigest md = null;
        int length = digital.length();
        byte[] hashBytes = digital.getBytes();
        try {
            md = MessageDigest.getInstance("SHA-1");
            hashBytes = md.digest(hashBytes);
        } catch (NoSuchAlgorithmException e) {
        }
        return hashBytes;
    }

    /**
     * Clear any lock pattern or password.
     */
    public void clearLock() {

        saveDigitalKey(null);

    }

    /**
     * Save a lock pattern.
     * 
     * @param digital The new digitalKey to save.
     */
    public static void saveDigitalKey(String digital) {

        byte[] hash = digitalToHash(digital);

        try {
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");

            if (TextUtils.isEmpty(digital)) {
                raf.setLength(0);
            } else {

                raf.write(hash, 0, hash.length);

            }
            raf.close();

        } catch (FileNotFoundException fnfe) {
            Log.e(TAG, "Unable to save lock digitalKey to " + file);
        } catch (IOException ioe) {
            Log.e(TAG, "Unable to save lock digitalKey to " + file);
        }
    }

    /**
     * Check to see if a pattern matches the saved pattern. If no pattern
     * exists, always returns true.
     * 
     * @param digital The pattern to check.
     * @return Whether the pattern matches the stored one.
     */
    public static boolean checkDigitalKey(String digital) {
        try {
            // Read all the bytes from the file
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            byte[] stored = new byte[(int) raf.length()];
            int got = raf.read(stored, 0, stored.length);
            raf.close();
            if (got <= 0) {
                return true;
            }
            // Compare the hash from the file with the entered digitalKey's hash
            return Arrays.equals(stored, digitalToHash(digital));
        } catch (FileNotFoundException fnfe) {
            return true;
        } catch (IOException ioe) {
            return true;
        }
    }

    private static class DigitalKeyObserver extends FileObserver {

        public DigitalKeyObserver(String path, int mask) {
            super(path, mask);
        }

        @Override
        public void onEvent(int event, String path) {

            Log.d(TAG, "file path" + path);
            if (LOCK_PATTERN_FILE.equals(path)) {
                Log.d(TAG, "lock digital file changed");
                sHaveNonZeroPatternFile.set(file.length() > 0);
            }
        }
    }

    public static byte[] getDigitalKeyToFile() {
        try {
            // Read all the bytes from the file
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            byte[] stored = new byte[(int) raf.length()];
            int got = raf.read(stored, 0, stored.length);
            raf.close();
            if (got <= 0) {
                return null;
            }

            return stored;
        } catch (FileNotFoundException fnfe) {
            return null;
        } catch (IOException ioe) {
            return null;
        }
    }

    public static void saveServerDigitalKey(byte[] digital) {

        try {

            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            if (digital == null) {
                raf.setLength(0);
            } else {
                raf.write(digital, 0, digital.length);
            }
            raf.close();

        } catch (FileNotFoundException fnfe) {
            Log.e(TAG, "Unable to save lock digitalKey to " + file);
        } catch (IOException ioe) {
            Log.e(TAG, "Unable to save lock digitalKey to " + file);
        }
    }
    public static void clearDigitalKey() {
        saveDigitalKey(null);
    }
}
