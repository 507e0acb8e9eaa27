/*
 * Provides static factories that build the app's dialogs from their builders, each taking a
 * Context and the listeners to wire. Wait dialogs use the dialog_waiting style. They are built
 * inside try blocks that print any exception and return null, so callers must handle a null
 * result. The prompt, alert, contacts-list, server-list and share-grid dialogs are made cancelable
 * before they are returned; the titled and update dialogs are returned as their builders create
 * them.
 */
package org.rennenix.priv.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

import org.rennenix.priv.R;
import org.rennenix.priv.bean.Contacts;
import org.rennenix.priv.cloud.entity.Server;

/**
 * 弹出层工具类
 *
 */
public class DialogHelper {

	/**
	 * 自定义Dialog提示框
	 * @param activity
	 * @param message
	 * @return
	 */
	public static WaitDialog getWaitDialog(Context activity, int message) {
		// Stays null if construction or setMessage throws; message is a string resource id.
		WaitDialog waitDialog = null;
		try {
			waitDialog = new WaitDialog(activity, R.style.dialog_waiting);
			waitDialog.setMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return waitDialog;
	}

	/**自定义Dialog提示框
	 * @param activity
	 * @param message
	 * @return
	 */
	public static WaitDialog getWaitDialog(Context activity, String message) {
		// Works like the resource-id version, taking the message text directly and also returning
		// null on failure.
		WaitDialog waitDialog = null;
		try {
			waitDialog = new WaitDialog(activity, R.style.dialog_waiting);
			waitDialog.setMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return waitDialog;
	}
	/**不可取消
	 * @param activity
	 * @param message
	 * @return
	 */
	public static WaitDialog getCancelableWaitDialog(Context activity, String message) {
		// Calling setCancelable(false) stops the back key and outside touches from dismissing the
		// dialog, so the caller must dismiss it itself.
		WaitDialog waitDialog = null;
		try {
			waitDialog = new WaitDialog(activity, R.style.dialog_waiting);
			waitDialog.setMessage(message);
			waitDialog.setCancelable(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return waitDialog;
	}

	public static Dialog getPromptCustomDialog(Context mContext, String message, final String btnString,
                                               DialogInterface.OnClickListener listener) {
		// Only a positive listener and one button label are set on this builder.
		PromptDialog.Builder customerBuilder = new PromptDialog.Builder(mContext);
		customerBuilder.setMessage(message);
		customerBuilder.setPositiveButton(listener);
		customerBuilder.setBtnString(btnString);
		Dialog dialog = customerBuilder.create();
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * Takes message and btnString as resource ids and hands them to the builder's int setters.
	 */
	public static Dialog getPromptCustomDialog(Context mContext, int message, final int btnString,
			DialogInterface.OnClickListener listener){
		PromptDialog.Builder customerBuilder = new PromptDialog.Builder(mContext);
		customerBuilder.setMessage(message);
		customerBuilder.setPositiveButton(listener);
		customerBuilder.setBtnString(btnString);
		Dialog dialog = customerBuilder.create();
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * 提示框
	 * @param mContext
	 * @param message
	 * @param positiveTxt
	 * @param negativeTxt
	 * @param okListener
	 * @param cancelListener
     * @return
     */
	public static Dialog getAlertCustomDialog(Context mContext, String message, String positiveTxt,String negativeTxt,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		// Either listener may be null, and AlertDialog then leaves that button without a click
		// handler; a null or empty label keeps the layout's default.
		AlertDialog.Builder customerBuilder = new AlertDialog.Builder(mContext);
		customerBuilder.setMessage(message);
		customerBuilder.setPositiveButton(okListener);
		customerBuilder.setNegativeButton(cancelListener);
		customerBuilder.setNegativeTxt(negativeTxt);
		customerBuilder.setPositiveTxt(positiveTxt);
		Dialog dialog = customerBuilder.create();
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * 提示框
	 * @param mContext
	 * @param message
	 * @param positiveTxt
	 * @param negativeTxt
	 * @param okListener
	 * @param cancelListener
	 * @return
     */
	public static  Dialog getAlertCustomDialog(Context mContext, String message, int positiveTxt,int negativeTxt,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		// Passes the labels as resource ids, which AlertDialog.Builder resolves with
		// context.getText; the message stays a String.
		AlertDialog.Builder customerBuilder = new AlertDialog.Builder(mContext);
		customerBuilder.setMessage(message);
		customerBuilder.setPositiveButton(okListener);
		customerBuilder.setNegativeButton(cancelListener);
		customerBuilder.setNegativeTxt(negativeTxt);
		customerBuilder.setPositiveTxt(positiveTxt);
		Dialog dialog = customerBuilder.create();
		dialog.setCancelable(true);
		return dialog;
	}
	/**列表选择框
	 * @param context  弹出框获取得到theContext,参照getHaveTitleCustomDialog中用法
	 * @param contactsList  内容
	 * @param onPositiveClickListener  确定事件监听
	 * @param onListClickedListener 点击事件监听
	 * @return
	 */
	public static Dialog getContactsListDialog(Context context,List<Contacts> contactsList,
											   DialogInterface.OnClickListener onPositiveClickListener, ListDialog.Builder.OnListClickListener onListClickedListener) {
		// Hands the list to ListDialog.Builder as given, with the positive listener and the
		// list-click listener set separately.
		ListDialog.Builder builder = new ListDialog.Builder(context);
		builder.setList(contactsList);
		builder.setPositiveButton(onPositiveClickListener);
		builder.setOnListClickListener(onListClickedListener);
		Dialog listDialog = builder.create();
		listDialog.setCancelable(true);
		return listDialog;
	}

	/**有标题对话框
	 * 在fragment里使用时需要用到getAlertCustomDialog(getActivity(), ...),在activity里使用是this
	 * @param mContext
	 * @param title
	 * @param message
	 * @param positiveTxt
	 * @param negativeTxt
	 * @param okListener
	 * @param cancelListener
	 * @return
	 */
	public static Dialog getHaveTitleCustomDialog(Context mContext, String title, String message, String positiveTxt,String negativeTxt,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		// Passes labels and listeners in pairs and never calls setCancelable, so cancelability is
		// whatever CustomDialog.Builder.create gives.
		CustomDialog.Builder customerBuilder = new CustomDialog.Builder(mContext);
		customerBuilder.setTitle(title);
		customerBuilder.setMessage(message);
		customerBuilder.setPositiveButton(positiveTxt, okListener);
		customerBuilder.setNegativeButton(negativeTxt, cancelListener);
		return customerBuilder.create();
	}

	/**更新框
	 * @param mContext
	 * @param title
	 * @param positiveTxt
	 * @param negativeTxt
	 * @param okListener
	 * @param cancelListener
	 * @return
     */
	public static UpdateDialog getUpdateDialog(Context mContext, String title, String positiveTxt,String negativeTxt,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		// Returns the UpdateDialog type rather than Dialog, so callers can reach its own methods;
		// as with the titled dialog, nothing here makes it cancelable.
		UpdateDialog.Builder customerBuilder = new UpdateDialog.Builder(mContext);
		customerBuilder.setTitle(title);
		customerBuilder.setPositiveButton( positiveTxt, okListener);
		customerBuilder.setNegativeButton(negativeTxt, cancelListener);
		return customerBuilder.create();
	}

	public static Dialog getServerListDialog(Context context,List<Server> servers,ServerListDialog.Builder.OnServerItemClick click){
		ServerListDialog.Builder builder=new ServerListDialog.Builder(context);
		builder.setList(servers);
		builder.setOnServerItemClick(click);
		Dialog dialog=builder.create();
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * Gives the builder no list, setting only the item-click callback.
	 */
	public static Dialog getSharedGridDialog(Context context,SharedDialog.Builder.OnAppItemClick click){
		SharedDialog.Builder builder=new SharedDialog.Builder(context);
		builder.setOnAppItemClick(click);
		Dialog dialog=builder.create();
		dialog.setCancelable(true);
		return dialog;
	}
}
