/*
 * Holds one row of the servers table as a plain object and converts it to and from the
 * ContentValues form used with the content provider at CONTENT_URI. A row read through a Cursor is
 * first copied into ContentValues and then applied field by field by createFromContentValue, which
 * overwrites a field only when its column carries a usable value. getContentValues goes the other
 * way for inserts and updates and leaves out the _id key, so the row key stays with the provider.
 * The id field is filled only through setId, since neither the Cursor constructor nor
 * createFromContentValue reads _id.
 */
package org.rennenix.priv.cloud.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

/**
 * Server实体类
 */
public class Server {

    public static final String SERVER_TABLE_NAME = "servers";
    /**
     * Base URI for the whole table, used for queries and deletes that target all rows or a
     * selection.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://org.rennenix.priv.db/"+SERVER_TABLE_NAME);
    public static final Uri CONTENT_ID_URI  = Uri.parse("content://org.rennenix.priv.db/"+SERVER_TABLE_NAME+"/");

    /**
     * MIME type for a result set of many server rows; SERVER_ITEM_TYPE below is the single-row
     * counterpart.
     */
    public static final String SERVER_TYPE = "vnd.android.cursor.dir/vnd.csipsimple.servers";
    public static final String SERVER_ITEM_TYPE = "vnd.android.cursor.item/vnd.csipsimple.servers";

    /**
     * Columns requested when reading servers; code that reads a cursor by position depends on this
     * order, with _id at index 0.
     */
    public static final String[] SERVER_PROJECTION = {
            Server._ID,
            Server.NAME,
            Server.IP,
            Server.CREATE_DATE,
            Server.REG_NUMBER,
            Server.PUB_KEY,
            Server.PHONE,
            Server.CA_PATH,
            Server.CRT_PATH,
            Server.KEY_PATH,
            Server.LOGIN_PSD,
            Server.IS_MANAGER
    };

    /**
     * Column names shared by the projection, getContentValues and createFromContentValue, so a
     * renamed column needs changing only here.
     */
    public static final String _ID              = "_id";
    public static final String NAME             = "name";
    public static final String IP               = "ip";
    public static final String CREATE_DATE      = "create_date";
    public static final String REG_NUMBER       = "reg_number";
    public static final String PUB_KEY          = "pub_key";
    public static final String PHONE            = "phone";
    public static final String CONF_PATH        = "conf_path";
    public static final String CA_PATH          = "ca_path";
    public static final String CRT_PATH         = "crt_path";
    public static final String KEY_PATH         = "key_path";
    public static final String LOGIN_PSD        = "login_psd";
    public static final String IS_MANAGER       = "is_manager";

    /**
     * Row key; stays 0 until setId is called.
     */
    private int id;
    private String      name;
    private String      ip;
    /**
     * Creation time as a long; -1 in incoming values is treated as no value and does not overwrite
     * it.
     */
    private long        createDate;
    private String      regNumber;
    private String      pubKey;
    private String      phone;
    private String      confPath;
    private String      caPath;
    private String      crtPath;
    private String      keyPath;
    private String      loginPsd;
    /**
     * Integer flag stored in the is_manager column; -1 in incoming values is ignored, as for
     * createDate.
     */
    private int         isManager;

    public Server(){}

    /**
     * Builds an unsaved server from every stored column except the row key, which stays 0.
     */
    public Server(String name,
                  String ip,
                  long createDate,
                  String regNumber,
                  String pubKey,
                  String phone,
                  String confPath,
                  String caPath,
                  String crtPath,
                  String keyPath,
                  String loginPsd,
                  int isManager){
        this.name       = name;
        this.ip         = ip;
        this.createDate = createDate;
        this.regNumber  = regNumber;
        this.pubKey     = pubKey;
        this.phone      = phone;
        this.confPath   = confPath;
        this.caPath     = caPath;
        this.crtPath    = crtPath;
        this.keyPath    = keyPath;
        this.loginPsd   = loginPsd;
        this.isManager  = isManager;
    }

