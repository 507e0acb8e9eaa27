/*
 * Captures microphone audio with AudioRecord, compresses each frame with Speex, puts a 12-byte
 * header in front through RtpPacket and queues the packets for an inner writer thread. That thread
 * copies them, optionally encrypted with Cryptor, to an OutputStream. run() is the producer and
 * StreamWriterThread the consumer; they share m_BufferQuene and the volatile continueRecord flag.
 * init must run before run(), and free() or a writer failure ends both loops. A handler, when
 * given, receives one sample value per frame and a final 0.
 */
package org.rennenix.priv.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Date;

import org.rennenix.codec.Speex;
import org.rennenix.priv.MainApplication;
import org.rennenix.priv.utils.OldPrivLog;
import org.rennenix.priv.utils.crypt.Cryptor;

public class AudioStreamRecorder extends AbstractRecorder implements Runnable {
	private static final String TAG = "AudioStreamRecorder";
	
	private int m_bufferSize = 0;
	/**
	 * Stop flag shared by both threads and volatile, so a write from free(), the writer or the
	 * error path reaches the capture loop. After it turns false the writer still drains what is
	 * queued.
	 */
	private volatile boolean continueRecord = true;
	/**
	 * init reads this when it builds the writer, so a key set after init does not reach that
	 * writer. The protected constructor calls setCryptKey before init; the public one never calls
	 * it, so its output is unencrypted.
	 */
	private boolean isencrypted = false;
	private StreamWriterThread writerThread = null;
	private AudioRecordBufferQuene m_BufferQuene = null;
	private Speex coedecSpeex = null;
	private RtpPacket rtp_Packet = null;	
	private String encryptKey = "";
	/**
	 * Wall-clock ms of the first frame read, 0 until then. Packet timestamps are offsets from it,
	 * and lThreadStopmark holds the time of the latest loop pass.
	 */
	long lThreadStartmark = 0;
	long lThreadStopmark = 0;
	private Handler mHandler = null;
	private boolean isShowOnScreen = false;
	private boolean isDispose = false;
	protected ByteBuffer m_Buffer = null;
	private boolean audioDevicesReadyToRecord = false;
	private boolean retryTurnOnAudioDevice = true;
	
	public AudioStreamRecorder(OutputStream stream_out,int sampleRateInHz,Handler handler) {
		m_recConfig = new AudioRecordConfig();
		if(sampleRateInHz >= 0){
			this.changeSampleRate(sampleRateInHz,false);
		}
		if(handler != null){
			this.mHandler = handler;
			isShowOnScreen = true;
		}
		init(stream_out);
	}
	
	
	protected AudioStreamRecorder(OutputStream stream_out,String key,int sampleRateInHz,Handler handler,boolean isDispose) {
		m_recConfig = new AudioRecordConfig();
		if(sampleRateInHz >= 0){
			this.changeSampleRate(sampleRateInHz,false);
		}
		if(handler != null){
			this.mHandler = handler;
			isShowOnScreen = true;
		}
		this.isDispose = isDispose;
		OldPrivLog.v(TAG,"是否需要变声");
		setCryptKey(key);
		init(stream_out);
	}
	
	public void setCryptKey(String key) {
		this.encryptKey = key; 
		isencrypted = true;
	}
	
	@Override
	public void free() {
		continueRecord = false;
	};

	public void init(OutputStream stream_out) {
		try {
			// The buffer is the platform minimum for the configured rate and format. An
			// uninitialized device is only logged, and an exception here skips every assignment
			// after it.
			m_bufferSize = AudioRecord.getMinBufferSize(m_recConfig.sampleRateInHz,
					m_recConfig.channelConfig, m_recConfig.audioFormat);
			m_AudioRec = new AudioRecord(m_recConfig.audioSource,m_recConfig.sampleRateInHz,
					m_recConfig.channelConfig, m_recConfig.audioFormat,m_bufferSize);
			
			if(m_AudioRec.getState() != AudioRecord.STATE_INITIALIZED){
				OldPrivLog.d("audiodbg", "device not initialzed!");
			}
			m_Buffer = ByteBuffer.allocate(m_bufferSize);
			m_BufferQuene = new AudioRecordBufferQuene();
			writerThread = new StreamWriterThread(stream_out, isencrypted);
			coedecSpeex = new Speex();
		} catch (Exception e) {
			e.printStackTrace();
			OldPrivLog.d("audiodbg", e.getMessage());	
		}
	}

	@Override
	public void run() {
		process_Stream();
	}
	
