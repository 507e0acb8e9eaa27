/*
 * Opens an encrypted voice file and plays it on a background thread through an
 * AudioStreamCryptedPlayer fixed at 8000 Hz. The player gets the handler, list position, duration
 * and finish listener. free stops only the most recently started player. reDownLoadAudioFile
 * stores its arguments in fields and starts this object's run method on a separate thread.
 */
package org.rennenix.priv.audio;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

import org.rennenix.priv.bean.Savable;
import org.rennenix.priv.utils.Log;

public class AudioFilePlayer implements Runnable {
    AudioStreamCryptedPlayer player;
    private AudioStreamCryptedPlayer.PlayFinishListener mPlayFinishListener;

    public boolean play(Context context, String filepath, String decryptKey, Handler handler, Savable savable, int position, int timelen) {
        try {
            File ifile = new File(filepath);
            FileInputStream file = null;

            file = new FileInputStream(ifile);
            Log.v("play_time_4_1", (new Date().getTime() % 10000) + "");

            // Setup errors inside the player are logged there, not thrown, so a failure to open
            // the file is what makes play return false.
            player = new AudioStreamCryptedPlayer(context, decryptKey, file, AudioConfig.SAMPLE_RATE_IN_Hz_8000, handler, savable, true);

            Log.v("play_time_4_2", (new Date().getTime() % 10000) + "");
            // The listener is copied here, so setPlayFinishListener must be called before play for
            // it to reach this player.
            player.setPlayFinishListener(mPlayFinishListener);
            player.viewitemPositon = position;
            player.setPlayerTimelen(timelen);
            Log.v("play_time_4_3", (new Date().getTime() % 10000) + "");

            Thread th = new Thread(player);
            th.start();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void free() {
        if (player != null)
            player.free();
    }

    String mroomid;
    String mtaskid;
    String mpath;
    String mPreSharedKey;
    private Thread thReDownloadVoice = null;

    public boolean reDownLoadAudioFile(String roomid, String taskid, String path, String PreSharedKey) {
        try {
            mroomid = roomid;
            mtaskid = taskid;
            mpath = path;
            mPreSharedKey = PreSharedKey;

            // The same Thread object is reused. Starting it a second time throws
            // IllegalThreadStateException, which is caught and turns into false.
            if (thReDownloadVoice == null)
                thReDownloadVoice = new Thread(AudioFilePlayer.this);

            thReDownloadVoice.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void run() {

    }

    public void setPlayFinishListener(AudioStreamCryptedPlayer.PlayFinishListener listener) {
        this.mPlayFinishListener = listener;
    }

}
