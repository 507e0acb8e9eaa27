/*
 * Shows the details of one contact from the peoples table and lets the user delete that contact on
 * the server. The row id comes from the EXTRA_ACCOUNT_ID argument; onResume queries that row
 * through the content resolver and fills the number, photo, online time and call time views.
 * Tapping delete builds encrypted request parameters and posts them with extra headers to the
 * stored SIP server address. The outcome goes to a Handler that shows a toast, deletes the local
 * row on success and closes the wait dialog, with the toast text passed through the shared
 * show_message field rather than inside the Message.
 */
package org.rennenix.priv.cloud.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.rennenix.priv.R;
import org.rennenix.priv.cloud.entity.SipPeople;
import org.rennenix.priv.cloud.loader.SipPeopleLoader;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.ui.dialog.WaitDialog;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.contacts.SwitchHeadPic;
import org.rennenix.priv.utils.crypt.CryptorException;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.priv.utils.web.Client;
import org.json.JSONObject;

/**
 * 好友详情 Fragment
 *
 */
public class PeopleDetailsFragment extends SherlockFragment implements android.view.View.OnClickListener {
    private String TAG = PeopleDetailsFragment.class.getSimpleName();

    /** Name of extra parameters for fragment initialization */
    public static final String EXTRA_MIXUN_NUMBER   = "EXTRA_MIXUN_NUMBER";
    public static final String EXTRA_ACCOUNT_ID     = "EXTRA_ACCOUNT_ID";
    /**
     * Bundle key under which sendMessagetoHandler stores the outcome flag that the handler
     * switches on.
     */
    private static final String FLAG                = "_flag";
    private static final String DELETE_PEOPLE_SUCCESS   = "delete_people_success";
    private static final String DELETE_PEOPLE_FAILED    = "delete_people_failed";

    /**
     * The column order here fixes the indexes 0 to 4 that getPeopleData reads, so reordering means
     * changing both.
     */
    public static final String[] PROJECTION = new String[]{
            SipPeople._ID,
            SipPeople.NUMBER,
            SipPeople.ONLINE,
            SipPeople.ONLINE_TIME,
            SipPeople.CALL_TIME
    };

    private Context mContext;

    /**
     * Cached row id; -1 means it has not yet been read from the arguments.
     */
    private int accountId                           = -1;

    private TextView callDetailPhoneNumber;
    private ImageView callDetailsPhoto;
    private TextView onlineTimeView;
    private TextView theMonthCallTimeView;
    private TextView deleteBtn;
    private TextView otherBtn;

    /** WaitDialog */
    WaitDialog _waitDialog;

    /** 显示信息*/
    private String      show_message            = "";


    private OnQuitListener quitListener;

    /**回调*/
    public interface OnQuitListener {
        public void onQuit();
    }

    SipPeopleLoader.Result result;
    @Override
    public void onClick(View v) {
        // Delete starts the server request; the other button only shows a short toast.
        switch(v.getId()){
            case R.id.people_detail_delete:deletePeoplesForServer();
                break;
            case R.id.people_detail_other:Toast.makeText(getActivity(), "其它", Toast.LENGTH_SHORT).show();
                break;
        }
    }
    /**
     * Default empty constructor
     */
    public PeopleDetailsFragment() {
        super();
    }

    public void setOnQuitListener(OnQuitListener l){
        quitListener = l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.people_detail, container, false);

        callDetailsPhoto            = (ImageView) v.findViewById(R.id.call_detail_contact_photo);
        callDetailPhoneNumber       = (TextView) v.findViewById(R.id.call_detail_phone_number);
        onlineTimeView              = (TextView) v.findViewById(R.id.today_online_time);
        theMonthCallTimeView        = (TextView) v.findViewById(R.id.the_month_call_time);
        deleteBtn                   = (TextView) v.findViewById(R.id.people_detail_delete);
        otherBtn                    = (TextView) v.findViewById(R.id.people_detail_other);

