/*
 * Shows a themed dialog listing servers and reports which one the user taps. The nested Builder
 * collects a context, a server list and an optional click callback, and create() assembles the
 * dialog from them. create() inflates the layout, writes the server count into the title, binds a
 * ServersAdapter and caps the list height at five rows. It then maps a tapped row back to its
 * Server, hands it to the callback and dismisses the dialog. setList must be called before
 * create(), because create() reads list.size() straight away.
 */
package org.rennenix.priv.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.rennenix.priv.R;
import org.rennenix.priv.cloud.adapter.ServersAdapter;
import org.rennenix.priv.cloud.entity.Server;

/**
 * Only forwards constructors to Dialog; all content and behaviour are set up by Builder.create().
 */
public class ServerListDialog extends Dialog {

  public ServerListDialog(Context context) {
    super(context);
  }

  public ServerListDialog(Context context, int theme) {
    super(context, theme);
  }

  /**
   * Helper class for creating a custom dialog
   */

  public static class Builder {
    private Context context;
    private List<Server> list;
    private OnServerItemClick onServerItemClick;

    public Builder(Context context) {
      this.context = context;
    }

    public Builder setList(List<Server> list) {
      this.list = list;
      return this;
    }

    public Builder setOnServerItemClick(OnServerItemClick listener) {
      onServerItemClick = listener;
      return this;
    }

    public ServerListDialog create() {
      LayoutInflater inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // The dialog is declared final so the click listener below can dismiss it.
      final ServerListDialog dialog = new ServerListDialog(context, R.style.Dialog);
      View layout = inflater.inflate(R.layout.server_list_dialog_layout, null);
      
      dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));

      TextView tvTitle = (TextView) layout.findViewById(R.id.title1);
      // The list size fills the single format argument of the title string; for example, three
      // servers put 3 into the title.
      tvTitle.setText(String.format(context.getString(R.string.server_list_title1), list.size()));
      
      ListView lv = (ListView) layout.findViewById(R.id.list);
      ServersAdapter serverAdapter = null;
      try {
        serverAdapter = new ServersAdapter(context, list);
      } catch(NullPointerException e) {
        e.printStackTrace();
      }
      lv.setAdapter(serverAdapter);
      
      //不足五个，按实际值显示
      if(list.size()>=5){
        // Row height is read from the layout params of a freshly inflated item's rl_item view, and
        // five of them set the list height: a 60px row gives a 300px list, which then scrolls.
        View item = inflater.inflate(R.layout.dialog_server_list_item, null).findViewById(
            R.id.rl_item);
        ViewGroup.LayoutParams item_lp = item.getLayoutParams();
        ViewGroup.LayoutParams list_lp = lv.getLayoutParams();
        list_lp.height = item_lp.height*5;
        lv.setLayoutParams(list_lp);
      }

      if(onServerItemClick != null) {
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row's tag is the adapter's ViewHolder, and its id is matched against the server
            // list.
            int serverId = ((ServersAdapter.ViewHolder) view.getTag()).id;
            // If no server in the list has that id, the callback receives this empty Server
            // instead.
            Server server = new Server();
            for(Server s : list) {
              if(s.getId() == serverId) {
                server = s;
                break;
              }
            }
            onServerItemClick.onItemClick(server);
            // The dialog closes only after the callback returns.
            dialog.dismiss();
          }
        });
      }

      dialog.setContentView(layout);
      return dialog;
    }

    public interface OnServerItemClick {
      void onItemClick(Server server);
    }
  }
}
