/*
 * Edits the remark name of one contact, starting from the contact's id, name and phone number in
 * the launching intent, which it shows in an edit box. On the finish button, insertOrUpdateRemark
 * writes the remark table and renames the contact row. Success shows a toast, hides the keyboard
 * and closes the screen; failure only shows a toast.
 */
package org.rennenix.priv.contacts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

import org.rennenix.priv.R;
import org.rennenix.priv.ui.base.BaseCustomBarActivity;
import org.rennenix.priv.utils.Compatibility;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.T9Utils;

/**
 * @ClassName: ModifyMiXunNameActivity
 * @Descrption: 修改接听人备注名页面
 */
public class ModifyMiXunNameActivity extends BaseCustomBarActivity {
	/**
	 * Static handle to the live instance. onDestroy clears it only if it still points at this
	 * instance.
	 */
	private static Context mContext;
	private static String THIS_FILE = "ModifyMiXunNameActivity";
	
	public static final String CONTACT_ID = "contact_id";
	public static final String CONTACT_NAME = "contact_name";
	public static final String PHONE_NUMBER = "phone_number";
	
	private int accountId;
	private String contactName;
	private String phoneNumber;
	
	EditText etRemarkName;
	TextView tvFinishedBtn;
	TextView tvPhoneNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_mixun_name_page);
		mContext = this;
		setBackEnabled(true);
		setTitle("编辑联系人");
		initData();
		initView();
	}
	
	private void initData() {
		// All three extras are read from getExtras(), so the intent must carry a bundle.
		// CONTACT_ID is later used as the contacts row _id.
		accountId = this.getIntent().getExtras().getInt(CONTACT_ID);
		contactName = this.getIntent().getExtras().getString(CONTACT_NAME);
		phoneNumber = this.getIntent().getExtras().getString(PHONE_NUMBER);
	}
	
	/**
	 * 初始化界面
	 */
	private void initView() {
		etRemarkName = (EditText)findViewById(R.id.et_remark_name);
		etRemarkName.setText(contactName);
		etRemarkName.setFocusable(true);
		// Puts the text cursor after the existing name. A null name extra would throw here.
		etRemarkName.setSelection(contactName.length());
		
		tvPhoneNumber = (TextView)findViewById(R.id.tv_phone_number);
		tvPhoneNumber.setText(phoneNumber);
		
		tvFinishedBtn= (TextView)findViewById(R.id.finished);
		tvFinishedBtn.setVisibility(View.VISIBLE);
		tvFinishedBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (insertOrUpdateRemark()) {
					Toast.makeText(ModifyMiXunNameActivity.this, "编辑成功", Toast.LENGTH_SHORT)
						.show();
					HideKeyboard();
					ModifyMiXunNameActivity.this.finish();
				} else {
					Toast.makeText(ModifyMiXunNameActivity.this, "编辑失败", Toast.LENGTH_SHORT)
						.show();
				}
			}
		});
	}
	
	/**
	 * 插入或更新数据库
	 */
	public boolean insertOrUpdateRemark() {
		
		boolean success = false;
		Cursor mixunC = null;
		
		try {
			String newRemark = etRemarkName.getText().toString();
			ContentResolver cr = getContentResolver();
			/* 先查询接听人选词中是否有记录 */
			mixunC = cr.query(MiXunName.MIXUN_CONTACTS_REMARK_NAME_URI,
					MiXunName.MIXUN_PROJECTION,
					MiXunName.PHONE_NUMBER + " =?",
					new String[] { phoneNumber }, null);
			
			ContentValues cv = new ContentValues();
			// A remark row already exists for this number, so it is updated first. The contact's
			// name and pinyin are then set from the new remark, or, when the remark was cleared,
			// from the stored original name in column 1 of the projection.
			if (mixunC.moveToFirst()) {
				/* 首先更新remark表中的记录 */
				cv.put(MiXunName.REMARK_NAME, newRemark);
				cr.update(MiXunName.MIXUN_CONTACTS_REMARK_NAME_URI,
						cv,
						MiXunName.PHONE_NUMBER + " =?",
						new String[] { phoneNumber });

				if (TextUtils.isEmpty(newRemark)) {
					/* 如果修改的备注名信息为空 */
					String mixunName = mixunC.getString(1);
					cv.clear();
					cv.put(SipContacts.NAME, mixunName);
					cv.put(SipContacts.NAME_PINYIN, T9Utils.getPinYin(mixunName));
					cr.update(SipContacts.CONTENT_URI,
							cv,
							SipContacts._ID + " =?",
							new String[] { String.valueOf(accountId) });
				} else {
					/* 新修改的备注名不为空，更新数据库中的信息 */
					cv.clear();
					cv.put(SipContacts.NAME, newRemark);
					cv.put(SipContacts.NAME_PINYIN, T9Utils.getPinYin(newRemark));
					cr.update(SipContacts.CONTENT_URI,
							cv,
							SipContacts._ID + " =?",
							new String[] { String.valueOf(accountId) });
				}

			} else {
				/* remark表中没有记录，进行插入 */
				MiXunName miXunName = new MiXunName(phoneNumber, contactName, newRemark);
				// First edit for this number. The original name is stored with the remark so that
				// a later empty remark can restore it. The contact is renamed only when the remark
				// is non-empty.
				cr.insert(MiXunName.MIXUN_CONTACTS_REMARK_NAME_URI, miXunName.getContentValues());

				if (!TextUtils.isEmpty(newRemark)) {
					/* 新修改的备注名不为空，更新数据库中的信息 */
					cv.clear();
					cv.put(SipContacts.NAME, newRemark);
					cv.put(SipContacts.NAME_PINYIN, T9Utils.getPinYin(newRemark));
					cr.update(SipContacts.CONTENT_URI,
							cv,
							SipContacts._ID + " =?",
							new String[] { String.valueOf(accountId) });
				}
			}
			// Reached only when no call threw. Row counts from update are not checked, so zero
			// matched rows still count as success.
			success = true;
		} catch (Exception e) {
		} finally {
			// Any exception, including a null cursor from query, leaves success false. The cursor
			// is closed either way.
			if (mixunC != null) {
				mixunC.close();
			}
		}
		
		return success;
	}
	
	protected void HideKeyboard() {
		InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
		// Hides the soft keyboard only when the input method reports itself active.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(etRemarkName.getApplicationWindowToken() , 0); 
		}
	}
	
	protected void showKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(etRemarkName,0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mContext == this) {
			mContext = null;
		}
		Log.v(THIS_FILE,"ModifyMiXunNameDestroy destroy");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		// The home/up item closes the screen; other items go to the base class.
		if (item.getItemId() == Compatibility.getHomeMenuId()) {
			finish();
			ret = true;
		}
		return ret || super.onOptionsItemSelected(item);
	}
}
