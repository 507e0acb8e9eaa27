/*
 * Shows one SIP contact, chosen by an account id passed in the arguments, and lets the user call
 * it, edit or rename it, or delete it. updateData looks up the SipContacts row and any call log
 * rows whose number holds that contact's sip URI. It builds a PhoneCallDetails from the first
 * call, or from the account row alone when there are no calls, and fills the views from it. The
 * detail builders leave number and formattedNumber in fields, which the call buttons read when
 * clicked. updateData also stores finalPhoneNumber and sequence for the delete listener, so views
 * bound in onCreateView must exist before onResume runs it.
 */
package org.rennenix.priv.contacts;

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
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.rennenix.priv.R;
import org.rennenix.priv.api.SipManager;
import org.rennenix.priv.models.CallerInfo;
import org.rennenix.priv.ui.base.Base6SherlockFragment;
import org.rennenix.priv.ui.calllog.PhoneCallDetails;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.utils.OldPrivLog;
import org.rennenix.priv.utils.contacts.ContactsWrapper;
import org.rennenix.priv.utils.contacts.SwitchHeadPic;

public class ContactsDetailsFragment extends Base6SherlockFragment {
	private String TAG = "ContactsDetailsFragment";

	/**
	 * Argument keys read by getAccountId and getExtraMixunNumber.
	 */
	public static final String EXTRA_ACCOUNT_ID = "EXTRA_ACCOUNT_ID";
	public static final String EXTRA_MIXUN_NUMBER = "EXTRA_MIXUN_NUMBER";

	/**
	 * Empty means not yet read. When it is non-empty and no system contact matched, updateData
	 * sends the edit actions to ModifyMiXunNameActivity instead.
	 */
	private String mixunNumber = "";

	/**
	 * -1 marks "not read yet"; getAccountId caches the first value it reads from the arguments.
	 */
	private int accountId = -1;

	/**
	 * Columns are read by position elsewhere: 0 as the row id, 1 as the name, 3 as the mixun
	 * number and 4 as the dialable number, so reordering this array changes what those reads
	 * return.
	 */
	public static final String[] ACCOUNT_PROJECTION = new String[] {
			"_id", "name",
			"pinyin", "mixun_number",
			"number", "contact_id" };


	
	/**
	 * Bound in onCreateView and null before it runs.
	 */
	private ImageView callDetailsPhoto;
	private TextView callDetailName;
	private TextView callDetailPhoneNumber;
	private View callBtn;
	private View voiceCallBtn;
	private View editContactBtn;
	private View deleteContactBtn;
	private View controls;
	private OnQuitListener quitListener;
	private TextView tvEdit;
	private TextView tvDelete;
	private TextView showNotHaveName;

	/**
	 * Set by getSimplePhoneCallDetailsForAccountId or getPhoneCallDetailsForUri and read by the
	 * call buttons: formattedNumber holds the bare digits, number holds the full sip form.
	 */
	private String formattedNumber;
	private String number;

	/**
	 * The listener is called after a confirmed delete (success or failure), after editing an
	 * existing contact, and from the controls row when it opens the editor.
	 */
	public void setOnQuitListener(OnQuitListener listener) {
		this.quitListener = listener;
	}

	/** The projection to use when querying the call log table */
	private static final String[] CALL_LOG_PROJECTION = new String[] {
			Calls.DATE, Calls.DURATION, Calls.NUMBER, Calls.TYPE,
			"account_id", "status_code",
			"status_text", };
	/**
	 * Each index must match the position of its column in CALL_LOG_PROJECTION.
	 */
	private static final int DATE_COLUMN_INDEX = 0;
	private static final int DURATION_COLUMN_INDEX = 1;
	private static final int NUMBER_COLUMN_INDEX = 2;
	private static final int CALL_TYPE_COLUMN_INDEX = 3;
	private static final int PROFILE_ID_COLUMN_INDEX = 4;
	private static final int STATUS_CODE_COLUMN_INDEX = 5;
	private static final int STATUS_TEXT_COLUMN_INDEX = 6;

