/*
 * Tracks one voice file to upload: the phone number, file address, length, key and nonce, the uuid
 * assigned to the upload, and two flags for upload and notice state. Plain getters and setters
 * expose most fields, while upload_file_uuid is reached only through its public field. equals and
 * hashCode cover all six strings but neither flag, so changing a flag does not change the bean's
 * identity in hashed collections.
 */
package org.rennenix.priv.bean;

import android.os.Parcel;

import java.io.Serializable;

public class UploadVoiceBean implements Serializable {

    public String phone;
    public String address;
    public String timeLength;
    public String key;
    public String nonce;
    /**
     * Set only by the constructor or by direct assignment, since no getter or setter is defined
     * for it.
     */
    public String upload_file_uuid;
    /**
     * Neither flag takes part in equals or hashCode, so both can be flipped while the bean is a
     * HashSet member or a map key.
     */
    public boolean upload_state;
    public boolean notice_state;

    public UploadVoiceBean(String phone, String address, String timeLength, String key,
                           String nonce, String upload_file_uuid, boolean upload_state, boolean notice_state) {

        this.phone = phone;
        this.address = address;
        this.timeLength = timeLength;
        this.key = key;
        this.nonce = nonce;
        this.upload_file_uuid = upload_file_uuid;
        this.upload_state = upload_state;
        this.notice_state = notice_state;
    }

    /**
     * Reads six strings in declared order. The two boolean flags are not read and keep their
     * default false.
     */
    protected UploadVoiceBean(Parcel in) {
        phone = in.readString();
        address = in.readString();
        timeLength = in.readString();
        key = in.readString();
        nonce = in.readString();
        upload_file_uuid = in.readString();
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTimeLength() {
        return timeLength;
    }

    public void setTimeLength(String timeLength) {
        this.timeLength = timeLength;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public boolean isUpload_state() {
        return upload_state;
    }

    public void setUpload_state(boolean upload_state) {
        this.upload_state = upload_state;
    }

    public boolean isNotice_state() {
        return notice_state;
    }

    public void setNotice_state(boolean notice_state) {
        this.notice_state = notice_state;
    }

    /**
     * Compares phone, address, key, nonce, uuid and timeLength. Each field of this bean is
     * dereferenced, so all six must be non-null here.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UploadVoiceBean that = (UploadVoiceBean) o;

        if (!phone.equals(that.phone)) return false;
        if (!address.equals(that.address)) return false;
        if (!key.equals(that.key)) return false;
        if (!nonce.equals(that.nonce)) return false;
        if (!upload_file_uuid.equals(that.upload_file_uuid)) return false;
        return timeLength.equals(that.timeLength);

    }

    /**
     * Combines the same six fields as equals with the usual 31 multiplier, so beans that are equal
     * always get equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = phone.hashCode();
        result = 31 * result + address.hashCode();
        result = 31 * result + timeLength.hashCode();
        result = 31 * result + key.hashCode();
        result = 31 * result + nonce.hashCode();
        result = 31 * result + upload_file_uuid.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "UploadVoiceBean{" +
                "phone='" + phone + '\'' +
                ", address='" + address + '\'' +
                ", timeLength='" + timeLength + '\'' +
                ", uuid='" + upload_file_uuid + '\'' +
                ", key='" + key + '\'' +
                ", nonce='" + nonce + '\'' +
                ", upload_state='" + upload_state + '\'' +
                ", notice_state='" + notice_state + '\'' +
                '}';
    }
}
