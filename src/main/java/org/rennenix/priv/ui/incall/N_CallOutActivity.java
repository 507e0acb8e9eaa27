/*
 * Shows an outgoing-call screen for the number carried by the launching intent, and closes at once
 * if no number can be found. When a number is found, onCreate inflates the layout, routes all
 * three buttons to this activity's onClick, and passes the number to getAndSetCallerInfo. That
 * method fills the name view and picks a default head picture. getPhoneNumber caches its result in
 * phoneNumber, so every later call reuses the first lookup. The hands-free and mute buttons only
 * flip local flags and swap their icons, and hang-up only logs.
 */
package org.rennenix.priv.ui.incall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.rennenix.priv.R;
import org.rennenix.priv.models.CallerInfo;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.UriUtils;
import org.rennenix.priv.utils.contacts.SwitchHeadPic;

public class N_CallOutActivity extends Activity implements View.OnClickListener {
	public static final String TAG=N_CallOutActivity.class.getName();
	public static final String CONTACT_NUM="CONTACT_NUM";
	private static final String SCHEME_CSIP="csip";
	public int contact_id;//联系人ID
	private ImageView contactHeadView;//联系人头像
	private TextView contactNameView;//联系人名称
	private TextView callState;//通信状态
	private View hangUpBt;//挂断按钮
	private View handsFreeBt;//免提按钮
	private View muteBt;//静音按钮
	private ImageView handsFreeImage;//免提按钮图标
	private ImageView muteImage;//静音按钮图标
	private boolean is_number=false;
	private CallerInfo info=null;
	private CharSequence formattedNumber="";
	private CharSequence nameText="";
	private int numberType=0;
	private CharSequence numberLabel="";
	private Uri photoUri=null;
	private Uri contactUri=null;
	private int code=0;//该呼叫联系人的hash码，用于选择默认头像
	private String phoneNumber=null;//该通信的呼叫号码
	private Context mContext;
	private boolean ignoreRewritingRules = false;
    private Long accountToCallTo = null;
    private Boolean callAutomatically = null;
    private boolean isHandFree=false;
    private boolean isMute=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The number is resolved before setContentView, so an intent without a number finishes the
		// activity without inflating any views or touching the null view fields.
		if(TextUtils.isEmpty(getPhoneNumber())){
			Log.e(TAG, "No number detected for : " + getIntent().getAction());
            finish();
            return;
		}else{
			setContentView(R.layout.n_call_out_activity);
			mContext=this;
			contactHeadView=(ImageView)this.findViewById(R.id.contact_head);
			contactNameView=(TextView)this.findViewById(R.id.contact_name);
			hangUpBt=this.findViewById(R.id.endButton);
			handsFreeBt=this.findViewById(R.id.hands_free_bt);
			muteBt=this.findViewById(R.id.mute_bt);
			handsFreeImage=(ImageView)this.findViewById(R.id.hands_free_image);
			muteImage=(ImageView)this.findViewById(R.id.mute_image);
			handsFreeBt.setOnClickListener(this);
			muteBt.setOnClickListener(this);
			hangUpBt.setOnClickListener(this);
			// This runs after mContext and contactNameView are assigned, which getAndSetCallerInfo
			// needs; getPhoneNumber returns the cached value here.
			getAndSetCallerInfo(getPhoneNumber());
		}
	}
	/**
	 * A null phoneNumber means not yet resolved, and an empty string means resolved but absent.
	 * Because of this, extraction from the intent runs at most once per instance.
	 */
	public String getPhoneNumber(){
		if (phoneNumber==null) {
			final Intent it = getIntent();
			phoneNumber = UriUtils.extractNumberFromIntent(it, this);
			if(phoneNumber!=null){
				final String action = it.getAction();
				final Uri data = it.getData();
				// SENDTO intents never set ignoreRewritingRules, even with a csip scheme. For
				// other actions the scheme is compared after lowercasing, so "CSIP:123" counts as
				// well.
				if (!Intent.ACTION_SENDTO.equalsIgnoreCase(action)) {
					if (data != null) {
						String scheme = data.getScheme();
						if (scheme != null)
							scheme = scheme.toLowerCase();
						if (SCHEME_CSIP.equals(scheme)) {
							ignoreRewritingRules = true;
						}
					}
				}
			}
			// This keeps the return value non-null, so callers only need an isEmpty check.
			if(phoneNumber==null) phoneNumber="";
		}
		return phoneNumber;
	}
	/**
	 * When the SIP lookup returns null, the raw number stands in for both the displayed name and
	 * the formatted number, and the photo and contact URIs are cleared.
	 */
	private void getAndSetCallerInfo(String contactNum) {
		info = CallerInfo.getCallerInfoFromSipUri(mContext, contactNum);
		if (info==null) {
			formattedNumber = contactNum;
	        nameText = contactNum;
	        numberType = 0;
	        numberLabel = "";
	        photoUri=null;
	        contactUri=null;
		}else{
			formattedNumber = info.phoneNumber;
	        nameText = info.name;
	        numberType = info.numberType;
	        numberLabel = info.phoneLabel;
	        photoUri=info.photoUri;
	        contactUri=info.contactContentUri;
		}
		// The avatar seed prefers the name's hash and falls back to the number's hash. For
		// example, "Bob" gives 66965. If both are empty, code keeps its previous value, which
		// starts at 0.
		if(!TextUtils.isEmpty(nameText)){
			code=nameText.toString().hashCode();
		}else if (!TextUtils.isEmpty(formattedNumber)){
			code=formattedNumber.toString().hashCode();
		}
		contactNameView.setText(nameText);
		loadContactPhotos(photoUri, contactUri, code);
	}
	/**
	 * The picture set here is the resource that SwitchHeadPic returns for code; the two Uri
	 * arguments do not affect it.
	 */
	private void loadContactPhotos(Uri photoUri, Uri contactUri, int code ){
		int defaultLargePhoto=SwitchHeadPic.getHeadPic(code);
		contactHeadView.setImageResource(defaultLargePhoto);
	}
	@Override
	protected void onResume(){
		super.onResume();
	}
	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(id==R.id.endButton){
			Log.d(TAG, "hang_up!");
		}else if (id==R.id.hands_free_bt){
			// These toggle states live only in this instance's fields and are not saved across
			// recreation.
			if(isHandFree){
				isHandFree=false;
				handsFreeImage.setImageDrawable(getResources().getDrawable(R.drawable.hands_free_normal));
			}else{
				isHandFree=true;
				handsFreeImage.setImageDrawable(getResources().getDrawable(R.drawable.hands_free_pressed));
			}
		}else if (id==R.id.mute_bt){
			if(isMute){
				isMute=false;
				muteImage.setImageDrawable(getResources().getDrawable(R.drawable.mute_bt));
			}else{
				isMute=true;
				muteImage.setImageDrawable(getResources().getDrawable(R.drawable.mute_bt_sel));
			}
		}
	}
}