	private void process_Stream() {			
		try {
			// Turns the byte size into a sample count less one, then rounds up to a whole number
			// of frames; a 1280-byte minimum gives 639 samples before rounding.
			int s_bufferSize = m_bufferSize/2-1;

			if(s_bufferSize%AudioRecordConfig.FRAME_SIZE != 0){
				s_bufferSize += AudioPlayConfig.FRAME_SIZE-(s_bufferSize%AudioPlayConfig.FRAME_SIZE);
			}
			
			if(writerThread!=null){
				writerThread.start();//启动发送线程
			}

			int packseq = 0;//控制序列
			ShortBuffer  s_Buffer = ShortBuffer.allocate(s_bufferSize + 1);
			ShortBuffer ms_Buffer = ShortBuffer.allocate(s_bufferSize + 1);
			// RtpPacket wraps this same array, so its setters write the header into bytes 0–11 of
			// the bytes that are later queued.
			ByteBuffer encodedBuf = ByteBuffer.allocate(200);
			
			rtp_Packet = new RtpPacket(encodedBuf.array(), encodedBuf.array().length);//创建包
			
			long now;
			int readsize = 0;
			int encodelen;
			
			lThreadStartmark = 0;
			

			try {

				m_AudioRec.startRecording();//开始录音	
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			}
			
			String group = new Date().getTime()+"";
			retryTurnOnAudioDevice = true;
			MainApplication.getInstance().onEvent(group, new BroadcastReceiver(){

				@Override
				public void onReceive(Context context, Intent intent) {
					MainApplication.getInstance().clearEvent(group);
					retryTurnOnAudioDevice = false;
				}
				
			},new IntentFilter("turn_off_audio_devices"));
			
			// Retries startRecording every 250 ms until the device reports recording or a
			// turn_off_audio_devices event arrives; an IllegalStateException only costs another
			// attempt.
			while(m_AudioRec.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING && retryTurnOnAudioDevice){
				Thread.sleep(250);
				try {
					m_AudioRec.startRecording();//重新开始录音
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				}
				
			}
			
			// Cancelled before recording began: release the device, stop and join the writer,
			// which closes the stream once it sees the empty queue, then close the codec.
			if(!retryTurnOnAudioDevice){
				m_AudioRec.release();
				if(writerThread != null){
					writerThread.free();
					writerThread.join();
				}
				coedecSpeex.close();
				return;
			}
			MainApplication.getInstance().clearEvent(group);
			OldPrivLog.v(TAG, "AudioRec start success");
			
			Intent it = new Intent("turn_on_audioRecord_success");
			MainApplication.getInstance().sendEvent(it);
			
			while(continueRecord){
				// With 10 or more packets waiting, nothing is read and the loop checks again at
				// once.
				if(m_BufferQuene == null || m_BufferQuene.size() < 10)
					{
					now = System.currentTimeMillis();
					if(lThreadStartmark == 0){
						lThreadStartmark = now;
					}
					this.lThreadStopmark = now;

					// Dispose mode reads 200 samples and the filter below drops about one in five,
					// so about 160 reach the encoder in either mode.
					readsize = isDispose?200:160;
					
					if(m_AudioRec.read(s_Buffer.array(), 0, readsize) >= 0){
						if(isShowOnScreen) {
							// Reports the sample at index 15 as msg.what with arg1 -1; the end of
							// recording sends what 0.
							int iflag = s_Buffer.array()[15];
							Message msg = mHandler.obtainMessage();
							msg.what = iflag;
							msg.arg1 = -1;
							mHandler.sendMessage(msg);
						}
						if(isDispose){
							// Keeps index 0 and every index not divisible by 5, packed from slot
							// 0. Of samples 0..199, index 0 plus 160 others fill slots 0..160.
							ms_Buffer.put(0, s_Buffer.get(0));
							int j = 1;
							for(int i = 1;i < s_Buffer.array().length;i++){
								if(i%5 != 0){
									ms_Buffer.put(j, s_Buffer.get(i));										
									j ++;
								}
							}
						}

						if(this.isDispose){
							encodelen = coedecSpeex.encode(ms_Buffer.array(),0,encodedBuf.array(),AudioRecordConfig.FRAME_SIZE);
						}else{
							encodelen = coedecSpeex.encode(s_Buffer.array(),0,encodedBuf.array(),AudioRecordConfig.FRAME_SIZE);
						}
						
						// Header fields are written after encoding: payload length, a sequence
						// that rises by one per frame, and the ms offset from the first frame.
						rtp_Packet.SetDataLenth(encodelen);
						rtp_Packet.SetPackSequence(packseq++);
						rtp_Packet.SetTimeStamp(now - lThreadStartmark);

						// An encoded size of 28 queues 12 + 28 = 40 bytes; any other size queues a
						// fixed 40 bytes.
						if(encodelen != 28){	
							m_BufferQuene.add(encodedBuf.array(), 40);
						}else{
							m_BufferQuene.add(encodedBuf.array(), 12 + encodelen);
						}
						
						m_Buffer.clear();
						s_Buffer.clear();
						ms_Buffer.clear();
					}
				}
			}
			
			if(isShowOnScreen) {
				Message msg1 = mHandler.obtainMessage();		
				msg1.what = 0;
				msg1.arg1 = -1;
				mHandler.sendMessage(msg1);
			}
			
			// On a normal exit the writer is joined before the codec closes, so every queued
			// packet is written and the stream closed first.
			m_AudioRec.stop();
			m_AudioRec.release();
			
			if(writerThread != null){
				writerThread.free();//停止线程
				writerThread.join();
			}
			coedecSpeex.close();
			OldPrivLog.d("audiodbg", "thread recorder has quit !");
		} catch (Exception e) {
			// On any failure the flag is cleared so the writer drains and exits; it is not joined
			// here, and the stop mark records the failure time.
			continueRecord = false;
			if(m_AudioRec != null) m_AudioRec.release();
			if(coedecSpeex != null) coedecSpeex.close();
			lThreadStopmark = System.currentTimeMillis();
			if(isShowOnScreen) {
				Message msg1 = mHandler.obtainMessage();		
				msg1.what = 0;
				msg1.arg1 = -1;
				mHandler.sendMessage(msg1);
			}
			e.printStackTrace();
			OldPrivLog.d("audiodbg", "error");
		}
	}

