/*
 * Describes one SIP call: account id, callee, display name and number, current state, a tone flag,
 * and optional voice file address, length, key and nonce. The short constructor starts in
 * State.NULL with every voice field null. The long constructor sets every field, and a protected
 * Parcel constructor restores fields in a fixed order.
 */
package org.rennenix.priv.bean;

import android.os.Parcel;

import java.io.Serializable;

public class SimpleSipCall implements Serializable {
    public int accountId;
    public boolean playDiTone;
    public String callee;
    public String callName;
    public String callNumber;
    public int currentState;
    public String voiceFileAddress;
    public String voiceFileTimeLength;
    public String voiceKey;
    public String voiceNonce;

    /**
     * Integer codes stored in currentState. Only 0, 2 and 3 are defined here.
     */
    public static class State {
        public static final int NULL = 0;
        public static final int INCOMING = 2;
        public static final int PLAYING = 3;
    }

    public SimpleSipCall(String callee, String callName, String callNumber, int accountId, boolean playDiTone) {
        this.callee = callee;
        this.callName = callName;
        this.callNumber = callNumber;
        this.accountId = accountId;
        this.currentState = State.NULL;
        this.playDiTone = playDiTone;
        this.voiceFileAddress = null;
        this.voiceFileTimeLength = null;
        this.voiceKey=null;
        this.voiceNonce= null;
    }

    /**
     * Note the parameter order: currentState comes after playDiTone, and the voice key and nonce
     * come last, named key and nonce.
     */
    public SimpleSipCall(String callee, String callName, String callNumber, int accountId, boolean playDiTone, int currentState, String voiceFileAddress, String voiceFileTimeLength,String key,String nonce) {
        this.callee = callee;
        this.callName = callName;
        this.callNumber = callNumber;
        this.accountId = accountId;
        this.currentState = currentState;
        this.playDiTone = playDiTone;
        this.voiceFileAddress = voiceFileAddress;
        this.voiceFileTimeLength = voiceFileTimeLength;
        this.voiceKey = key;
        this.voiceNonce = nonce;
    }

    /**
     * Reads seven strings, then accountId and currentState as ints, so a writer must produce them
     * in exactly this order.
     */
    protected SimpleSipCall(Parcel in) {
        callee = in.readString();
        callName = in.readString();
        callNumber = in.readString();

        voiceFileAddress = in.readString();
        voiceFileTimeLength = in.readString();

        voiceKey = in.readString();
        voiceNonce = in.readString();

        accountId = in.readInt();
        currentState = in.readInt();
    }

}
