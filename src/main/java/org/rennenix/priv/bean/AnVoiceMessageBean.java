/*
 * Holds one voice message row: peer, direction, unread flag, send time, length, and the key and
 * nonce stored with it, plus a list position that is not persisted. createFromCursor builds it
 * from a database cursor by mapping column names onto fields. toString dumps every field for
 * logging, and save and delete fulfil the Savable contract by returning false.
 */
package org.rennenix.priv.bean;

import android.database.Cursor;

public class AnVoiceMessageBean extends Savable {
	//db
	public long _id = -1;
	public String peerId = "";
	public String direction = "";
	public boolean unread = true;// read or unread MSG
	
	/**
	 * Send time and length are kept as strings, exactly as read from the cursor. "-1" is the
	 * default when they are not set.
	 */
	public String sendTime = "-1";
	public String timeLenth = "-1";
	
	public String key = "";
    public String nonce = "";
	//no db
	public int position = 0;

	public AnVoiceMessageBean() {
		super();
	}

	public AnVoiceMessageBean(String peerId, String direction,String timeLenth, String sendTime, boolean unread ,String key,String nonce)
	{
		super();
		this.peerId = peerId;
		this.direction = direction;
		this.sendTime = sendTime;
		this.unread = unread;
		this.timeLenth = timeLenth;
        this.key = key;
        this.nonce = nonce;
	}

	@Override
	public boolean save() {
		return false;
	}

	@Override
	public boolean delete() {
		return false;
	}

	/**
	 * Reads each column by name, so the cursor must already sit on a row that has _id, from_name,
	 * local_address, duration, send_time, key, nonce and read_state. Any exception while reading
	 * is printed and null is returned, so callers must handle a null result.
	 */
	public static AnVoiceMessageBean createFromCursor(final Cursor cursor) {
		AnVoiceMessageBean resultBean = null;
		try {
			long __id = cursor
					.getLong(cursor.getColumnIndex("_id"));
			String peerId = cursor
					.getString(cursor.getColumnIndex("from_name"));
			String direction = cursor
					.getString(cursor.getColumnIndex("local_address"));
			String timeLenth = cursor
					.getString(cursor.getColumnIndex("duration"));
			String sendTime = cursor
					.getString(cursor.getColumnIndex("send_time"));
			String key = cursor
					.getString(cursor.getColumnIndex("key"));
			String nonce = cursor
					.getString(cursor.getColumnIndex("nonce"));
			boolean unread;
			// read_state 1 marks an unread message
			if (cursor.getInt(cursor
					.getColumnIndex("read_state")) == 1) {
				unread = true;
			} else {
				unread = false;
			}
			AnVoiceMessageBean _voice_ = new AnVoiceMessageBean(
					peerId, direction, timeLenth, sendTime, unread ,key,nonce);
			_voice_._id = __id;
			resultBean = _voice_;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultBean;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append("hashcode: ")
				.append(hashCode())
				.append(", ");
		builder.append("_id: ").append(_id)
				.append(", ");
		builder.append("peerId: ").append(peerId)
				.append(", ");
		builder.append("direction: ").append(direction)
				.append(", ");
		builder.append("unread: ").append(unread)
				.append(", ");
		builder.append("sendTime: ").append(sendTime)
				.append(", ");
		builder.append("timeLenth: ").append(timeLenth)
				.append(", ");
		builder.append("key: ").append(key).append(", ");
		builder.append("nonce: ").append(nonce).append(", ");		
		return builder.toString();
	}
}