	public long getStartTime(){
		return lThreadStartmark;
	}
	
	public long getStopTime(){
		return lThreadStopmark;
	}
	
	/**
	 * Drains the shared queue, sleeping 100 ms whenever it is empty. It stops once
	 * continueRecord turns false and the queue is empty.
	 */
	class StreamWriterThread extends Thread {
		protected OutputStream m_stream_out = null;
		protected DatagramSocket m_datagram_out = null;
		protected DatagramPacket m_data_pac = null;
		protected Cryptor cryptor = null;
		ByteBuffer l_buffer = null;
		boolean isStream = true;
		boolean isencrypted = false;

		public StreamWriterThread(OutputStream stream_out, boolean isencrypted) {
			try {
				if (stream_out != null) {
					m_stream_out = stream_out;
				}
				if (isencrypted) {
					// Cryptor is built from encryptKey at this point. A failure clears
					// continueRecord, and the capture loop then reads no frames.
					cryptor = new Cryptor(encryptKey);
					this.isencrypted = isencrypted;
				}
			} catch (Exception e) {
				e.printStackTrace();
				OldPrivLog.d("audiodbg", e.getMessage());
				continueRecord = false;
			}
		}

		@Override
		public void run() {
			try {
				byte[] cypther;
				// Runs while capture continues or packets remain, sleeping 100 ms when idle, so
				// everything queued before the stop is still written.
				while (continueRecord || !m_BufferQuene.isEmpty()) {
					if (!m_BufferQuene.isEmpty()) {
						l_buffer = ByteBuffer.wrap(m_BufferQuene.removeFirst());
						if (isStream) {
							if (isencrypted) {
								// Each packet is encrypted and flushed on its own, so the stream
								// carries one ciphertext per packet.
								cypther = cryptor.encrypt(l_buffer.array());									
								m_stream_out.write(cypther, 0, cypther.length);
								m_stream_out.flush();
							} else {
								m_stream_out.write(l_buffer.array(), 0, l_buffer.array().length);
								m_stream_out.flush();
							}
						} else {
							m_data_pac = new DatagramPacket(l_buffer.array(),l_buffer.array().length);
							m_datagram_out.send(m_data_pac);
						}
					} else {
						Thread.sleep(100);
					}
				}
				// The writer closes the stream when its loop ends. A write error clears
				// continueRecord, which also stops capture.
				m_stream_out.flush();
				m_stream_out.close();
			} catch (Exception e) {
				e.printStackTrace();
				continueRecord = false;
			}
		}

		public void free() throws IOException {
			continueRecord = false;
		}
	}
}
