/*
 * First-in, first-out queue of PCM chunks passed between a recording thread and an encoding
 * thread, guarded by the list's own lock.
 */
package org.rennenix.priv.audio;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 录音缓存队列，用于交互录音与编码话音线程
 */
public class AudioRecordBufferQuene {

	private List<byte[]> m_bufferList = null;

	public AudioRecordBufferQuene () {
		m_bufferList = Collections.synchronizedList(new LinkedList<byte[]>());
	}

	/**
	 * 新增缓存PCM录音数据
	 */
	public void add (byte[] element, int bufLong) {
		synchronized (m_bufferList) {
			byte[] temp = new byte[bufLong];
			// Copying lets the caller reuse its read buffer right away; a bufLong beyond the array
			// length makes arraycopy throw.
			System.arraycopy(element, 0, temp, 0, bufLong); // 把buffer的前bufLong位填充到临时的byte[]里面
			m_bufferList.add(temp); // 然后将临时的byte[]放到bufferList
		}
	}

	public boolean isEmpty () {
		return m_bufferList.isEmpty();
	}

	public byte[] removeFirst () {
		synchronized (m_bufferList) {
			// Throws when the list is empty, so callers check isEmpty first.
			return m_bufferList.remove(0);
		}
	}

	public int size() {
		return m_bufferList.size();
	}
}
