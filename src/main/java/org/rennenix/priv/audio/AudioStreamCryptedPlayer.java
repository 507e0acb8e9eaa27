/*
 * Plays an encrypted Speex stream. The constructor builds a playback config and, through init, an
 * AudioTrack, PCM buffers, a Cryptor and a Speex decoder. run, on its own thread, calls
 * handleStreamPlay. That method decrypts 48-byte blocks, decodes each to 16-bit PCM and writes it
 * to the track, sending progress every fifth block. free only clears a flag that the read loop
 * checks. At the end the handler gets a MARK_STOP message and the finish listener is called; on
 * failure both happen only when a handler was given.
 */
package org.rennenix.priv.audio;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Date;

import org.rennenix.codec.Speex;
import org.rennenix.priv.bean.Savable;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.crypt.Cryptor;
import org.rennenix.priv.utils.crypt.CryptorException;

//流实现播放，解密并解码输入流中的数据后播放
public class AudioStreamCryptedPlayer extends AbstractPlayer implements Runnable {
    protected String decryptKey = "";
    protected InputStream m_stream_in = null; //inStream

    private Handler mHandler = null;//handler界面通知
    protected Cryptor cryptor = null;//解密器
    private volatile boolean continuePlay = true;
    PlayFinishListener mPlaylistener;
    private boolean isShowOnScreen = false; //屏幕显示
    long timeThreadStart = 0;
    long timeThreadcurrent = 0;
    public int timelen;
    public int viewitemPositon;

    protected int m_bufferSize = 0; //PCM数据
    private Savable savable;

    public AudioStreamCryptedPlayer(Context context, String key, InputStream stream_in, int sampleRateInHz, Handler handler, Savable savable, boolean autovalume) {
        super(context);
        Log.v("play_time_4_1_1", (new Date().getTime() % 10000) + "");

        m_playConfig = new AudioPlayConfig();
        // A negative rate keeps the default; changeSampleRate also resets gzipCompress to false.
        if (sampleRateInHz >= 0) changeSampleRate(sampleRateInHz, false);

        Log.v("play_time_4_1_2", (new Date().getTime() % 10000) + "");

        if (handler != null) {
            this.mHandler = handler;
            isShowOnScreen = true;
        }

        Log.v("play_time_4_1_3", (new Date().getTime() % 10000) + "");

        if (savable != null) {
            this.savable = savable;
        }

        if (key != null) decryptKey = key;//设置私有密钥对象

        Log.v("play_time_4_1_4", (new Date().getTime() % 10000) + "");
        init(stream_in);

        Log.v("play_time_4_1_5", (new Date().getTime() % 10000) + "");
    }

    @Override
    public void free() {
        continuePlay = false;

    }

    /**
     * 初始化播放器
     *
     * @param stream_in
     */
    private void init(InputStream stream_in) {
        try {
            Log.v("play_time_4_1_4_1", (new Date().getTime() % 10000) + "");
            // The size is in bytes for this rate, channel and format; a negative error code makes
            // the following constructor or allocate throw.
            m_bufferSize = AudioTrack.getMinBufferSize(m_playConfig.sampleRateInHz, m_playConfig.channelConfig, m_playConfig.audioFormat);
            Log.v("play_time_4_1_4_2", (new Date().getTime() % 10000) + "");
            m_AudioTrack = new AudioTrack(m_playConfig.streamType, m_playConfig.sampleRateInHz, m_playConfig.channelConfig, m_playConfig.audioFormat, m_bufferSize, m_playConfig.playName);
            Log.v("play_time_4_1_4_3", (new Date().getTime() % 10000) + "");
            m_Buffer = ByteBuffer.allocate(m_bufferSize);
            // Half the byte size because each 16-bit sample takes two bytes, e.g. 640 bytes give
            // 320 shorts.
            s_buffer = ShortBuffer.allocate(m_bufferSize / 2); //PCM16
            Log.v("play_time_4_1_4_4", (new Date().getTime() % 10000) + "");
            m_stream_in = stream_in;


            if (decryptKey != null) cryptor = new Cryptor(decryptKey);
            Log.v("play_time_4_1_4_5", (new Date().getTime() % 10000) + "");
            coedecSpeex = new Speex();
            Log.v("play_time_4_1_4_6", (new Date().getTime() % 10000) + "");
        } catch (Exception e) {
            // Failures are only logged, so each field after the failing step stays null and the
            // later run ends in its catch block.
            Log.d("audiodbg", e.getMessage());
        }
    }

