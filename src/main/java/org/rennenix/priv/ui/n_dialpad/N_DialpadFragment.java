/*
 * Hosts a keypad child fragment and turns what is typed there into either an app command or a
 * phone call. onCreateView builds the view and the keypad once and keeps both in fields, so later
 * view recreations reuse them. onViewCreated wires the call and delete buttons and registers this
 * fragment as the keypad's call listener. Both the call button and that listener pass the text to
 * makeCall, which checks it against fixed command strings, an 11-character length and the user's
 * own stored number before dialing.
 */
package org.rennenix.priv.ui.n_dialpad;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import org.rennenix.priv.R;
import org.rennenix.priv.ui.MainActivity;
import org.rennenix.priv.ui.base.Base6SherlockListFragment;
import org.rennenix.priv.utils.PrivSPUtils;

public class N_DialpadFragment extends Base6SherlockListFragment implements
        MainActivity.TabVisibilityListener, View.OnClickListener, View.OnLongClickListener,
        N_DialerFragment.OnCallListener {
    private static final String TAG = N_DialpadFragment.class.getSimpleName();

    private N_DialerFragment dialerFragment;
    private View rootView;
    private View call, delete;
    private String cache_to_call;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is cached, so the keypad fragment is created and attached only on the
        // first call; later calls reuse the same view and keypad.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_n_dialpad, null);

            // 添加我们自己的拨号键盘到根布局里
            dialerFragment = new N_DialerFragment();
            // The activity's fragment manager is used, and commit is asynchronous, so the keypad's
            // widgets exist only once the transaction has run.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.priv_dialpad, dialerFragment).commit();
        }


        // Because rootView is reused, it may still belong to an earlier container; it is detached
        // here, since adding a view that already has a parent throws IllegalStateException.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null)
            parent.removeView(rootView);

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        call = view.findViewById(R.id.priv_dialpad_call);
        delete = view.findViewById(R.id.deleteButton);
        call.setOnClickListener(this);
        delete.setOnClickListener(this);
        delete.setOnLongClickListener(this);

        // The listener is set through a static method, so this registration applies to the
        // N_DialerFragment class as a whole, not just to this keypad instance.
        N_DialerFragment.setOnCallListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Typed digits are wiped whenever the fragment leaves the foreground; this relies on
        // onCreateView having already set dialerFragment.
        dialerFragment.getDigitsWidget().getText().clear();
    }

    @Override
    public void onTabVisibilityChanged(boolean visible) {

    }

    @Override
    public void onMenuClicked(int viewId) {

    }

    /*****************************************
     * 点击事件
     **********************************************/
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.deleteButton:
                // 键盘删除, DEL
                dialerFragment.delete(KeyEvent.KEYCODE_DEL);
                break;
            case R.id.priv_dialpad_call:

                makeCall(dialerFragment.getDigitsWidget().getText().toString());
                break;
        }
    }


    /**
     * 拨打电话
     *
     * @param toCall 要拨打的号码或指令
     */
    private void makeCall(String toCall) {
        // An empty argument falls back to the keypad's current text, so the listener path and the
        // button path read the same input.
        if (TextUtils.isEmpty(toCall)) {
            Editable digits = dialerFragment.getDigitsWidget().getText();
            toCall = digits.toString();
        }

        // The user's stored number, read here so a call to it can be refused below.
        String phoneNumber = PrivSPUtils.getInstance(getActivity()).getPhone();
        // 我们程序的测试切换指令
        if (toCall.equals("#*#*31415926*#*#")) {
            ((MainActivity) getActivity()).supportUIToggle();
            dialerFragment.getDigitsWidget().getText().clear();
        } else if (toCall.equals("#*#*5634*#*#")) {
            ((MainActivity) getActivity()).toggleInnerModel();
            // 开启关闭内部模式
            dialerFragment.getDigitsWidget().getText().clear();
        } else if (toCall.startsWith("##**")) {
            // The two exact command strings are checked first, so any other input starting with
            // "##**" only shows this toast and is never dialed.
            Toast.makeText(getActivity(), "非法手机号码", Toast.LENGTH_SHORT).show();
            //暂时没有其他操作
        } else {
            // 检查手机号码的合法性, 如果不合法则什么都不做, 只给提示.
            // 检测是否是手机号
            if (toCall.length() != 11) {
                // The length counts characters, so an entry of 10 characters stops here, while any
                // 11-character entry moves on to the own-number check.
                Toast.makeText(getActivity(), "请输入11位手机号码", Toast.LENGTH_SHORT).show();
            } else if (toCall.equals(phoneNumber)) {
                // 不要给自己打电话
                Toast.makeText(getActivity(), "呼叫失败!", Toast.LENGTH_SHORT).show();
            } else {
                // 正常拨打
                baseMakePlaceCall(toCall);
            }
        }
    }


    /**
     * 长按事件
     */
    @Override
    public boolean onLongClick(View v) {
        // Only the delete button consumes the long press, which clears the whole input instead of
        // one character.
        boolean consumed;

        switch (v.getId()) {
            case R.id.deleteButton:
                // Long pressing on the Delete key will delete the entire contents
                // of the input box.

                dialerFragment.getDigitsWidget().getText().clear();

                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }


    /*****************************************
     * OnCallListener
     **********************************************/
    @Override
    public void onCallListener(String input) {
        // Keypad-initiated calls run through the same checks as the call button.
        makeCall(input);
    }
}
