/*
 * Shows the details of one or more call-log rows whose ids arrive as a long array argument, and
 * lets the user call back, delete those rows or open a contact screen. On each resume the ids are
 * read and each becomes a row URI under the SIP call-log base. Every row is queried into a
 * PhoneCallDetails; the first one fills the header, controls and avatar, while all of them feed
 * the history list. The number and formattedNumber fields are overwritten by every row read and
 * are later used by the call buttons and the add-contact menu item. Deletion and quitting are
 * reported to the host through OnQuitListener.
 */
package org.rennenix.priv.ui.calllog;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.rennenix.priv.R;
import org.rennenix.priv.api.SipManager;
import org.rennenix.priv.contacts.ModifyMiXunNameActivity;
import org.rennenix.priv.contacts.SipContactsLoader;
import org.rennenix.priv.models.CallerInfo;
import org.rennenix.priv.ui.base.Base6SherlockFragment;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.account.AccountUtil;
import org.rennenix.priv.utils.contacts.ContactsWrapper;
import org.rennenix.priv.utils.contacts.SwitchHeadPic;

/**
 * 只用于显示通话详情
 */
public class CallLogDetailsFragment extends Base6SherlockFragment {
    /**
     * Argument key for the long[] of call-log row ids; onResume reads it unconditionally, so every
     * instance must be created with it set.
     */
    public static final String EXTRA_CALL_LOG_IDS = "EXTRA_CALL_LOG_IDS";
    private static final String THIS_FILE = "CallLogDetailsFragment";
    /**
     * Call-log row ids from the arguments, set in onResume; the URI builder and both delete paths
     * read it, so they need onResume to have run first.
     */
    private long ids[];

    /**
     * Optional host callback; every use checks it for null first.
     */
    private OnQuitListener quitListener;
    private Context mContext;
    private String TAG = "CallLogDetailsFragment";

    public void setOnQuitListener(OnQuitListener listener) {
        quitListener = listener;
    }

    /**
     * 此activity返回时发出的消息
     */
    public interface OnQuitListener {
        void onQuit();
        void onShowCallLog(long[] callLogId);
    }

    private ImageView callDetailsPhoto;// 通讯录头像
    private TextView callDetailName;// 通讯录姓名
    private TextView callDetailPhoneNumber;// 通讯录电话
    private View controls;//底部控制各种按钮的layout
    private View callBtn;// 打密信电话
    private View voiceCallBtn;//打语音电话
    private ListView callDetailHistoryList;// 显示各种历史消息列表
    private TextView delHistoryBtn;// 删除次用户的通话历史

    private TextView showNotHaveName;

    private LayoutInflater mInflater;
    Resources mResources;

    /**
     * Raw number column of the last row read by getPhoneCallDetailsForUri; with several ids it
     * holds the last row's value, not the first.
     */
    private String number;
    /**
     * SIP-stripped form of number, passed to both call buttons and to the add-contact intent.
     */
    private String formattedNumber;

