/*
 * The Builder collects a contact list, a row listener and a button listener. create() inflates
 * views_dialog_list and shows the contacts through an ArrayAdapter with the views_dialog_list_item
 * layout. ArrayAdapter fills each row from the item's toString, so that layout must be a TextView.
 * The content is set 280 dp wide.
 */
package org.rennenix.priv.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.rennenix.priv.R;
import org.rennenix.priv.bean.Contacts;
import org.rennenix.priv.utils.UITools;

/**
 * 列表选择框: a list of contacts and one button, built from views_dialog_list with the Dialog
 * style. Call setList before create().
 */
public class ListDialog extends Dialog {

	public ListDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private List<Contacts> list;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private OnListClickListener onListClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setList(List<Contacts> list) {
			this.list = list;
			return this;
		}

		public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setOnListClickListener(OnListClickListener listener) {
			this.onListClickListener = listener;
			return this;
		}

		public ListDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final ListDialog dialog = new ListDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.views_dialog_list, null);

			// A null list becomes an empty one, so create() shows no rows instead of failing.
			final List<Contacts> contacts = list != null ? list : new ArrayList<Contacts>();
			ListView lv = (ListView) layout.findViewById(R.id.views_dialog_list);
			lv.setAdapter(new ArrayAdapter<Contacts>(context, R.layout.views_dialog_list_item,
					contacts));
			// The dialog stays open after a row tap; the listener decides.
			if (onListClickListener != null) {
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The position indexes straight into contacts, since the adapter shows
						// that same list with no header rows.
						onListClickListener.onListClick(dialog, contacts.get(position));
					}
				});
			}

			TextView positiveButton = (TextView) layout.findViewById(R.id.views_dialog_positive);
			// Without a listener the button does nothing. Even with one, the click does not
			// dismiss the dialog by itself.
			if (positiveButtonClickListener != null) {
				positiveButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						positiveButtonClickListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
					}
				});
			}

			// 280 dp is converted to pixels; the height wraps the list and the button.
			dialog.setContentView(layout, new ViewGroup.LayoutParams(UITools.dip2px(context, 280),
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return dialog;
		}

		/**
		 * The callback receives the dialog, so it can dismiss it after a pick.
		 */
		public interface OnListClickListener {
			void onListClick(DialogInterface dialog, Contacts contacts);
		}
	}
}