    private void handleStreamPlay() throws IllegalStateException, IOException, CryptorException {
        int iflag;
        int icount = 0;
        //1.每次读取48字节密文并解密
        //2.解码&播放
        //3.每5帧通过handler通知播放进度
        //4.关闭InputStream文件，通知播放完毕
        timeThreadStart = 0;
        byte[] cyphertext = new byte[48];
        byte[] plaintext = null;
        // A read that returns fewer than 48 bytes, including -1 at end of stream, ends playback.
        // Each block is read before continuePlay is checked.
        while (m_stream_in.read(cyphertext, 0, 48) >= 48 && continuePlay) {
            plaintext = cryptor.decrypt(cyphertext);//解密
            int readlen = plaintext[0];//decode 解码器输满长度

            // The first nonzero value from offset 4 becomes the start mark; later blocks only feed
            // the current mark.
            timeThreadStart = (timeThreadStart == 0) ? RtpPacket.bytesToInt(plaintext, 4) : timeThreadStart;//新播放起始标志
            // The first plaintext byte is the input length. Samples go into s_buffer's backing
            // array, and the returned count limits the write.
            int decodelen = coedecSpeex.decode(plaintext, s_buffer.array(), readlen);

            m_AudioTrack.write(s_buffer.array(), 0, decodelen);
            m_AudioTrack.play();

            //通知界面播放进度
            if (isShowOnScreen) {
                // icount starts at 0, so messages go out for blocks 0, 5, 10 and so on.
                if (icount % 5 == 0) {
                    iflag = s_buffer.array()[15];
                    timeThreadcurrent = RtpPacket.bytesToInt(plaintext, 4);//当前播放时间
                    Message msg = mHandler.obtainMessage();
                    msg.what = iflag;//声音大小处理
                    // Elapsed marks over timelen, as a percentage: start 1000, current 3000 and
                    // timelen 4000 give 50. With timelen 0 the float result is infinite or NaN,
                    // which the int cast makes Integer.MAX_VALUE for a positive gap or 0 for no
                    // gap.
                    msg.arg1 = (int) ((float) (timeThreadcurrent - timeThreadStart) / timelen * 100.0f); //播放进度百分比
                    msg.arg2 = viewitemPositon; //进度条id
                    msg.obj = savable;
                    mHandler.sendMessage(msg);
                }
            }
            icount++;
            s_buffer.clear();//clean the buffer
        }

        // The stream is closed here on the normal path; the catch block in run closes it
        // otherwise.
        m_stream_in.close();
        if (isShowOnScreen) {
            iflag = 0;
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage();
                msg.what = iflag;//声音大小处理
                msg.arg1 = MARK_STOP; //播放结束标志
                msg.arg2 = viewitemPositon; //进度条id
                msg.obj = savable;
                mHandler.sendMessage(msg);
            }
        }
        notifyListeners();//通知播放完毕
        Log.d("audiodbg", "thread player has quit!");
    }

    @Override
    public void run() {
        try {
            handleStreamPlay();
            // The track is stopped and released and the decoder closed only after the loop ends,
            // so one AudioTrack serves the whole stream.
            m_AudioTrack.stop();
            m_AudioTrack.release();
            coedecSpeex.close();
        } catch (Exception e) {
            // Each resource is released with a null check because init may have stopped part way.
            if (isShowOnScreen) {
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage();
                    msg.arg1 = MARK_STOP;
                    msg.arg2 = viewitemPositon; //进度条id
                    msg.what = 0;
                    msg.obj = savable;
                    mHandler.sendMessage(msg);
                }
                notifyListeners(); //使用监听器回调播放状态
            }

            if (m_AudioTrack != null) {
                m_AudioTrack.stop();
                m_AudioTrack.release();
            }
            if (coedecSpeex != null) coedecSpeex.close();
            try {
                if (m_stream_in != null) m_stream_in.close();
            } catch (IOException ignored) {
            }

            e.printStackTrace();
            Log.d("audiodbg", e.getMessage() + "播放线程，出错了!正在退出");
        }
    }

    public void setPlayerTimelen(int len) { //展示播放进度使用
        this.timelen = len;
    }

    public void setPlayFinishListener(PlayFinishListener listener) {
        this.mPlaylistener = listener;
    }

    /**
     * 播放器回调监听器
     */
    public interface PlayFinishListener {
        void onPlayFinish();
    }

    private void notifyListeners() {
        if (mPlaylistener != null)
            mPlaylistener.onPlayFinish();
    }
}
