/*
 * Shows the selected SIP account as text and, on click, pops up the active accounts above any
 * extra items. The account group is rebuilt from the content provider on every click, while items
 * from addExtraMenuItem stay in the menu. Choosing an account looks it up again by the item id and
 * shows it as the selection.
 */
package org.rennenix.priv.widgets;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.view.MenuItem;

import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.db.DBProvider;
import org.rennenix.priv.utils.AccountListUtils;

/**
 * 账号选择按钮: 显示当前选中的SIP账号, 点击弹出active账号列表和额外菜单项。
 * Starts on the account in use (AccountListUtils.getCurrAccount).
 */
public class AccountChooserButton extends LinearLayout implements View.OnClickListener {

	/**
	 * The group ids keep the rebuilt account items apart from the extra items, which persist.
	 */
	private static final int GROUP_ACCOUNTS = 1;
	private static final int GROUP_EXTRA = 2;

	private final TextView mText;
	private final PopupMenu mPopupMenu;
	private SipProfile mSelectedAccount;

	public AccountChooserButton(Context context) {
		this(context, null);
	}

	public AccountChooserButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
		mText = new TextView(context);
		mText.setSingleLine(true);
		addView(mText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		mPopupMenu = new PopupMenu(context, this);
		mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(android.view.MenuItem item) {
				if (item.getGroupId() == GROUP_ACCOUNTS) {
					// The item id is the account's row id. A null result from the lookup clears
					// the shown text.
					setSelectedAccount(AccountListUtils.isAccountExit(getContext(), item.getItemId()));
					return true;
				}
				// Extra items run their own click listener.
				return false;
			}
		});
		setOnClickListener(this);
		// Skipped in edit mode, so layout previews do not query stored accounts.
		if (!isInEditMode()) {
			setSelectedAccount(AccountListUtils.getCurrAccount(context));
		}
	}

	/**
	 * Adds an item under the accounts in the popup.
	 */
	public MenuItem addExtraMenuItem(int titleResId) {
		// CATEGORY_SECONDARY sorts after the CATEGORY_CONTAINER used for accounts, so extra items
		// appear below them.
		android.view.MenuItem item = mPopupMenu.getMenu().add(GROUP_EXTRA, Menu.NONE,
				Menu.CATEGORY_SECONDARY, titleResId);
		return MenuItemWrapper.wrap(item);
	}

	/**
	 * @return the chosen account, or null when no account is stored
	 */
	public SipProfile getSelectedAccount() {
		return mSelectedAccount;
	}

	private void setSelectedAccount(SipProfile account) {
		mSelectedAccount = account;
		if (account == null) {
			mText.setText("");
		} else if (!TextUtils.isEmpty(account.display_name)) {
			mText.setText(account.display_name);
		} else {
			mText.setText(account.acc_id);
		}
	}

	@Override
	public void onClick(View v) {
		Menu menu = mPopupMenu.getMenu();
		// Old account items are removed first. Accounts added, removed or deactivated since the
		// last click then show correctly, and none appears twice.
		menu.removeGroup(GROUP_ACCOUNTS);
		Cursor c = getContext().getContentResolver().query(SipProfile.ACCOUNT_URI,
				DBProvider.ACCOUNT_FULL_PROJECTION, SipProfile.FIELD_ACTIVE + "=?",
				new String[] { "1" }, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					SipProfile account = new SipProfile(c);
					String title = !TextUtils.isEmpty(account.display_name) ? account.display_name
							: account.acc_id;
					// The row id, narrowed to int, becomes the item id that onMenuItemClick looks
					// up.
					menu.add(GROUP_ACCOUNTS, (int) account.id, Menu.CATEGORY_CONTAINER, title);
				}
			} finally {
				c.close();
			}
		}
		mPopupMenu.show();
	}
}