    /**
     * Reads the row the cursor currently points at, so the caller must move the cursor onto a row
     * first; the whole row is copied, and keys that createFromContentValue does not look up have
     * no effect.
     */
    public Server(Cursor c){
        ContentValues args = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, args);
        createFromContentValue(args);
    }
    /**
     * Puts every field except id, null strings included, so passing the result to an update writes
     * null into columns whose field is unset.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(NAME              ,name);
        cv.put(IP                ,ip);
        cv.put(CREATE_DATE       ,createDate);
        cv.put(REG_NUMBER        ,regNumber);
        cv.put(PUB_KEY           ,pubKey);
        cv.put(PHONE             ,phone);
        cv.put(CONF_PATH         ,confPath);
        cv.put(CA_PATH           ,caPath);
        cv.put(CRT_PATH          ,crtPath);
        cv.put(KEY_PATH          ,keyPath);
        cv.put(LOGIN_PSD         ,loginPsd);
        cv.put(IS_MANAGER        ,isManager);
        return cv;
    }

    /**
     * Applies a partial update: a key that is missing or null leaves its field unchanged, and for
     * createDate and isManager the value -1 also counts as missing. For example, values holding
     * only name and create_date -1 change name alone. Being final, it cannot be overridden, which
     * matters because the Cursor constructor calls it during construction.
     */
    public final void createFromContentValue(ContentValues args){
        String                tmp_name = args.getAsString(NAME);
        if (tmp_name != null){
            name             = tmp_name;
        }
        String                tmp_ip = args.getAsString(IP);
        if (tmp_ip != null){
            ip             = tmp_ip;
        }

        // getAsLong returns null when the stored value cannot be read as a number, and the old
        // date is then kept.
        Long                tmp_createDate = args.getAsLong(CREATE_DATE);
        if (tmp_createDate != null && tmp_createDate != -1){
            createDate  = tmp_createDate;
        }
        String                tmp_regNumber = args.getAsString(REG_NUMBER);
        if (tmp_regNumber != null){
            regNumber     = tmp_regNumber;
        }
        String                tmp_pubKey = args.getAsString(PUB_KEY);
        if (tmp_pubKey != null){
            pubKey     = tmp_pubKey;
        }
        String                tmp_phone = args.getAsString(PHONE);
        if (tmp_phone != null){
            phone = tmp_phone;
        }

        String                tmp_confPath = args.getAsString(CONF_PATH);
        if (tmp_confPath != null){
            confPath     = tmp_confPath;
        }

        String                tmp_caPath = args.getAsString(CA_PATH);
        if (tmp_caPath != null){
            caPath      = tmp_caPath;
        }

        String                tmp_crtPath = args.getAsString(CRT_PATH);
        if (tmp_crtPath != null){
            crtPath      = tmp_crtPath;
        }
        String                tmp_keyPath = args.getAsString(KEY_PATH);
        if (tmp_keyPath != null){
            keyPath     = tmp_keyPath;
        }

        String                tmp_loginPsd = args.getAsString(LOGIN_PSD);
        if (tmp_loginPsd != null){
            loginPsd  = tmp_loginPsd;
        }

        Integer                tmp_isManager = args.getAsInteger(IS_MANAGER);
        if (tmp_isManager != null && tmp_isManager != -1){
            isManager = tmp_isManager;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public String getRegNumber() {
        return regNumber;
    }

    public void setRegNumber(String regNumber) {
        this.regNumber = regNumber;
    }

    public String getPubKey() {
        return pubKey;
    }

    public void setPubKey(String pubKey) {
        this.pubKey = pubKey;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getConfPath() {
        return confPath;
    }

    public void setConfPath(String confPath) {
        this.confPath = confPath;
    }

    public String getCaPath() {
        return caPath;
    }

    public void setCaPath(String caPath) {
        this.caPath = caPath;
    }

    public String getCrtPath() {
        return crtPath;
    }

    public void setCrtPath(String crtPath) {
        this.crtPath = crtPath;
    }

    public String getKeyPath() {
        return keyPath;
    }

    public void setKeyPath(String keyPath) {
        this.keyPath = keyPath;
    }

    public String getLoginPsd() {
        return loginPsd;
    }

    public void setLoginPsd(String loginPsd) {
        this.loginPsd = loginPsd;
    }

    public int getIsManager() {
        return isManager;
    }

    public void setIsManager(int isManager) {
        this.isManager = isManager;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Lists every field in declaration order, id included.
     */
    @Override
    public String toString() {
        return "Server{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", ip='" + ip + '\'' +
                ", createDate=" + createDate +
                ", regNumber='" + regNumber + '\'' +
                ", pubKey='" + pubKey + '\'' +
                ", phone='" + phone + '\'' +
                ", confPath='" + confPath + '\'' +
                ", caPath='" + caPath + '\'' +
                ", crtPath='" + crtPath + '\'' +
                ", keyPath='" + keyPath + '\'' +
                ", loginPsd='" + loginPsd + '\'' +
                ", isManager=" + isManager +
                '}';
    }
}
