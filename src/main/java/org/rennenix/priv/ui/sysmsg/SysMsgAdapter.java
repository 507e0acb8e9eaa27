/*
 * Binds system-message cursor rows to the list_sys_msg layout. newView looks up the four row
 * TextViews once and stores them in a holder as the view tag. bindView reads that holder back,
 * wraps the current cursor row in a SystemMessage, and fills title, time and content. The
 * read-status marker is shown only for unread messages.
 */
package org.rennenix.priv.ui.sysmsg;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.rennenix.priv.R;
import org.rennenix.priv.api.SystemMessage;

public class SysMsgAdapter extends ResourceCursorAdapter {

    public SysMsgAdapter(Context context, Cursor c) {
        // Flags 0 means the adapter neither requeries nor observes the cursor itself, so new data
        // only arrives through swapCursor or changeCursor.
        super(context, R.layout.list_sys_msg, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        MessageListItemViews tagView = new MessageListItemViews();
        tagView.sys_msg_title = (TextView) view.findViewById(R.id.sys_msg_title);
        tagView.sys_msg_time = (TextView) view.findViewById(R.id.sys_msg_time);
        tagView.sys_msg_content = (TextView) view.findViewById(R.id.sys_msg_content);
        tagView.sys_msg_read_status = (TextView) view.findViewById(R.id.sys_msg_read_status);
        view.setTag(tagView);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cast works only for views made by newView above, since only they carry this holder.
        MessageListItemViews tagView = (MessageListItemViews) view.getTag();

        SystemMessage msg = new SystemMessage(cursor);
        String title = msg.getTitle();
        String time = msg.getTime();
        String content = msg.getContent();
        // Comparing from the constant side means a null read status counts as read and hides the
        // marker.
        boolean unread = SystemMessage.UNREAD.equals(msg.getReadStatus());

        tagView.sys_msg_title.setText(title);
        tagView.sys_msg_time.setText(time);
        tagView.sys_msg_content.setText(content);
        tagView.sys_msg_read_status.setVisibility(unread ? View.VISIBLE : View.GONE);
    }

    /**
     * Holder that lets bindView skip findViewById on every rebind.
     */
    public static final class MessageListItemViews {
        TextView sys_msg_title;
        TextView sys_msg_time;
        TextView sys_msg_content;
        TextView sys_msg_read_status;
    }
}
