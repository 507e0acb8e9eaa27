/*
 * Carries what is needed to fetch one voice file: sender, time, uuid, and the key and nonce kept
 * with it. Equality and hashing use only from, time and uuid, so two beans for the same file
 * compare equal even when key or nonce differ.
 */
package org.rennenix.priv.bean;

import android.os.Parcel;

import java.io.Serializable;

public class DownloadVoiceBean implements Serializable {

    public String from;
    public String time;
    public String uuid;
    public String key;
    public String nonce;

    public DownloadVoiceBean(String from, String time, String uuid, String key, String nonce) {

        this.from = from;
        this.time = time;
        this.uuid = uuid;
        this.key = key;
        this.nonce = nonce;
    }

    /**
     * Reads the five strings in declared field order, so a Parcel writer must write them in that
     * same order.
     */
    protected DownloadVoiceBean(Parcel in) {
        from = in.readString();
        time = in.readString();
        uuid = in.readString();
        key = in.readString();
        nonce = in.readString();
    }

    /**
     * Dereferences from, time and uuid directly, so those three fields must be non-null on this
     * bean. Key and nonce are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadVoiceBean that = (DownloadVoiceBean) o;

        if (!from.equals(that.from)) return false;
        if (!time.equals(that.time)) return false;
        return uuid.equals(that.uuid);

    }

    @Override
    public int hashCode() {
        int result = from.hashCode();
        result = 31 * result + time.hashCode();
        result = 31 * result + uuid.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "DownloadVoiceBean{" +
                "from='" + from + '\'' +
                ", time='" + time + '\'' +
                ", uuid='" + uuid + '\'' +
                ", key='" + key + '\'' +
                ", nonce='" + nonce + '\'' +
                '}';
    }
}