    /**
     * Only inflates and looks up views; data loading and listeners wait until onResume, so nothing
     * is filled in until then.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_detail, container, false);

        mResources = getResources();
        mInflater = inflater;

        // 获取通讯录头像
        callDetailsPhoto = (ImageView) view.findViewById(R.id.call_detail_contact_photo);
        // 通讯录姓名
        callDetailName = (TextView) view.findViewById(R.id.call_detail_name);
        // 通讯录电话
        callDetailPhoneNumber = (TextView) view.findViewById(R.id.call_detail_phone_number);

        // 拨出打密信电话
        callBtn = view.findViewById(R.id.call_detail_call_phone);

        // 拨出打语音电话
        voiceCallBtn = view.findViewById(R.id.call_detail_call_voice);

        //删除次联系人的所有通话历史
        delHistoryBtn = (TextView) view.findViewById(R.id.delete_history_btn);

        // 显示各种消息列表
        callDetailHistoryList = (ListView) view.findViewById(R.id.call_detail_history);

        // 当此联系人只有号码的时候,用来显示电话号码的
        showNotHaveName = (TextView) view.findViewById(R.id.show_not_haveName);

        //底部控制各种按钮的layout
        controls = view.findViewById(R.id.controls);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        //更新数据
        ids = getArguments().getLongArray(EXTRA_CALL_LOG_IDS);
        updateData(getCallLogEntryUris());

        callBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // formattedNumber was filled by updateData just above, so the click uses the
                // stripped number of the last row read.
                baseMakePlaceCall(formattedNumber);
            }
        });

        voiceCallBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                baseMakeVoiceMsgCall(formattedNumber, number);
            }
        });

        delHistoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.getAlertCustomDialog(getActivity(), "确定要删除此联系人的通话记录吗？", "确定", "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rows are deleted before the dialog closes, and the host is then told to
                        // quit, since the shown rows no longer exist.
                        deleteThisCallLog();
                        dialog.dismiss();
                        if (quitListener != null) {
                            quitListener.onQuit();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
        //设置，显示菜单功能，添加
        CallLogDetailsActivity.setActionMenuFunction(actionMenuFunction);
    }

    /**
     * Joins the row ids into a comma list and deletes them in one statement; ids {3, 7} give the
     * selection _id IN (3,7). The ids are parsed back out of the row URIs, so they match exactly
     * what the screen showed.
     */
    private void deleteThisCallLog() {
        StringBuilder callIds = new StringBuilder();
        for (Uri callUri : getCallLogEntryUris()) {
            if (callIds.length() != 0) {
                callIds.append(",");
            }
            callIds.append(ContentUris.parseId(callUri));
        }
        getActivity().getContentResolver().delete(SipManager.CALLLOG_URI, "_id IN (" + callIds + ")", null);
        Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    /**
     * Handler the activity calls for action-bar clicks; only the add button is acted on, opening
     * the system insert-contact screen prefilled with the stripped number as a mobile phone.
     */
    CallLogDetailsActivity.ActionMenuFunction actionMenuFunction = new CallLogDetailsActivity.ActionMenuFunction() {

        @Override
        public void onMenuItemClick(int view) {
            switch (view) {
                case R.id.detail_add_btn://点击添加按钮
                    Intent addIntent = new Intent("android.intent.action.INSERT");
                    addIntent.setType("vnd.android.cursor.dir/person");
                    addIntent.setType("vnd.android.cursor.dir/contact");
                    // Each setType call replaces the type set before it, so the raw_contact type
                    // is the one sent.
                    addIntent.setType("vnd.android.cursor.dir/raw_contact");
                    addIntent.putExtra("phone_type", Phone.TYPE_MOBILE);
                    addIntent.putExtra("phone", formattedNumber);
                    startActivity(addIntent);
                    break;

                default:
                    break;
            }
        }
    };

    /** 时间字段 */
    private static final int DATE_COLUMN_INDEX = 0;
    /** 时长字段 */
    private static final int DURATION_COLUMN_INDEX = 1;
    /** 电话字段 */
    private static final int NUMBER_COLUMN_INDEX = 2;
    /** 状态字段 */
    private static final int CALL_TYPE_COLUMN_INDEX = 3;
    /** 来源字段 */
    private static final int PROFILE_ID_COLUMN_INDEX = 4;
    /** 状态码字段 */
    private static final int STATUS_CODE_COLUMN_INDEX = 5;
    /** 状态字段 */
    private static final int STATUS_TEXT_COLUMN_INDEX = 6;

    /**
     * Column order must match the *_COLUMN_INDEX constants above, which read the cursor by
     * position; inserting a column here shifts every index.
     */
    private static final String[] CALL_LOG_PROJECTION = new String[]{
            "date",
            "duration",
            "number",
            "type",
            "account_id",
            "status_code",
            "status_text"
    };

    /**
     * Builds one row URI per id by appending it to the call-log id base, keeping the order of ids.
     */
    private Uri[] getCallLogEntryUris() {
        final Uri[] uris = new Uri[ids.length];
        for (int index = 0; index < ids.length; ++index) {
            uris[index] = ContentUris.withAppendedId(SipManager.CALLLOG_ID_URI_BASE, ids[index]);
        }
        return uris;
    }

    /**
     * Package-private so CallLogLoader strips numbers the same way. The result starts after the
     * first ':' (or at index 0 when there is none, since indexOf gives -1) and ends at the first
     * '@', else the first '>', else the end; "<sip:99>" gives 99.
     */
    static String stripSipNumber(String sipNumber) {
        int end = sipNumber.indexOf("@");
        if (end < 0) {
            end = sipNumber.indexOf(">");
        }
        return sipNumber.substring(sipNumber.indexOf(":") + 1, end < 0 ? sipNumber.length() : end);
    }

    /**
     * Reads one call row by column position, then looks the SIP number up through CallerInfo to
     * add name, label, photo and contact URI; with no match those fall back to empty text and null
     * URIs. A missing row throws IllegalArgumentException, and the finally block closes the cursor
     * on both paths.
     */
    private PhoneCallDetails getPhoneCallDetailsForUri(Uri callUri) {
        ContentResolver resolver = getActivity().getContentResolver();
        Cursor callCursor = resolver.query(callUri, CALL_LOG_PROJECTION, null,
                null, null);
        try {
            if (callCursor == null || !callCursor.moveToFirst()) {
                throw new IllegalArgumentException(
                        "Cannot find content: " + callUri);
            }

            number = callCursor.getString(NUMBER_COLUMN_INDEX);
            // Keeps the text between the first ':' and the first '@', or the '>' or the end when
            // there is no '@'. For example, "sip:1234@host" gives "1234".
            formattedNumber = stripSipNumber(number);
            final long date = callCursor.getLong(DATE_COLUMN_INDEX);
            final long duration = callCursor.getLong(DURATION_COLUMN_INDEX);
            final int callType = callCursor.getInt(CALL_TYPE_COLUMN_INDEX);
            final Long accountId = callCursor.getLong(PROFILE_ID_COLUMN_INDEX);
            final int statusCode = callCursor.getInt(STATUS_CODE_COLUMN_INDEX);
            final String statusText = callCursor.getString(STATUS_TEXT_COLUMN_INDEX);

            // From here formattedNumber names this local, which shadows the field assigned above;
            // the field keeps the stripped text used by the call buttons.
            final CharSequence formattedNumber;
            final CharSequence name;
            final int numberType;
            final CharSequence numberLabel;
            final Uri photoUri;
            final Uri lookupUri;

            CallerInfo callerInfo = CallerInfo.getCallerInfoFromSipUri(getActivity(), number);
            if (callerInfo == null) {
                formattedNumber = number;
                name = "";
                numberType = 0;
                numberLabel = "";
                photoUri = null;
                lookupUri = null;
            } else {
                formattedNumber = callerInfo.phoneNumber;
                name = callerInfo.name;
                numberType = callerInfo.numberType;
                numberLabel = callerInfo.phoneLabel;
                photoUri = callerInfo.photoUri;
                lookupUri = callerInfo.contactContentUri;
            }
            // The single call type is wrapped in an array because the constructor takes an int
            // array of types.
            return new PhoneCallDetails(number, formattedNumber, new int[]{callType},
                    date, duration, accountId, statusCode, statusText, name, numberType, numberLabel, lookupUri, photoUri);
        } finally {
            if (callCursor != null) {
                callCursor.close();
            }
        }
    }

    /**
     * updateData the entire callLogView based on the calls for {@code number}.
     */
    private void updateData(Uri... callUris) {
        final int numCalls = callUris.length;
        if (numCalls == 0) {
            Log.w(THIS_FILE, "No calls logs as parameters");
            // No calls; don't try and updateData the screen
            return;
        }

        // Every row is read before any view changes, so one missing row throws out of onResume
        // with the screen left as it was.
        PhoneCallDetails[] details = new PhoneCallDetails[numCalls];
        for (int index = 0; index < numCalls; ++index) {
            details[index] = getPhoneCallDetailsForUri(callUris[index]);
        }

        // The first row drives the header, controls and avatar; the other rows only appear in the
        // history list.
        PhoneCallDetails oldPhoneCallDetails = details[0];
        String checkmxPhoneNumber = stripSipNumber(oldPhoneCallDetails.number.toString());
        SipContactsLoader.Result result = new SipContactsLoader.Result();
        result = AccountUtil.getInfoByPhoneNumber(checkmxPhoneNumber);

        // A non-empty mixunNumber marks a number found by the account lookup: the header then uses
        // the lookup's name, and contact and photo URIs are cleared so the edit-contact branch is
        // skipped. The rebuilt record takes number and formattedNumber from the fields, which hold
        // the last row read.
        if (result != null && !TextUtils.isEmpty(result.mixunNumber)) {
            oldPhoneCallDetails = new PhoneCallDetails(number, formattedNumber,
                    oldPhoneCallDetails.callTypes, oldPhoneCallDetails.date,
                    oldPhoneCallDetails.duration, oldPhoneCallDetails.accountId, oldPhoneCallDetails.statusCode, oldPhoneCallDetails.statusText,
                    result.name, oldPhoneCallDetails.numberType, oldPhoneCallDetails.numberLabel, null, null);
        }

        Uri contactUri = oldPhoneCallDetails.contactUri;
        Uri photoUri = oldPhoneCallDetails.photoUri;
        String showNumber = oldPhoneCallDetails.number.toString();
        try {
            // Keeps the text between "<sip:" and the first '@'; "A" <sip:123@host> gives 123.
            // Without '@' the end index is -1, the call throws, and the full raw number is kept;
            // without "<sip:" the start falls at index 4.
            showNumber = showNumber.subSequence(showNumber.indexOf("<sip:") + 5, showNumber.indexOf("@")).toString();
        } catch (Exception e) {
            Log.e(THIS_FILE, "获取显示手机号错误");
            e.printStackTrace();
        }

        // With no name, the number moves to showNotHaveName and both header fields are blanked;
        // otherwise name and number share the header.
        if (TextUtils.isEmpty(oldPhoneCallDetails.name)) {
            callDetailName.setText("");
            callDetailPhoneNumber.setText("");
            showNotHaveName.setVisibility(View.VISIBLE);
            showNotHaveName.setText(showNumber);
        } else {
            showNotHaveName.setVisibility(View.GONE);
            callDetailName.setText(oldPhoneCallDetails.name);
            callDetailPhoneNumber.setText(showNumber);
        }

        final CharSequence displayNumber = !TextUtils.isEmpty(oldPhoneCallDetails.name) ? oldPhoneCallDetails.name : oldPhoneCallDetails.number;


        // Set the details intent.
        Intent intent = null;
        // A known contact URI opens that contact for editing; otherwise a non-empty number opens
        // the add-contact screen built by ContactsWrapper. When neither applies, the controls get
        // no click listener.
        if (contactUri != null) {
            //打开通讯录
            intent = new Intent(Intent.ACTION_EDIT, contactUri);
        } else {
            if (!TextUtils.isEmpty(oldPhoneCallDetails.number)) {
                //添加通讯录
                intent = ContactsWrapper.getInstance().getAddContactIntent((String) oldPhoneCallDetails.name,
                        (String) oldPhoneCallDetails.number);
            }
        }
        if (intent != null) {
            // Numbers without a lookup result use the intent above; numbers with one open
            // ModifyMiXunNameActivity instead, with the lookup id, shown number and name copied
            // into finals for the listener.
            if (result == null || TextUtils.isEmpty(result.mixunNumber)) {
                final Intent intent1 = intent;
                controls.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startActivity(intent1);
                    }
                });
            } else {
                final SipContactsLoader.Result finalResult = result;
                final String finalName = oldPhoneCallDetails.name.toString();
                final String finalPhoneNumber = showNumber;
                controls.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        //修改米迅号码
                        Intent intent1 = new Intent(getActivity(), ModifyMiXunNameActivity.class);
                        intent1.putExtra("contact_id", finalResult.id);
                        intent1.putExtra("phone_number", finalPhoneNumber);
                        intent1.putExtra("contact_name", finalName);
                        startActivity(intent1);
                    }
                });
            }
        }


        // 设置历史记录
        callDetailHistoryList = (ListView) getView().findViewById(R.id.call_detail_history);
        // One adapter row per details entry, in the order of the ids.
        callDetailHistoryList.setAdapter(new CallDetailHistoryAdapter(getActivity(), mInflater, details));

        int colorHash;
        // The avatar is a stock picture chosen from the name's hash, or the raw number's when
        // there is no name, so the same caller keeps the same picture.
        if (!TextUtils.isEmpty(oldPhoneCallDetails.name)) {
            colorHash = oldPhoneCallDetails.name.hashCode();
        } else {
            colorHash = oldPhoneCallDetails.number.hashCode();
        }
        loadContactPhotos(photoUri, contactUri, colorHash);

    }

    /**
     * 根据哈希值设置默认头像
     */
    private void loadContactPhotos(Uri photoUri, Uri lookupUri, int colorKey) {
        // Shows the stock picture SwitchHeadPic picks for colorKey.
        int defaultPhotoResource = SwitchHeadPic.getHeadPic(colorKey);
        callDetailsPhoto.setImageResource(defaultPhotoResource);
    }

    /**
     * Same delete as the confirm dialog but without asking or a toast; it then tells the host to
     * quit. It reads ids, so it must follow onResume.
     */
    public void onMenuRemoveFromCallLog(MenuItem menuItem) {
        final StringBuilder callIds = new StringBuilder();
        for (Uri callUri : getCallLogEntryUris()) {
            if (callIds.length() != 0) {
                callIds.append(",");
            }
            callIds.append(ContentUris.parseId(callUri));
        }
        getActivity().getContentResolver().delete(SipManager.CALLLOG_URI, "_id IN (" + callIds + ")", null);
        if (quitListener != null) {
            quitListener.onQuit();
        }
    }

}