	Resources mResources;
	private LayoutInflater mInflater;
	private Context mContext;

	/**
	 * The edit and delete rows share the inner text view id, so each label is looked up inside its
	 * own row and its text is set here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.contacts_detail, container, false);
		mResources = getResources();
		mInflater = inflater;
		callDetailsPhoto = (ImageView) v
				.findViewById(R.id.call_detail_contact_photo);
		callDetailName = (TextView) v.findViewById(R.id.call_detail_name);
		callDetailPhoneNumber = (TextView) v
				.findViewById(R.id.call_detail_phone_number);
		callBtn = v.findViewById(R.id.call_detail_call_phone);
		voiceCallBtn = v.findViewById(R.id.call_detail_call_voice);
		editContactBtn = v.findViewById(R.id.edit_contact_detail);
		showNotHaveName = (TextView) v.findViewById(R.id.show_not_haveName);
		tvEdit = (TextView) editContactBtn
				.findViewById(R.id.tv_contact_detail_content);
		tvEdit.setText("编辑联系人");
		deleteContactBtn = v.findViewById(R.id.delete_contact_detail);
		tvDelete = (TextView) deleteContactBtn
				.findViewById(R.id.tv_contact_detail_content);
		tvDelete.setText("删除联系人");
		controls = v.findViewById(R.id.controls);
		return v;
	}

	/**
	 * Deletes in this order: call log rows whose number matches finalPhoneNumber, then raw
	 * contacts named sequence, then the data rows of the first matching raw contact, then the
	 * SipContacts row of this contact. finalPhoneNumber and sequence are only set by updateData,
	 * so this listener is attached there.
	 */
	private View.OnClickListener deleteContactListener = new View.OnClickListener() {

		// Shows a confirmation dialog; the deletes run only on the positive button.
		@Override
		public void onClick(View v) {
			DialogHelper.getAlertCustomDialog(getActivity(), "确定要删除此联系人吗？",
					"确定", "取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Any failure below logs and skips the success toast; the dialog is
							// still dismissed and the quit listener still runs.
							try {

									// Kept in its own try so that a failed call log delete does
									// not stop the contact delete.
									try {
										getActivity()
												.getContentResolver()
												.delete(SipManager.CALLLOG_URI,
														"number like ?",
														new String[] {
																finalPhoneNumber});
									} catch (Exception e) {
										OldPrivLog.e(TAG, "删除联系人通话记录失败");
										e.printStackTrace();
									}
								

								int contactId;
								Uri rawContactUri = Uri
										.parse("content://com.android.contacts/raw_contacts");
								// Looks up raw contacts whose display name equals the name or
								// number shown. With no match nothing else is deleted, but the
								// success toast still shows.
								Cursor cursor = getActivity()
										.getContentResolver()
										.query(rawContactUri,
												new String[] { ContactsContract.PhoneLookup._ID },
												ContactsContract.PhoneLookup.DISPLAY_NAME
														+ "=?",
												new String[] { sequence.toString() },
												null);

								try {
								if (cursor.moveToFirst()) {
									// The first match's id, used below as the RAW_CONTACT_ID when
									// deleting its data rows.
									contactId = cursor.getInt(0);

									// Removes every raw contact with this display name, not only
									// the first one.
									getActivity()
											.getContentResolver()
											.delete(rawContactUri,
													ContactsContract.PhoneLookup.DISPLAY_NAME
															+ "=?",
													new String[] { sequence
															.toString() });

									Uri dataUri = Uri
											.parse("content://com.android.contacts/data");
									getActivity()
											.getContentResolver()
											.delete(dataUri,
													ContactsContract.Data.RAW_CONTACT_ID
															+ "=?",
													new String[] { contactId
															+ "" });

									// Removes this account's SipContacts row; this happens only
									// when a raw contact matched.
									getActivity().getContentResolver().delete(
											SipContacts.CONTENT_URI,
											"_id= ?",
											new String[] { String.valueOf(getAccountId())
																});

								}
								} finally {
									if (cursor != null) {
										cursor.close();
									}
								}

								Toast.makeText(getActivity(),
										"删除联系人成功", Toast.LENGTH_LONG).show();
							} catch (Exception e) {
								OldPrivLog.e(TAG, "删除联系人失败");
								e.printStackTrace();
							} finally {
								dialog.dismiss();
							}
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
	};
	private String finalPhoneNumber;
	private CharSequence sequence;

	/**
	 * Reloads on every resume, so changes made in the edit or rename activities show up when the
	 * user returns. A failure is swallowed, so the call buttons are still wired.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			updateData();

		} catch (Exception e) {
			e.printStackTrace();
		}

		callBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Reads formattedNumber at click time, so it uses whatever the last updateData
				// left there.
				baseMakePlaceCall(formattedNumber);

			}
		});

		voiceCallBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				baseMakeVoiceMsgCall(formattedNumber, number);

			}
		});

	}
	
	/**
	 * Kept as a field because the rename listener reads its name when clicked.
	 */
	PhoneCallDetails firstDetails = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	/**
	 * Extract extras for account id.
	 * 
	 * @return Account id.
	 */
	private int getAccountId() {
		// Bundle.getInt returns 0 for a missing key, so without the extra the id becomes 0 and is
		// cached.
		if (accountId >= 0) {
			return accountId;
		} else {
			accountId = getArguments().getInt(EXTRA_ACCOUNT_ID);
			return accountId;
		}
		
	}

	/**
	 * Only fills an empty value; getSimplePhoneCallDetailsForAccountId may overwrite it later from
	 * the account row.
	 */
	private void getExtraMixunNumber() {
		if (TextUtils.isEmpty(mixunNumber)) {
			mixunNumber = getArguments().getString(EXTRA_MIXUN_NUMBER);
		}
	}

	/**
	 * Matches call numbers with a LIKE pattern built from the account's mixun number. For example,
	 * 1001 gives "%<sip:1001@" + VPN_IP + ">%". Returns null when no call matches and throws when
	 * the account row is missing, which onResume catches.
	 */
	private Uri[] getCallLogEntryUris() {

		int accountId = getAccountId();
		final ContentResolver resolver = getActivity().getContentResolver();
		final Uri uri = ContentUris.withAppendedId(
				SipContacts.CONTENT_URI, accountId);
		Cursor accountCursor = resolver.query(uri, ACCOUNT_PROJECTION,
				null, null, null);
		try {
			if (accountCursor == null || !accountCursor.moveToFirst()) {
				throw new IllegalArgumentException(
						"Cannot find content: " + SipContacts.CONTENT_URI);
			}

			final String rawNumber = accountCursor.getString(3);
			String number = "%<sip:" + rawNumber + "@" + SipManager.VPN_IP + ">%";

			Cursor c_callLog = resolver.query(SipManager.CALLLOG_URI,
					new String[] { CallLog.Calls._ID },
					CallLog.Calls.NUMBER + " like ?",
					new String[] { number }, null);
			try {
				if (c_callLog == null || !c_callLog.moveToFirst()) {
					return null;
				}
				Uri[] result = new Uri[c_callLog.getCount()];
				int index = 0;
				// moveToFirst was only used to check for emptiness, so the cursor is moved back
				// before the first row so the loop reads row 0 too.
				c_callLog.moveToPosition(-1);
				while (c_callLog.moveToNext()) {
					result[index] = ContentUris.withAppendedId(
							SipManager.CALLLOG_ID_URI_BASE,
							c_callLog.getInt(0));
					index++;
				}
				return result;
			} finally {
				if (c_callLog != null) {
					c_callLog.close();
				}
			}
		} finally {
			if (accountCursor != null) {
				accountCursor.close();
			}
		}

	}

	/**
	 * Update user interface with details of the calls of the current account,
	 * or of the account itself when it has no calls.
	 */
	private void updateData() {
		getExtraMixunNumber();
		final Uri[] callUris = getCallLogEntryUris();
		if (callUris == null || callUris.length == 0) {
			int accountId = getAccountId();
			// With no calls, the details come from the account row alone.
			firstDetails = getSimplePhoneCallDetailsForAccountId(accountId);
		} else {
			final int numCalls = callUris.length;
			if (numCalls == 0) {
				OldPrivLog.w(TAG, "No calls logs as parameters");
				return;
			}

			final PhoneCallDetails[] details = new PhoneCallDetails[numCalls];
			for (int index = 0; index < numCalls; ++index) {
				// Only details[0] is displayed, but each call overwrites number and
				// formattedNumber, so after the loop they hold the values from the last row.
				details[index] = getPhoneCallDetailsForUri(callUris[index]);
			}
			firstDetails = details[0];
		}
		
		Uri photoUri = firstDetails.photoUri;
		final Uri contactUri = firstDetails.contactUri;
		OldPrivLog.v(TAG, "contactUri==" + contactUri);
		final String mixunPhoneNumber = firstDetails.number.toString();
		String phoneNumber = mixunPhoneNumber;
		try {
			// Takes the text between "<sip:" and "@". For example, "<sip:1001@host>" gives start 5
			// and end 9, which yields "1001". If it has no "@", the end is -1 and subSequence
			// throws, so phoneNumber keeps the whole string.
			phoneNumber = mixunPhoneNumber.subSequence(
					mixunPhoneNumber.indexOf("<sip:") + 5,
					mixunPhoneNumber.indexOf("@")).toString();
		} catch (Exception e) {
			OldPrivLog.e(TAG, "加载号码出错");
			e.printStackTrace();
		}
		// With no name, the number goes into the separate no-name view and the name and number
		// views are cleared.
		if (TextUtils.isEmpty(firstDetails.name)) {
			callDetailName.setText("");
			callDetailPhoneNumber.setText("");
			showNotHaveName.setVisibility(View.VISIBLE);
			showNotHaveName.setText(phoneNumber);

		} else {
			showNotHaveName.setVisibility(View.GONE);
			callDetailName.setText(firstDetails.name);
			callDetailPhoneNumber.setText(phoneNumber);
		}

		// Also used as the display name that the delete listener searches raw contacts for.
		CharSequence nameOrNumber;

		if (!TextUtils.isEmpty(firstDetails.name)) {
			nameOrNumber = firstDetails.name;
		} else {
			nameOrNumber = firstDetails.number;
		}

		final Intent intent;
		final boolean isEdit;
		// An existing contact is edited; otherwise a number leads to an add-contact intent; with
		// neither, there is no intent.
		if (contactUri != null) {
			intent = new Intent(Intent.ACTION_EDIT, contactUri);
			isEdit = true;
		} else if (!TextUtils.isEmpty(firstDetails.number)) {
			intent = ContactsWrapper.getInstance().getAddContactIntent(
					(String) firstDetails.name,
					(String) firstDetails.number);
			isEdit = false;
		} else {
			intent = null;
			isEdit = false;
		}

		// The contact is known only to SIP and has no system contact, so delete is disabled and
		// greyed (alpha 100 of 255). Edit and the controls row open the rename activity instead.
		if (!TextUtils.isEmpty(mixunNumber) && contactUri == null) {
			deleteContactBtn.setEnabled(false);
			deleteContactBtn.getBackground().setAlpha(100);
			tvDelete.setTextColor(getResources().getColor(
					R.color.call_page_gray_color));
			final String finalPhoneNumber1 = phoneNumber;
			View.OnClickListener modifyMixunName = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent modifyIntent = new Intent(
							getActivity(),
							ModifyMiXunNameActivity.class);
					modifyIntent.putExtra(
							"contact_id",
							accountId);
					modifyIntent.putExtra(
							"phone_number",
							finalPhoneNumber1);
					modifyIntent.putExtra(
							"contact_name",
							firstDetails.name);

					startActivity(modifyIntent);

				}
			};
			editContactBtn.setOnClickListener(modifyMixunName);
			controls.setOnClickListener(modifyMixunName);
		} else {
			// Restores full alpha and enables both rows, since an earlier resume may have greyed
			// them.
			editContactBtn.getBackground().setAlpha(255);
			deleteContactBtn.getBackground().setAlpha(255);
			editContactBtn.setEnabled(true);
			deleteContactBtn.setEnabled(true);
			tvEdit.setTextColor(getResources().getColor(
					R.color.main_text_black));
			tvDelete.setTextColor(getResources().getColor(
					R.color.main_text_black));
			editContactBtn.setOnClickListener(new View.OnClickListener() {

				// 编辑联系人
				@Override
				public void onClick(View v) {

					// With no existing contact, this only starts the add intent, if there is one,
					// and does not quit.
					if (contactUri == null) {
						if (intent != null) {
							startActivity(intent);
						}
						return;
					}
					startActivity(new Intent(Intent.ACTION_EDIT,
							contactUri));
					if (quitListener != null) {
						quitListener.onQuit();
					}
				}
			});

			final boolean finalIsEdit = isEdit;
			final Intent finalIntent = intent;
			controls.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(finalIntent);
					// Quits only when the intent edits an existing contact.
					if (finalIsEdit && quitListener != null) {
						quitListener.onQuit();
					}
				}
			});
		}
		// Wrapped in the sip uri prefix and host separator for the "number like ?" delete, so only
		// stored numbers with exactly these digits match.
		finalPhoneNumber = "%<sip:" + phoneNumber + "@%";
		sequence = nameOrNumber;
		// Attached here, after finalPhoneNumber and sequence are set, which the delete listener
		// relies on.
		deleteContactBtn.setOnClickListener(deleteContactListener);
		// The hash of the name, or of the number when there is no name, picks the default head
		// picture, so the same name always gets the same picture.
		int code = 0;
		if(!TextUtils.isEmpty(firstDetails.name)){
			code = firstDetails.name.hashCode();
		}else{
		    code = firstDetails.number
				.hashCode();
		}
		
		loadContactPhotos(photoUri, contactUri,
				code);
	}

	private PhoneCallDetails getSimplePhoneCallDetailsForAccountId(
			int id) {
		// Returns null if any step throws, because the exception is caught below.
		final ContentResolver resolver = getActivity().getContentResolver();
		final Uri uri = ContentUris.withAppendedId(
				SipContacts.CONTENT_URI, id);
		Cursor accountCursor = resolver.query(uri, ACCOUNT_PROJECTION,
				null, null, null);
		try {
			if (accountCursor == null || !accountCursor.moveToFirst()) {
				throw new IllegalArgumentException(
						"Cannot find content: " + SipContacts.CONTENT_URI);
			}
			// 得到账号
			formattedNumber = accountCursor.getString(4);
			// Wraps the dialable number (column 4) in the sip form, e.g. "1001" becomes
			// "<sip:1001@" + VPN_IP + ">".
			number= "<sip:" + formattedNumber
					+ "@" + SipManager.VPN_IP + ">";

			final long accountId = accountCursor.getInt(0);

			final CallerInfo info = CallerInfo.getCallerInfoFromSipUri(
					getActivity(), number);

			final CharSequence phoneNumber;
			final CharSequence name;
			final int numberType;
			final CharSequence numberLabel;
			final Uri photoUri;
			final Uri lookupUri;
			if (info == null) {
				phoneNumber = number;
				name = "";
				numberType = 0;
				numberLabel = "";
				photoUri = null;
				lookupUri = null;
			} else {
				// Overwrites the field with column 3. A non-empty value makes the name come from
				// the account row; otherwise the caller info name and phoneLabel are used.
				mixunNumber = accountCursor.getString(3);
				if (!TextUtils.isEmpty(mixunNumber)) {
					phoneNumber = info.phoneNumber;
					name = accountCursor.getString(1);
					numberType = info.numberType;
					numberLabel = info.numberLabel;
					photoUri = info.photoUri;
					lookupUri = info.contactContentUri;
				} else {
					phoneNumber = info.phoneNumber;
					name = info.name;
					numberType = info.numberType;
					numberLabel = info.phoneLabel;
					photoUri = info.photoUri;
					lookupUri = info.contactContentUri;
				}

			}
			// No call is behind these details, so the call types are empty and date, duration and
			// status are zero or empty.
			return new PhoneCallDetails(number, phoneNumber,
					new int[] {}, 0L, 0L, accountId, 0, "", name,
					numberType, numberLabel, lookupUri, photoUri);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (accountCursor != null) {
				accountCursor.close();
			}
		}

		return null;
	}

	/**
	 * Get the call details for a call log entry.
	 * 
	 * @param callUris
	 *            URI into {@link CallLog.Calls} of the call to be
	 *            displayed
	 * @return The call details.
	 */
	private PhoneCallDetails getPhoneCallDetailsForUri(Uri callUris) {
		ContentResolver resolver = getActivity().getContentResolver();
		// Throws if the row is missing, and that exception is not caught here.
		Cursor callCursor = resolver.query(callUris, CALL_LOG_PROJECTION,
				null, null, null);
		try {
			if (callCursor == null || !callCursor.moveToFirst()) {
				throw new IllegalArgumentException(
						"Cannot find content: " + callUris);
			}

			// Read call log specifics.
			number = callCursor.getString(NUMBER_COLUMN_INDEX);
			// Takes the digits between the first ':' and '@', e.g. "<sip:1001@host>" gives "1001".
			formattedNumber = number.substring(number.indexOf(":") + 1,
					number.indexOf("@"));
			final long date = callCursor.getLong(DATE_COLUMN_INDEX);
			final long duration = callCursor.getLong(DURATION_COLUMN_INDEX);
			final int callType = callCursor.getInt(CALL_TYPE_COLUMN_INDEX);
			final Long accountId = callCursor
					.getLong(PROFILE_ID_COLUMN_INDEX);

			final int statusCode = callCursor
					.getInt(STATUS_CODE_COLUMN_INDEX);
			final String statusText = callCursor
					.getString(STATUS_TEXT_COLUMN_INDEX);

			final CallerInfo info = CallerInfo.getCallerInfoFromSipUri(
					getActivity(), number);
			final CharSequence phoneNumber;
			final CharSequence name;
			final int numberType;
			final CharSequence numberLabel;
			final Uri photoUri;
			final Uri lookupUri;
			if (info == null) {
				phoneNumber = number;
				name = "";
				numberType = 0;
				numberLabel = "";
				photoUri = null;
				lookupUri = null;
			} else {
				phoneNumber = info.phoneNumber;
				name = info.name;
				numberType = info.numberType;
				numberLabel = info.phoneLabel;
				photoUri = info.photoUri;
				lookupUri = info.contactContentUri;
			}
			// 此处为页面主体各显示内容
			return new PhoneCallDetails(number, phoneNumber, new int[] {
					callType },
					date, duration, accountId, statusCode, statusText, name,
					numberType, numberLabel, lookupUri, photoUri);
		} finally {
			if (callCursor != null) {
				callCursor.close();
			}
		}
	}

	/**
	 * Load the contact photo and place it in the corresponding view.
	 * 
	 * @param photoUri
	 *            URI for picture of contact
	 * @param contactUri
	 *            URI of the contact
	 * @param code
	 *            Hash code used to pick the default head picture
	 */
	private void loadContactPhotos(Uri photoUri, Uri contactUri, int code) {
		// Load the photo.
		int defaultLargePhoto = SwitchHeadPic.getHeadPic(code);
		// Set the photo.
		callDetailsPhoto.setImageResource(defaultLargePhoto);
	}

	/**
	 * Implemented by the host to close this detail view.
	 */
	public interface OnQuitListener {
		public void onQuit();

		public void onShowCallLog(long[] ids);
	}

}
