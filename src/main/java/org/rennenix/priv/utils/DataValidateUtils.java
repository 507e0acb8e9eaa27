/*
 * Checks user-entered text (invite, registration and verification codes, IPv4 addresses, phone
 * numbers, server names and digit strings) and, for most checks, shows a short Toast naming the
 * first problem found. Each validity method tests its conditions in a fixed order and stops at the
 * first failure, so one call shows at most one toast. Every toast uses the Context given to the
 * constructor. validityNumber, checkSpecialChar and checkChina show no toast. validityServerName
 * relies on checkSpecialChar and checkChina.
 */
package org.rennenix.priv.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataValidateUtils {

    private static final String validityStr = "`~!@#$%^&*()_+-=[]{}\\|;:'\"<,>.?/";
    /**
     * The Context this instance's toasts use.
     */
    private Context mContext = null;

    /**
     * 注册码 8个字符
     */
    public static final int REG_CODE_LENGTH = 8;

    /**
     * 验证码 6个字符
     */
    public static final int IDENTITY_CODE_LENGTH = 6;

    /**
     * 邀请码 8个字符
     */
    public static final int INVITE_CODE_LENGTH = 8;

    /**
     * 服务器名称长度最小3
     */
    private static final int SERVER_NAME_MIN_LEN = 3;

    /**
     * 服务器名称长度最大是10
     */
    private static final int SERVER_NAME_MAX_LEN = 10;

    public DataValidateUtils(Context context) {
        mContext = context;
    }

    /**
     * Fails with a toast when inviteCode is null or empty, or when its length differs from len.
     * Callers pass the expected size, such as INVITE_CODE_LENGTH for 8. Only the length is
     * compared, so any 8 characters pass.
     */
    public boolean validityInviteCode(String inviteCode, int len) {
        boolean ret = true;
        if (TextUtils.isEmpty(inviteCode)) {
            ret = false;
            Toast.makeText(mContext, "邀请码不能为空", Toast.LENGTH_SHORT).show();
        } else if (inviteCode.length() != len) {
            ret = false;
            Toast.makeText(mContext, "非法的邀请码", Toast.LENGTH_SHORT).show();
        }

        return ret;
    }

    /**
     * Uses the same rule as validityInviteCode but shows registration-code messages.
     * REG_CODE_LENGTH gives 8.
     */
    public boolean validityRegNumber(String regNum, int len) {
        boolean ret = true;
        if (TextUtils.isEmpty(regNum)) {
            ret = false;
            Toast.makeText(mContext, "注册码不能为空", Toast.LENGTH_SHORT).show();
        } else if (regNum.length() != len) {
            ret = false;
            Toast.makeText(mContext, "非法的注册码", Toast.LENGTH_SHORT).show();
        }

        return ret;
    }

    /**
     * Uses the same rule but shows verification-code messages. IDENTITY_CODE_LENGTH gives 6.
     */
    public boolean validityIdntityCode(String identityCode, int len) {
        boolean ret = true;
        if (TextUtils.isEmpty(identityCode)) {
            ret = false;
            Toast.makeText(mContext, "验证码不能为空", Toast.LENGTH_SHORT).show();
        } else if (identityCode.length() != len) {
            ret = false;
            Toast.makeText(mContext, "非法的验证码", Toast.LENGTH_SHORT).show();
        }

        return ret;
    }

    public boolean validityIp(String ip) {
        boolean ret = true;
        if (ip.length() < 7) {
            ret = false;
            Toast.makeText(mContext, "IP地址最少是7位", Toast.LENGTH_SHORT).show();
        } else if (ip.length() > 15) {
            ret = false;
            Toast.makeText(mContext, "IP地址最多是15位", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(ip)) {
            ret = false;
            Toast.makeText(mContext, "IP地址不能为空", Toast.LENGTH_SHORT).show();
        } else {
            // IP地址的正则表达式
            String rexp = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
            Pattern pat = Pattern.compile(rexp);
            Matcher mat = pat.matcher(ip);
            // matches() requires the whole of ip to match. The first octet must be 1-255, the others
            // 0-255, with no leading zeros.
            ret = mat.matches();
            if (!ret) {
                Toast.makeText(mContext, "请输入合法的IP地址", Toast.LENGTH_SHORT).show();
            }
        }

        return ret;
    }

    /**
     * 验证输入是否是数字
     *
     * @param numberString
     * @return
     */
    public boolean validityNumber(String numberString) {
        // String.matches needs the whole string to be digits, so an empty string returns false.
        if (numberString.matches("[0-9]+")) {
            return true;
        }
        return false;
    }

    /**
     * 验证用户输入手机是合法
     *
     * @param phone
     * @return
     */
    public boolean validityPhone(String phone) {
        boolean ret = true;
        if (TextUtils.isEmpty(phone)) {
            ret = false;
            Toast.makeText(mContext, "手机号不能为空", Toast.LENGTH_SHORT).show();
        } else if (phone.length() != 11) {
            ret = false;
            Toast.makeText(mContext, "非法的手机号", Toast.LENGTH_SHORT).show();
        }

        return ret;
    }

    public boolean validityServerName(String serverName) {
        boolean ret = true;
        // The checks run in this order: empty, too short, too long, special characters, Chinese.
        // For "ab" the minimum-length toast shows and the later checks are skipped.
        if (TextUtils.isEmpty(serverName)) {
            ret = false;
            Toast.makeText(mContext, "服务器名称不能为空", Toast.LENGTH_SHORT).show();
        } else if (serverName.length() < SERVER_NAME_MIN_LEN) {
            ret = false;
            Toast.makeText(mContext, "服务器名称最少为" + SERVER_NAME_MIN_LEN + "个字符", Toast.LENGTH_SHORT).show();
        } else if (serverName.length() > SERVER_NAME_MAX_LEN) {
            ret = false;
            Toast.makeText(mContext, "服务器名称最多为" + SERVER_NAME_MAX_LEN + "个字符", Toast.LENGTH_SHORT).show();
        } else if (!checkSpecialChar(serverName)) {
            ret = false;
            Toast.makeText(mContext, "不能使用特殊字符", Toast.LENGTH_SHORT).show();
        } else if (checkChina(serverName)) {
            ret = false;
            Toast.makeText(mContext, "不能使用中文", Toast.LENGTH_SHORT).show();
        }

        return ret;
    }

    // 是否不含特殊字符
    private boolean checkSpecialChar(String str) {
        boolean ret = true;
        String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);

        // Removes every listed ASCII or full-width punctuation character and compares the trimmed
        // lengths: "ab#c" gives 4 then 3, so the result is false. The ASCII '_' and '-' aren't in
        // the class, so they pass.
        int rStart = str.trim().length();
        int rEnd = m.replaceAll("").trim().length();
        ret = (rStart == rEnd ? true : false);

        return ret;
    }

    // 是否含有中文
    public boolean checkChina(String str) {
        // Re-encodes the string through the platform default charset before matching.
        str = new String(str.getBytes());
        String regEx = "[\u4e00-\u9fa5]+";
        Pattern p = Pattern.compile(regEx);
        Matcher result = p.matcher(str);
        // find() is true when any one character lies in U+4E00 to U+9FA5, so "ab中" gives true.
        return result.find();
    }

}
