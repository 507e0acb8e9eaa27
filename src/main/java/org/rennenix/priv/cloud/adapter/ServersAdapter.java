/*
 * Renders Server entries as rows showing the name with a role suffix and a formatted creation
 * date. Each row is tinted with one of eight colours picked from the name's hash. Rows are
 * recycled through a ViewHolder stored in the view tag.
 */
package org.rennenix.priv.cloud.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.rennenix.priv.R;
import org.rennenix.priv.cloud.entity.Server;
import org.rennenix.priv.cloud.utils.DateUtils;

public class ServersAdapter extends ArrayAdapter<Server> {
    private Context mContext;
    private List<Server> mServers;
    /**
     * Eight entries, matching the modulus in getRadomColor.
     */
    private static final String[] bg_colors = { "#DEC3A7", "#A7DDE1", "#F7C5C2",
	    "#D8DBDE", "#FFE1FF", "#FFFFE0", "#00688B", "#C0FF3E" };

    public ServersAdapter(Context context, List<Server> servers) {
	super(context, 0, servers);
	mContext = context;
	mServers = servers;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	Server server = getItem(position);

	ViewHolder viewHolder = null;
	if (convertView == null) {// 如果是第一个canvert
	    convertView = LayoutInflater.from(mContext).inflate(
		    R.layout.dialog_server_list_item, null);
	    viewHolder = new ViewHolder();

	    viewHolder.tvName = (TextView) convertView
		    .findViewById(R.id.tv_server_name);
	    viewHolder.tvCreteDate = (TextView) convertView
		    .findViewById(R.id.tv_create_server_date);

	    convertView.setTag(viewHolder); // 绑定ViewHolder对象
	} else {
	    viewHolder = (ViewHolder) convertView.getTag(); // 取出ViewHolder对象
	}

	// background color follows the server name, also for recycled rows
	int color_pos = server.getName().hashCode();
	convertView.findViewById(R.id.ll_main).setBackgroundColor(
		Color.parseColor(getRadomColor(color_pos)));

	String roleName;
	// A getIsManager value of 0 selects the first role suffix; any other value selects the second.
	if (server.getIsManager() == 0) {// 管理员
	    roleName = "(管理员)";
	} else {
	    roleName = "(普通用户)";
	}

	viewHolder.tvName.setText(server.getName() + roleName);
	// The date string from DateUtils is inserted into the server_list_item_date format resource.
	String createDateStr = String.format(
		mContext.getString(R.string.server_list_item_date),
		DateUtils.getDateToString(server.getCreateDate()));
	viewHolder.tvCreteDate.setText(createDateStr);
	// The server id is kept in the holder, so code holding the row view can read it from the tag.
	viewHolder.id = server.getId();
	return convertView;
    }

    public class ViewHolder {
	public int id = 0;
	public TextView tvName;
	public TextView tvCreteDate;
	ImageView mImage;
    }

    private String getRadomColor(int colorCode) {
	// The remainder keeps the hash's sign, giving -7 to 7, and abs maps it into 0..7; a hash of
	// -13 gives -5, then index 5. Taking abs after the modulo also avoids abs of Integer.MIN_VALUE
	// staying negative.
	int color_pos = Math.abs(colorCode % 8);
	return bg_colors[color_pos];
    }
}
