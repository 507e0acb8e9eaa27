/*
 * Builds the content of a status notification with up to three account rows. Each row has an icon,
 * a title and a text, chosen by whether the account can place calls. The four arrays are parallel,
 * so index i names the cell, icon, title and text of one row. Callers clear the rows with
 * clearRegistrations, then fill them with addAccountInfos, which also sets text colours by device
 * brand and Android version.
 */
package org.rennenix.priv.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RemoteViews;

import java.util.ArrayList;

import org.rennenix.priv.MainApplication;
import org.rennenix.priv.R;
import org.rennenix.priv.api.SipProfileState;
import org.rennenix.priv.utils.DeviceUtils;

public class RegistrationNotification extends RemoteViews {

	/**
	 * Row containers: showing or hiding a cell shows or hides the whole row.
	 */
	private static final Integer[] cells = new Integer[] { R.id.cell1, R.id.cell2, R.id.cell3 };

	private static final Integer[] icons = new Integer[] { R.id.icon1, R.id.icon2, R.id.icon3 };

	private static final Integer[] titles = new Integer[] { R.id.account_title1, R.id.account_title2, R.id.account_title3 };

	private static final Integer[] texts = new Integer[] { R.id.account_text1, R.id.account_text2, R.id.account_text3 };

	public RegistrationNotification(String aPackageName) {
		super(aPackageName, R.layout.notification_registration_layout);
	}

	public RegistrationNotification(Context ctxt) {
		this(ctxt.getPackageName());
	}

	/**
	 * The attribute set and style are ignored, and only the package name is used.
	 */
	public RegistrationNotification(Context ctxt, AttributeSet attr) {
		this(ctxt.getPackageName());
	}

	public RegistrationNotification(Context ctxt, AttributeSet attr, int defStyle) {
		this(ctxt.getPackageName());
	}

	public void clearRegistrations() {
		for (Integer cellId : cells) {
			setViewVisibility(cellId, android.view.View.GONE);
		}
	}

	/**
	 * Rows after the last account are not hidden here. Without a prior clearRegistrations call
	 * they keep whatever they showed before.
	 */
	public void addAccountInfos(Context context, ArrayList<SipProfileState> activeAccountsInfos) {
		// A null list shows the first row as disconnected, with the disabled icon and offline
		// texts, instead of showing nothing.
		if (activeAccountsInfos == null) {
			setViewVisibility(cells[0], android.view.View.VISIBLE);
			setImageViewResource(icons[0], R.drawable.ic_logo_disable);
			setTextViewText(titles[0], "密讯电话(下线)");
			setTextViewText(texts[0], "密讯电话服务已断开，请检查你的网络设置");
		} else {
			int i = 0;
			for (SipProfileState accountInfo : activeAccountsInfos) {
				// Only three rows exist, so any account past the third is ignored. For example,
				// five accounts fill rows 0 to 2.
				if (i >= cells.length)
					break;
				setViewVisibility(cells[i], android.view.View.VISIBLE);
				if (accountInfo.isValidForCall()) {
					setImageViewResource(icons[i], R.drawable.ic_logo_enable);
					setTextViewText(titles[i], "密讯电话(在线)");
					setTextViewText(texts[i], "成功连接密讯电话服务，点击拨打密讯电话.");
				} else {
					setImageViewResource(icons[i], R.drawable.ic_logo_disable);
					setTextViewText(titles[i], "密讯电话(下线)");
					setTextViewText(texts[i], "密讯电话服务已断开，请检查你的网络设置");
				}
				i++;
			}
		}

		// Colours are set on all three rows, whether shown or not. The brand check comes first, so
		// those devices get their own colours on any Android version. Versions below 9 get no
		// colour set.
		for (int c = 0; c < titles.length; c++) {
		if(DeviceUtils.getDeviceBrandToLowerCase().equals("qiku")){

			setTextColor(titles[c], MainApplication.getInstance().getResources().getColor(R.color.notification_title_color_qiku));
			setTextColor(texts[c], MainApplication.getInstance().getResources().getColor(R.color.notification_text_color_qiku));

		}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			setTextColor(titles[c], MainApplication.getInstance().getResources().getColor(R.color.notification_title_color_21));
			setTextColor(texts[c], MainApplication.getInstance().getResources().getColor(R.color.notification_text_color_21));

		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			setTextColor(titles[c], MainApplication.getInstance().getResources().getColor(R.color.notification_title_color_9));
			setTextColor(texts[c], MainApplication.getInstance().getResources().getColor(R.color.notification_text_color_9));
		}
		}
	}
}