        deleteBtn.setOnClickListener(this);
        otherBtn.setOnClickListener(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            updateData();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext=activity;
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Reads EXTRA_ACCOUNT_ID and caches it once it is zero or more; Bundle.getInt gives 0 when the
     * key is absent. Fragment arguments must be set before the first call.
     */
    private int getAccountId(){
        if (accountId >= 0){
            return accountId;
        }
        Bundle args = getArguments();
        accountId   = args.getInt(EXTRA_ACCOUNT_ID);
        return accountId;
    }


    private void updateData() {

        // A null result means the cursor was null or the query threw; the views then stay
        // unchanged.
        result  = getPeopleData(getAccountId());
        if(result!=null){
            callDetailPhoneNumber.setText(result.number);
            onlineTimeView.setText(result.onlineTime+"");
            theMonthCallTimeView.setText(result.callTime+"");
            // Picks the placeholder head image from the hash code of the number, so the same
            // number always gets the same image.
            callDetailsPhoto.setImageResource(SwitchHeadPic.getHeadPic(result.number.hashCode()));
        }
    }

    /**
     * Queries the single row whose _id equals account by appending it to CONTENT_URI. If several
     * rows come back, the last one wins; if none do, a fresh Result is returned with its fields
     * untouched. Null is returned only when the cursor is null or reading throws, and the cursor
     * is closed on every path.
     */
    private SipPeopleLoader.Result getPeopleData(int account){
        ContentResolver cr=getActivity().getContentResolver();
        Cursor c=cr.query(ContentUris.withAppendedId(SipPeople.CONTENT_URI, account), PROJECTION, null,null, null);
        SipPeopleLoader.Result result=new SipPeopleLoader.Result();
        try {
            if (c != null) {
                // Rewinds before the loop so the first moveToNext lands on the first row.
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    result.id=c.getInt(0);
                    result.number=c.getString(1);
                    result.online=c.getInt(2);
                    result.onlineTime=c.getInt(3);
                    result.callTime=c.getInt(4);
                }
                return result;
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(c!=null){
                c.close();
            }
        }
        return null;
    }

    /**
     * Shows the placeholder head image that SwitchHeadPic chooses for code.
     */
    private void loadContactPhotos(Uri photoUri, Uri contactUri, int code) {
        int defaultLargePhoto = 0;

        defaultLargePhoto= SwitchHeadPic.getHeadPic(code);
        // Requests the image
        callDetailsPhoto.setImageResource(defaultLargePhoto);
    }

    /**
     * 发送消息
     * @param FLAG_STR
     */
    private void sendMessagetoHandler(String FLAG_STR,String msg){
        // msg is stored in the shared show_message field before posting, and the handler reads
        // that field when it runs rather than a value captured here.
        Message message=new Message();
        Bundle bundle=new Bundle();
        bundle.putString(FLAG,FLAG_STR);
        message.setData(bundle);
        show_message=msg;
        handler.sendMessage(message);
    }

    /**
     * Created with the default constructor, this Handler runs on the thread that built the
     * fragment, so results from the HTTP callbacks are handled there before the views and the
     * resolver are touched.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A message without a flag gets an empty string, which matches no case and only shows
            // the toast.
            String flag=msg.getData().getString(FLAG,"");
            Activity activity=getActivity();
            // An empty show_message, as on success, shows no toast; the activity check skips the
            // toast once the fragment is detached.
            if(activity!=null && !TextUtils.isEmpty(show_message)){
                Toast.makeText(activity,show_message,Toast.LENGTH_SHORT).show();
            }
            switch (flag){
                case DELETE_PEOPLE_SUCCESS://删除好友成功
                    // Removes the local copy of the deleted contact; with account id 7 the
                    // selection is _id in (7).
                    mContext.getContentResolver().delete(SipPeople.CONTENT_URI,SipPeople._ID+" in ("+getAccountId()+")",null);

                    hideWaitDialog();
                    break;
                case DELETE_PEOPLE_FAILED:

                    hideWaitDialog();
                    break;
            }
        }
    };

    /**
     * 删除好友
     */
    private void deletePeoplesForServer(){
        int id=getAccountId();
        // Fails early without showing the wait dialog; hideWaitDialog copes with a dialog that was
        // never created.
        if(id<0){
            sendMessagetoHandler(DELETE_PEOPLE_FAILED, "删除失败");
            Log.v(TAG, "ID<0");
            return;
        }

        showWaitDialog("处理中...");
        String url,param,ip,pubKey, nonce, serverKey;
        ContentValues httpParams=null;
        try {
            // Returns the encrypted request as values keyed boxPublic, nonce, serverKey and param;
            // the first three become headers and param becomes the POST body.
            httpParams = SecureWebService.getInstance().deletePeoplesForServer(String.valueOf(id));
        } catch (CryptorException e) {
            Log.v(TAG,"deletePeopleForServer获取httpParams失败");
            e.printStackTrace();
            sendMessagetoHandler(DELETE_PEOPLE_FAILED, "删除失败");
            return;
        }
        pubKey=(String)httpParams.get("boxPublic");
        nonce=(String)httpParams.get("nonce");
        serverKey=(String)httpParams.get("serverKey");
        param=(String)httpParams.get("param");
        // Headers are added to the shared client before the post so they are sent with this
        // request.
        Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
        Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
        Client.getInstance().addHeaderToASyncClient("server.key", serverKey);
        ip= PrivSPUtils.getInstance(getActivity()).getSipServerIp();
        // The host comes from the SIP server IP saved in preferences; the path is fixed.
        url=String.format("http://%1$s/delete/allusers", ip);
        Client.getInstance().postUrlASync(url, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject   json=new JSONObject(content);

                    String resultType;
                    boolean result;
                    if (json != null) {
                        resultType = (String) json.get("type");
                        result     = (Boolean) json.get("value");

                        // Success requires both type equal to Accept and value true; any other
                        // reply, or a missing key or wrong type that throws, ends as a failure.
                        if (resultType.equals("Accept") &&  result) {
                            sendMessagetoHandler(DELETE_PEOPLE_SUCCESS, "");
                        }else{
                            Log.v(TAG, "删除失败");
                            sendMessagetoHandler(DELETE_PEOPLE_FAILED, "删除失败");
                        }
                    }else{
                        sendMessagetoHandler(DELETE_PEOPLE_FAILED, "");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    sendMessagetoHandler(DELETE_PEOPLE_FAILED, "请求出错");
                }
                // Calls the base handler after the result message has been posted.
                super.onSuccess(content);
            }

            @Override
            @Deprecated
            public void onFailure(Throwable error) {
                super.onFailure(error);
                Log.v(TAG, "请求失败 " + error.getLocalizedMessage());
                // Network or HTTP errors end like a rejected reply: a toast, the dialog closed,
                // and the local row kept.
                sendMessagetoHandler(DELETE_PEOPLE_FAILED, "请求失败");
            }
        });
    }


    /**
     * Display a wait dialog
     *
     * @param message
     *            Message to display
     */
    private void showWaitDialog(String message) {
        // The dialog is built once and reused, and later calls only change its text. The user
        // cannot dismiss it, so only hideWaitDialog closes it.
        if (_waitDialog == null) {
            _waitDialog = DialogHelper.getWaitDialog(getActivity(), message);
            _waitDialog.setCancelable(false);
            _waitDialog.setMessage(message);
        } else {
            _waitDialog.setMessage(message);
        }
        _waitDialog.show();
    }

    /**
     * Hide wait dialog
     */
    private void hideWaitDialog() {
        // Does nothing when no dialog has been created yet.
        if (_waitDialog != null) {
            _waitDialog.cancel();
        }
    }

}
