/*
 * Writes a 12-byte little-endian header into the caller's array, which ByteBuffer.wrap shares
 * without copying: payload length at 0–3, timestamp at 4–7, sequence at 8–11. Each setter updates
 * both its field and those bytes.
 */
package org.rennenix.priv.audio;

import java.nio.ByteBuffer;

public class RtpPacket {
	long timeStamp = 0;
	int pSeq = 0;
	int packet_len;
	public ByteBuffer packet;
	
	public RtpPacket(byte[] buffer,int bufferlen){	
		packet = ByteBuffer.wrap(buffer, 0, bufferlen);
		packet_len = bufferlen;
		// The length is at least the header size here, but SetDataLenth later stores the raw
		// payload length in packet_len.
		if(packet_len < 12) packet_len = 12;
	}
	
	public byte[] GetBufferBytes(){
		return packet.array();
	}
	
	public ByteBuffer getbuffer() {
		return packet;
	}
	
	public int GetHeaderlenth(){
		return 12;
	}
	
	public int GetDataLenth(){
		// Reads the 4-byte little-endian length at bytes 0–3.
		return bytesToInt(this.packet.array(), 0);
	}
	
	public int GetPacketLenth(){
		return packet_len;
	}
	
	public long GetTimeStamp(){
		return this.timeStamp;
	}
	
	public int GetPackSequence(){
		return this.pSeq;
	}
	
	public void SetDataLenth(int len){
		packet_len = len;
		System.arraycopy(toLH(len), 0, packet.array(), 0, 4);
	}
	
	public void SetTimeStamp(long TimeInmil){
		timeStamp = TimeInmil;
		System.arraycopy(toLH(TimeInmil), 0, packet.array(), 4, 4);
	}
	
	public void SetPackSequence(int sequence){
		pSeq = sequence;
		System.arraycopy(toLH(sequence), 0, packet.array(), 8, 4);
	}

	private byte[] toLH(int n) {
		byte[] b = new byte[4];
		b[0] = (byte) (n & 0xff);
		b[1] = (byte) (n >> 8 & 0xff);
		b[2] = (byte) (n >> 16 & 0xff);
		b[3] = (byte) (n >> 24 & 0xff);
		return b;
	}
	
	/**
	 * Only the low 32 bits of the timestamp are stored, so millisecond offsets wrap after about
	 * 49.7 days.
	 */
	private byte[] toLH(long n) {
		byte[] b = new byte[4];
		b[0] = (byte) (n & 0xff);
		b[1] = (byte) (n >> 8 & 0xff);
		b[2] = (byte) (n >> 16 & 0xff);
		b[3] = (byte) (n >> 24 & 0xff);
		return b;
	}
	
	public static int bytesToInt(byte[] src, int offset) {
		// An array too short for four bytes from offset yields 0. Bytes 10 00 00 00 give 16, and
		// <<24>>>8 keeps byte 2 in bits 16–23 with no sign spill.
		if(src.length < offset + 4) return 0;
		return (src[offset+0] & 0xFF)
				| (src[offset + 1] << 8 & 0xFF00)
				| (src[offset + 2] << 24 >>> 8) 
				| (src[offset + 3] << 24);
	}
}
