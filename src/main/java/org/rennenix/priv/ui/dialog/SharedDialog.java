/*
 * Shows a dialog with a grid of apps that can receive shared plain text and reports the app the
 * user picks. getShareApps queries the package manager for text/plain send targets, drops a fixed
 * set of excluded activities, and puts this app's own activities first, with the rest sorted by
 * the pinyin of their labels. create() binds that list to a SharedGridAdapter and sizes the grid
 * to one, two or three rows. A tap finds the matching ResolveInfo by package name, passes it to
 * the callback and dismisses the dialog.
 */
package org.rennenix.priv.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.rennenix.priv.R;
import org.rennenix.priv.cloud.adapter.SharedGridAdapter;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.T9Utils;

public class SharedDialog extends Dialog {
  /**
   * Tag for the verbose log line written for each app kept in getShareApps.
   */
  private final static String TAG=SharedDialog.class.getSimpleName();

  public SharedDialog(Context context) {
    super(context);
  }

  public SharedDialog(Context context, int theme) {
    super(context, theme);
  }

  /**
   * Helper class for creating a custom dialog
   */

  public static class Builder {
    private Context context;
    private OnAppItemClick onAppItemClick;
    private String shareStr;
    
    public Builder(Context context) {
      this.context = context;
    }
    public Builder setShareString(String shareStr) {
      this.shareStr = shareStr;
      return this;
    }

    public Builder setOnAppItemClick(OnAppItemClick listener) {
      onAppItemClick = listener;
      return this;
    }

    public SharedDialog create() {
      LayoutInflater inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final SharedDialog dialog = new SharedDialog(context,R.style.Dialog);
      View layout = inflater.inflate(R.layout.shared_dialog_layout, null);
      dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT));
      GridView gridView = (GridView) layout.findViewById(R.id.gridview);

      SharedGridAdapter sharedGridAdapter = null;
      // Queried once and made final, so the grid and the click listener work on the same list.
      final List<ResolveInfo> listApps=getShareApps(context);
      
      try {
        sharedGridAdapter = new SharedGridAdapter(context,listApps);
      } catch(NullPointerException e) {
        e.printStackTrace();
      }
      gridView.setAdapter(sharedGridAdapter);

      if (listApps.size() > 0) {
        // The first cell is rendered through the adapter and measured with unspecified specs (0,
        // 0) to get its natural height, which serves as the height of one row.
        View v = sharedGridAdapter.getView(0, null, gridView);
        v.measure(0,0);
        // Thresholds step by three: more than six apps give three rows of height, four to six give
        // two, and one to three keep the layout's own height. With 5 apps and a 100px cell, the
        // grid becomes 200px.
        if (listApps.size() > 6) {
          ViewGroup.LayoutParams list_lp = gridView.getLayoutParams();
          list_lp.height = v.getMeasuredHeight() * 3;   //高度为三个分享图标高度
          gridView.setLayoutParams(list_lp);
        }else if(listApps.size() > 3){
          ViewGroup.LayoutParams list_lp = gridView.getLayoutParams();
          list_lp.height = v.getMeasuredHeight() * 2;   //高度为两个分享图标高度
          gridView.setLayoutParams(list_lp);
        }
      }
      
