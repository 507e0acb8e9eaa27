package org.rennenix.priv.cloud.phonelock.utils;

import android.content.Context;
import android.os.FileObserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.rennenix.priv.cloud.phonelock.LockPatternView;
import org.rennenix.priv.utils.Log;

/**
 * Util class to access the lock pattern and its properties.
 * 
 * <p>
 * The pattern hash is stored as gesture.key in the app's files directory,
 * the same way DigitalLockUtil stores the digital key.
 * 
 */
public class LockPatternUtils {

    private static final String TAG = LockPatternUtils.class.getSimpleName();
    private static File file;
    private static final String LOCK_PATTERN_FILE = "gesture.key";

    /**
     * Used to determine whether the user has a non-zero lock pattern.
     */
    private final static AtomicBoolean sHaveNonZeroPatternFile = new AtomicBoolean(false);
    private static FileObserver sPasswordObserver;

    /**
     * @param context used to locate the app's files directory
     */
    public LockPatternUtils(Context context) {
        if (file == null) {
            String dataSystemDirectory = context.getFilesDir().getAbsolutePath();
            file = new File(dataSystemDirectory, LOCK_PATTERN_FILE);
            sHaveNonZeroPatternFile.set(file.length() > 0);
            int observerMask = FileObserver.CLOSE_WRITE
                    | FileObserver.DELETE | FileObserver.MOVED_TO
                    | FileObserver.CREATE;
            sPasswordObserver = new PasswordFileObserver(
                    dataSystemDirectory, observerMask);
            sPasswordObserver.startWatching();
        }
    }

    /**
     * Check to see if user has ever selected a pattern.
     * 
     * @return Whether a pattern is currently stored.
     */
    public boolean savedPatternExists() {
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

    /**
     * Serialize a pattern: one digit (row * 3 + column) per cell.
     * 
     * @param pattern The pattern.
     * @return The pattern in string form.
     */
    public static String patternToString(List<LockPatternView.Cell> pattern) {
        if (pattern == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(pattern.size());
        for (LockPatternView.Cell cell : pattern) {
            sb.append((char) ('0' + cell.getRow() * 3 + cell.getColumn()));
        }
        return sb.toString();
    }

    /**
     * Deserialize a pattern written by {@link #patternToString(List)}.
     * 
     * @param string The pattern serialized with {@link #patternToString}
     * @return The pattern.
     */
    public static List<LockPatternView.Cell> stringToPattern(String string) {
        List<LockPatternView.Cell> result = new ArrayList<LockPatternView.Cell>();
        for (int i = 0; i < string.length(); i++) {
            int b = string.charAt(i) - '0';
            result.add(LockPatternView.Cell.of(b / 3, b % 3));
        }
        return result;
    }

    private static byte[] patternToHash(List<LockPatternView.Cell> pattern) {

        /*
         * Unsalted SHA-1 of the serialized pattern; if SHA-1 is unavailable
         * the raw bytes are returned.
         */
        if (pattern == null || pattern.isEmpty()) {
            return null;
        }
        MessageDigest md = null;
        byte[] hashBytes = patternToString(pattern).getBytes();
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

        saveLockPattern(null);

    }

    /**
     * Save a lock pattern.
     * 
     * @param pattern The new pattern to save.
     */
    public void saveLockPattern(List<LockPatternView.Cell> pattern) {

        byte[] hash = patternToHash(pattern);

        try {
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");

            if (pattern == null || pattern.isEmpty()) {
                raf.setLength(0);
            } else {

                raf.write(hash, 0, hash.length);

            }
            raf.close();

        } catch (FileNotFoundException fnfe) {
            Log.e(TAG, "Unable to save lock pattern to " + file);
        } catch (IOException ioe) {
            Log.e(TAG, "Unable to save lock pattern to " + file);
        }
    }

    /**
     * Check to see if a pattern matches the saved pattern. If no pattern
     * exists, always returns true.
     * 
     * @param pattern The pattern to check.
     * @return Whether the pattern matches the stored one.
     */
    public boolean checkPattern(List<LockPatternView.Cell> pattern) {
        try {
            // Read all the bytes from the file
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            byte[] stored = new byte[(int) raf.length()];
            int got = raf.read(stored, 0, stored.length);
            raf.close();
            if (got <= 0) {
                return true;
            }
            // Compare the hash from the file with the entered pattern's hash
            return Arrays.equals(stored, patternToHash(pattern));
        } catch (FileNotFoundException fnfe) {
            return true;
        } catch (IOException ioe) {
            return true;
        }
    }

    private static class PasswordFileObserver extends FileObserver {

        public PasswordFileObserver(String path, int mask) {
            super(path, mask);
        }

        @Override
        public void onEvent(int event, String path) {

            Log.d(TAG, "file path" + path);
            if (LOCK_PATTERN_FILE.equals(path)) {
                Log.d(TAG, "lock pattern file changed");
                sHaveNonZeroPatternFile.set(file.length() > 0);
            }
        }
    }

    public byte[] getPatternToFile() {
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

    public static void saveServerPattern(byte[] pattern) {

        try {

            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            if (pattern == null) {
                raf.setLength(0);
            } else {
                raf.write(pattern, 0, pattern.length);
            }
            raf.close();

        } catch (FileNotFoundException fnfe) {
            Log.e(TAG, "Unable to save lock pattern to " + file);
        } catch (IOException ioe) {
            Log.e(TAG, "Unable to save lock pattern to " + file);
        }
    }
}
