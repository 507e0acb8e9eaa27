/*
 * Represents one contact row of the peoples table and converts it between Cursor rows,
 * ContentValues and typed fields for the content provider at CONTENT_URI. The Cursor constructor
 * copies the current row into ContentValues and hands it to createFromContentValue, which
 * overwrites only the fields whose columns hold a usable value. getContentValues produces the
 * insert or update form. No field holds the _id column, so the row key is available only from the
 * cursor or URI itself.
 */
package org.rennenix.priv.cloud.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

public class SipPeople {

    public static final String PEOPLE_TABLE_NAME = "peoples";
    public static final Uri CONTENT_URI = Uri.parse("content://org.rennenix.priv.db/" + PEOPLE_TABLE_NAME);
    public static final Uri CONTENT_ID_URI = Uri.parse("content://org.rennenix.priv.db/" + PEOPLE_TABLE_NAME + "/");

    public static final String SIP_PEOPLE_TYPE = "vnd.android.cursor.dir/vnd.csipsimple.peoples";
    public static final String SIP_PEOPLE_ITEM_TYPE = "vnd.android.cursor.item/vnd.csipsimple.peoples";

    /**
     * Full column list for reading contacts, with _id first so it sits at cursor index 0.
     */
    public static final String[] SIP_PEOPLE_PROJECTION = {
            SipPeople._ID,
            SipPeople.NAME,
            SipPeople.NAME_PINYIN,
            SipPeople.NUMBER,
            SipPeople.CONTACT_ID,
            SipPeople.MIXUN_NUMBER,
            SipPeople.ONLINE,
            SipPeople.ONLINE_TIME,
            SipPeople.CALL_TIME,
            SipPeople.IS_BLACK
    };

    public static final String _ID          = "_id";
    public static final String NAME         = "name";
    public static final String NAME_PINYIN  = "pinyin";
    public static final String NUMBER       = "number";
    public static final String CONTACT_ID   = "contact_id";
    public static final String MIXUN_NUMBER = "mixun_number";
    public static final String ONLINE       = "online";
    public static final String ONLINE_TIME  = "online_time";
    public static final String CALL_TIME    = "call_time";
    public static final String IS_BLACK     = "is_black";


    private String  name;
    private String  namePinyin;
    private String  number;
    private String  contactId;
    private String  mixunNumber;
    /**
     * The four int fields treat -1 in incoming values as no value, so createFromContentValue keeps
     * the current number when it sees -1.
     */
    private int     online;
    private int     onlineTime;
    private int     callTime;
    private int     isBlack;

    /**
     * Builds a contact from every stored column except _id.
     */
    public SipPeople(String name,
                     String namePinyin,
                     String number,
                     String contactId,
                     String mixunNumber,
                     int     online,
                     int     onlineTime,
                     int     callTime,
                     int     isBlack
    ) {
        this.name = name;
        this.namePinyin = namePinyin;
        this.number = number;
        this.contactId = contactId;
        this.mixunNumber = mixunNumber;
        this.online = online;
        this.onlineTime = onlineTime;
        this.callTime = callTime;
        this.isBlack = isBlack;
    }


    /**
     * Maps the row the cursor currently points at, so the cursor must already be on a valid row.
     * With no no-argument constructor, this and the full constructor are the only ways to create
     * an instance.
     */
    public SipPeople(Cursor c) {
        ContentValues args = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, args);
        createFromContentValue(args);
    }

    /**
     * Writes all nine columns, nulls included, and never _id, so the result fits an insert where
     * the provider assigns the key.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(NAME         ,name);
        cv.put(NAME_PINYIN  ,namePinyin);
        cv.put(NUMBER       ,number);
        cv.put(CONTACT_ID   ,contactId);
        cv.put(MIXUN_NUMBER ,mixunNumber);
        cv.put(ONLINE       ,online);
        cv.put(ONLINE_TIME  ,onlineTime);
        cv.put(CALL_TIME    ,callTime);
        cv.put(IS_BLACK     , isBlack);
        return cv;
    }

    /**
     * Partial update: a missing or null key leaves its field as it was. For example, values with
     * online 1 and call_time -1 set online to 1 and keep callTime unchanged.
     */
    public final void createFromContentValue(ContentValues args) {
        String tmp_name = args.getAsString(NAME);
        if (tmp_name != null) name = tmp_name;

        String tmp_namePinyin= args.getAsString(NAME_PINYIN);
        if (tmp_namePinyin != null) namePinyin = tmp_namePinyin;

        String tmp_number= args.getAsString(NUMBER);
        if (tmp_number!= null) number= tmp_number;

        String tmp_contactId= args.getAsString(CONTACT_ID);
        if (tmp_contactId!= null) contactId= tmp_contactId;

        String tmp_mixunNumber= args.getAsString(MIXUN_NUMBER);
        if (tmp_mixunNumber!= null) mixunNumber= tmp_mixunNumber;

        // getAsInteger returns null when the value cannot be read as an integer, which is treated
        // like a missing key.
        Integer tmp_online= args.getAsInteger(ONLINE);
        if (tmp_online != null && tmp_online!= -1) online= tmp_online;

        Integer tmp_onlinetime= args.getAsInteger(ONLINE_TIME);
        if (tmp_onlinetime != null && tmp_onlinetime!= -1) onlineTime= tmp_onlinetime;

        Integer tmp_calltime= args.getAsInteger(CALL_TIME);
        if (tmp_calltime != null && tmp_calltime!= -1) callTime= tmp_calltime;

        Integer tmp_isBlack= args.getAsInteger(IS_BLACK);
        if (tmp_isBlack != null && tmp_isBlack!= -1) isBlack= tmp_isBlack;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamePinyin() {
        return namePinyin;
    }

    public void setNamePinyin(String namePinyin) {
        this.namePinyin = namePinyin;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getMixunNumber() {
        return mixunNumber;
    }

    public void setMixunNumber(String mixunNumber) {
        this.mixunNumber = mixunNumber;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    /**
     * Widens the int field to long on return.
     */
    public long getOnlineTime() {
        return onlineTime;
    }

    public void setOnlineTime(int onlineTime) {
        this.onlineTime = onlineTime;
    }

    public int getCallTime() {
        return callTime;
    }

    public void setCallTime(int callTime) {
        this.callTime = callTime;
    }

    public int getIsBlack() {
        return isBlack;
    }

    public void setIsBlack(int isBlack) {
        this.isBlack = isBlack;
    }
}