      if (onAppItemClick != null) {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tag is the adapter's ViewHolder; its package name picks the entry from listApps.
            String packageName = ((SharedGridAdapter.ViewHolder) view.getTag()).packageName;
            // This empty ResolveInfo is what the callback receives if no entry matches.
            ResolveInfo app =new ResolveInfo();
            for (ResolveInfo ri : listApps) {
              if (ri.activityInfo.packageName==packageName) {
                app = ri;
                break;
              }
            }
            onAppItemClick.onItemClick(app);
            dialog.dismiss();
          }
        });
      }

      dialog.setContentView(layout);
      return dialog;
    }
    
    /**
     * Returns the activities that accept an ACTION_SEND of text/plain, minus the excluded ones.
     * Activities whose class name contains "org.rennenix" come first, in query order. The rest
     * follow, sorted by the pinyin of their labels. An empty query gives an empty list.
     */
    public static List<ResolveInfo> getShareApps(Context mContext) {
      
      List<ResolveInfo> resultApps = new ArrayList<ResolveInfo>();
      // Holds the entries that pass the exclusion filter, in query order.
      List<ResolveInfo> mApps = new ArrayList<ResolveInfo>();
      // Collects this app's own activities first; the sorted remainder is appended at the end.
      List<ResolveInfo> sortApps =new ArrayList<ResolveInfo>();
      
      Intent intent = new Intent(Intent.ACTION_SEND, null);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.setType("text/plain");
      PackageManager pManager = mContext.getPackageManager();
      List<ResolveInfo> cpApps = pManager.queryIntentActivities(intent, 0);
      for(int i=0;i<cpApps.size();i++){
        // An entry is dropped if its package name or class name contains "bluetooth", or if its
        // class name contains any of the listed substrings; every kept entry is logged.
        if ((!cpApps.get(i).activityInfo.packageName.contains("bluetooth"))
            &&(!cpApps.get(i).activityInfo.name.contains("bluetooth"))
            &&(!cpApps.get(i).activityInfo.name.contains("cooperation.qqfav.widget.QfavJumpActivity"))//QQ收藏
            &&(!cpApps.get(i).activityInfo.name.contains("com.tencent.mm.ui.tools.AddFavoriteUI"))//微信收藏
            &&(!cpApps.get(i).activityInfo.name.contains("com.tencent.mobileqq.activity.qfileJumpActivity"))//QQ信箱
            &&(!cpApps.get(i).activityInfo.name.contains("com.android.nfc.BeamShareActivity"))//NFC共享
            &&(!cpApps.get(i).activityInfo.name.contains("com.uc.browser.FavoriteActivity"))//UC书签
            &&(!cpApps.get(i).activityInfo.name.contains("com.huawei.android.wfdft.ui.FTCDeviceListActivity"))
            &&(!cpApps.get(i).activityInfo.name.contains("com.huawei.email.activity.MessageCompose"))
            &&(!cpApps.get(i).activityInfo.name.contains("com.tencent.qqmail"))//QQ邮箱分享
            &&(!cpApps.get(i).activityInfo.name.contains("com.mqunar.imsdk.activity.QImChooseSessionActivity"))
            &&(!cpApps.get(i).activityInfo.name.contains("com.huawei.hidisk.ui.share.ShareActivity"))
            &&(!cpApps.get(i).activityInfo.name.contains("com.baidu.netdisk.ui.ReceiveShareFileActivity")))//excludePkgs
        {
          Log.v(TAG,i+"APP IS  name="+cpApps.get(i).activityInfo.name+","+"packageName="+cpApps.get(i).activityInfo.packageName);
          mApps.add(cpApps.get(i));
        }
      }

      // The query result is reused as the working list for the remaining entries, so the loop
      // below can remove from it while iterating the untouched mApps.
      cpApps.clear();//清空源集合
      cpApps.addAll(mApps);

      for (int j=0;j<mApps.size();j++) {
          // Activities whose class name contains "org.rennenix" move to the front and keep their
          // query order.
          if ((mApps.get(j).activityInfo.name.contains("org.rennenix"))) {//放在最前面
            sortApps.add(mApps.get(j));
            cpApps.remove(mApps.get(j));
          }
        }
      
      AppsCompare resultCompare = new AppsCompare(mContext);
      // Collections.sort is stable, so entries the comparator calls equal stay in query order.
      Collections.sort(cpApps, resultCompare);
      
      sortApps.addAll(cpApps);
      return sortApps;
    }
    
    /**
     * 比较器，用于应用列表排序
     */
    static class AppsCompare implements Comparator<ResolveInfo> {
      private Context context;

      public AppsCompare(Context context){
        this.context = context;
      }

      /**
       * Loads both labels through the package manager on every comparison, converts them to pinyin
       * with T9Utils and compares the strings, folding the result into -1, 0 or 1. If either label
       * is empty, the result stays 0 and the pair counts as equal. For example, pinyin "bei"
       * against "an" gives a positive compareTo, so the result is 1 and the "an" entry sorts
       * first.
       */
      public int compare(ResolveInfo lhs, ResolveInfo rhs) {
        int result = 0;
        CharSequence lcs = lhs.activityInfo.loadLabel(context.getPackageManager());
        CharSequence rcs = rhs.activityInfo.loadLabel(context.getPackageManager());

        if(!TextUtils.isEmpty(lcs)&&!TextUtils.isEmpty(rcs)){
          String l = T9Utils.getPinYin(lcs.toString());
          String r = T9Utils.getPinYin(rcs.toString());
          if (l.compareTo(r)>0) {
            result = 1;
          } else if(l.equals(r)){
            result = 0;
          } else {
            result = -1;
          } 
        }
        

        return result;
      }
      
      
    }

    /**
     * Callback for the chosen share target; it runs just before the dialog is dismissed.
     */
    public interface OnAppItemClick {
      void onItemClick(ResolveInfo app);
    }
  }
}
