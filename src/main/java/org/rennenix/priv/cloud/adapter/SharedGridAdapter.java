/*
 * Shows resolved activities in a grid, each cell with the activity's icon and label loaded through
 * the package manager. The activity's package name is recorded in the cell's ViewHolder. Cells are
 * recycled via the holder kept in the view tag.
 */
package org.rennenix.priv.cloud.adapter;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.rennenix.priv.R;
import org.rennenix.priv.cloud.SharedPhoneActivity;
import org.rennenix.priv.utils.Log;

public class SharedGridAdapter extends ArrayAdapter<ResolveInfo> {
	/**
	 * Log tag taken from SharedPhoneActivity's simple name, so these messages appear under that
	 * activity's tag.
	 */
	private static final String TAG = SharedPhoneActivity.class
			.getSimpleName();
	private Context mContext;
	private List<ResolveInfo> mApps;

	public SharedGridAdapter(Context context, List<ResolveInfo> apps) {
		super(context, 0, apps);
		mContext = context;
		mApps = apps;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ResolveInfo app = getItem(position);

		// Logged on every getView call, so once per bound cell.
		Log.v(TAG, "----现在有" + getCount() + "条数据");
		ViewHolder viewHolder = null;
		if (convertView == null) {// 如果是第一个canvert
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.shared_grid_item, null);
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.image);
			viewHolder.textView = (TextView) convertView
					.findViewById(R.id.text);

			convertView.setTag(viewHolder); // 绑定ViewHolder对象
		} else {
			viewHolder = (ViewHolder) convertView.getTag(); // 取出ViewHolder对象
		}

		// Icon and label are loaded again on each bind, including for recycled cells.
		viewHolder.imageView.setImageDrawable(app.activityInfo
				.loadIcon(mContext.getPackageManager()));
		viewHolder.textView.setText(app.activityInfo.loadLabel(mContext
				.getPackageManager()));
		// Kept in the holder for code that later reads the cell's tag.
		viewHolder.packageName = app.activityInfo.packageName;

		return convertView;
	}

	public class ViewHolder {
		public TextView textView;
		public ImageView imageView;
		/**
		 * Stays empty until the cell is first bound.
		 */
		public String packageName = "";
	}
}
