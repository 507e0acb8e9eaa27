/*
 * Collects a feedback title and details, validates them, and posts them with the app version from
 * a background task. initView attaches the shared key listener and text watcher to both fields.
 * These keep the counter label current and enable submit only when there is text and the details
 * fit in 250 characters. Both the submit click and Enter in the details field go through
 * PostFeedback, which shows the wait dialog and starts PostFeedBackTask. onPostExecute then
 * dismisses the dialog and maps the server's JSON result field to a toast or to the success panel.
 */
package org.rennenix.priv.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.rennenix.priv.R;
import org.rennenix.priv.ui.base.BaseCustomBarActivity;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.ui.dialog.WaitDialog;
import org.rennenix.priv.utils.web.Client;
import org.rennenix.priv.utils.web.UIHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈界面
 */
public class FeedbackActivity extends BaseCustomBarActivity implements
		View.OnClickListener, TextWatcher {

	private WaitDialog _waitDialog;
	private RelativeLayout success;
	private RelativeLayout normal;
	private TextView nums;
	private EditText question;
	private EditText details;
	private TextView submit;
	/**
	 * Holds the raw response body written by the HTTP callbacks, or an empty string on failure;
	 * doInBackground returns it as the task result.
	 */
	private String action = null;
	private String versionName;
	private View.OnKeyListener onKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean isHandled = false;
			// Only Enter pressed down in the details field submits; Enter in the title field is
			// left unhandled.
			if (keyCode == KeyEvent.KEYCODE_ENTER
					&& event.getAction() == KeyEvent.ACTION_DOWN
					&& v.equals(details)) {
				PostFeedback();
				isHandled = true;
			}
			return isHandled;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		setBackEnabled(true);
		setTitle("意见反馈");
		initView();
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		success = (RelativeLayout) findViewById(R.id.rl_feedback_success);
		normal = (RelativeLayout) findViewById(R.id.rl_feedback_normal);
		question = (EditText) findViewById(R.id.et_feedback_question);
		details = (EditText) findViewById(R.id.et_feedback_details);
		submit = (TextView) findViewById(R.id.tv_feedback_btn);
		nums = (TextView) findViewById(R.id.tv_feedback_nums);
		submit.setClickable(false);
		submit.setEnabled(false);
		question.setOnKeyListener(onKeyListener);
		details.setOnKeyListener(onKeyListener);
		submit.setOnClickListener(this);
		question.addTextChangedListener(this);
		details.addTextChangedListener(this);
		nums.setText("0/250");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_feedback_btn:
			PostFeedback();
			break;

		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			// getCurrentFocus can return null when no view has focus; the empty catch swallows
			// that and any other failure here.
			UIHelper.hideInputSoft(this, getCurrentFocus().getWindowToken());
		} catch (Exception e) {
		}
	}

	private void PostFeedback() {
		String title = question.getText().toString();
		String contents = details.getText().toString();
		// Checks run in order: a blank title or details first, then a title over 25 characters,
		// then details over 250. Lengths count the untrimmed text, so a 26-character title with
		// trailing spaces is rejected.
		if (title == null || title.trim().equals("") || contents == null
				|| contents.trim().equals("")) {
			Toast.makeText(this, "标题、详情不能为空", Toast.LENGTH_SHORT).show();
		} else if (title != null && title.length() > 25) {
			Toast.makeText(this, "标题不能大于25个字符", Toast.LENGTH_SHORT).show();
		} else if (contents != null && contents.length() > 250) {
			Toast.makeText(this, "标题不能大于250个字符", Toast.LENGTH_SHORT).show();
		} else {
			showWaitDialog();
			new PostFeedBackTask().execute();
		}
	}

	private void showWaitDialog() {
		if (_waitDialog == null)
			_waitDialog = DialogHelper.getWaitDialog(this, "正在提交");
		_waitDialog.show();
	}

	private void dismissWaitDialog() {
		if (_waitDialog != null) {
			_waitDialog.dismiss();
		}
	}

	class PostFeedBackTask extends AsyncTask<Void, String, String> {
		String details;
		String question;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Reads both fields on the UI thread before the background work starts, trimmed. These
			// copies shadow the activity's views of the same names.
			details = FeedbackActivity.this.details.getText().toString()
					.trim();
			question = FeedbackActivity.this.question.getText().toString()
					.trim();

		}

		@Override
		protected String doInBackground(Void... params) {
			RequestParams r = new RequestParams();
			r.put("contents", details);
			r.put("version", versionName);
			r.put("title", question);
			// doInBackground returns whatever action holds once postUrlSync returns.
			Client.getInstance().postUrlSync(
					"http://market.example/phone.php", r,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String content) {
							action = content;
						}

						@Override
						public void onFailure(Throwable error) {
							action = "";
						}
					});
			return action;
		}

		@Override
		protected void onPostExecute(String result) {
			dismissWaitDialog();
			// A null or empty result, such as the empty string set by onFailure, is reported as a
			// failed submission.
			if (TextUtils.isEmpty(result)) {
				Toast.makeText(FeedbackActivity.this, "提交失败", Toast.LENGTH_SHORT)
						.show();
			} else {

				JSONObject jsonObj;
				// If the body is not JSON or lacks result, jsonResult stays null and falls through
				// to the failure toast. ok swaps the form for the success panel; data exist only
				// reports a duplicate.
				String jsonResult = null;
				try {
					jsonObj = new JSONObject(result);
					jsonResult = jsonObj.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if ("ok".equals(jsonResult)) {
					Toast.makeText(FeedbackActivity.this, "提交成功",
							Toast.LENGTH_SHORT).show();
					success.setVisibility(View.VISIBLE);
					normal.setVisibility(View.GONE);
				} else if ("data exist".equals(jsonResult)) {
					Toast.makeText(FeedbackActivity.this, "已经提交过了",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(FeedbackActivity.this, "提交失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Whichever field changed, the counter and limit are recomputed from the details text; for
		// example, 251 characters shows 251/250 in red and disables submit.
		String contents = details.getText().toString();
		if (!TextUtils.isEmpty(contents)) {
			nums.setText(contents.length() + "/250");
			if (contents.length() > 250) {
				nums.setTextColor(getResources().getColor(R.color.red));
				submit.setClickable(false);
				submit.setEnabled(false);
				submit.setTextColor(getResources().getColor(
						R.color.feedback_submit_gray));
			} else {
				nums.setTextColor(getResources().getColor(R.color.gray));
				submit.setClickable(true);
				submit.setEnabled(true);
				submit.setTextColor(getResources().getColor(
						R.color.feedback_submit_white));
			}
		} else {
			// Empty details reset the counter text only; the button state is left as onTextChanged
			// set it.
			nums.setText("0/250");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Runs before afterTextChanged on each edit. Submit is disabled only when both fields are
		// empty, so text in either field enables it until afterTextChanged rechecks the 250 limit.
		if (TextUtils.isEmpty(question.getText().toString())
				&& TextUtils.isEmpty(details.getText().toString())) {
			submit.setClickable(false);
			submit.setEnabled(false);
			submit.setTextColor(getResources().getColor(
					R.color.feedback_submit_gray));
		} else {
			submit.setClickable(true);
			submit.setEnabled(true);
			submit.setTextColor(getResources().getColor(
					R.color.feedback_submit_white));
		}
	}
}
