/*
 * Adds no behaviour of its own: the output stream, key, rate, handler and dispose flag go
 * unchanged to AudioStreamRecorder's constructor.
 */
package org.rennenix.priv.audio;

import android.os.Handler;

import java.io.OutputStream;

/**使用密钥录制加密录音数据的录音器*/
public class AudioStreamCryptedRecorder extends AudioStreamRecorder {
    public AudioStreamCryptedRecorder(OutputStream stream_out, String key, int sampleRateInHz, Handler handler, boolean dispose) {
        super(stream_out, key, sampleRateInHz, handler, dispose);
    }
}
