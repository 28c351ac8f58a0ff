/*
 * Makes two calls to the same refund endpoint, told apart by the what value: 1 loads the order
 * when the screen opens, 2 submits the typed reason. startThread fills the shared params map, a
 * worker thread posts it and stores the parsed reply in ret, and mHandler receives the message on
 * the main thread. A what of 0 means the request or the JSON parse failed on either call. canClick
 * stays false from a submit until its reply arrives, so repeated taps cannot start a second
 * submit.
 */
package com.cj.app.cg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.service.DataService;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Refund request for a whole order. It loads the order from add_refund_all with if_submit=0, then
 * posts the reason to the same op with if_submit=1.
 */
public class OrderTuiKuan extends Activity {
	Context context;
	SharedPreferences pre;
	ProgressDialog dialog;
	HashMap<String, String> params;
	JSONObject ret;
	String order_id;
	/**
	 * Cleared in submit and set again only by the failure and submit replies; the load reply never
	 * touches it.
	 */
	Boolean canClick = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_tuikuan);
		context = OrderTuiKuan.this;
		order_id = getIntent().getStringExtra("order_id");
		pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		((TextView) findViewById(R.id.page_name)).setText("订单退款");

		// The dialog cannot be cancelled by the user; DrawInfo or the failure branch of mHandler
		// closes it.
		dialog = ProgressDialog.show(context, "", "请稍候....", true, false);
		startThread("1", new HashMap<String, String>());
	}

	public void return_back(View v) {
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	public void DrawInfo() {
		dialog.cancel();
		// A non-empty error is toasted and closes the screen; otherwise the order number and
		// amount are drawn from datas.order.
		JSONObject datas = ret.optJSONObject("datas");
		String error = datas.optString("error");
		if (!error.equals("")) {
			Toast.makeText(context, error, Toast.LENGTH_LONG).show();
			finish();
		} else {
			JSONObject order = datas.optJSONObject("order");
			((TextView) findViewById(R.id.order_tuikuan_tv)).setText("订单编号:" + order.optString("order_sn")
					+ "\n退款金额:￥" + order.optString("order_amount"));
		}
	}

	public void submit(View v) {
		String buyer_message = ((EditText) findViewById(R.id.content_et)).getText().toString().trim();
		// The reason is checked before canClick, so an empty reason is reported even while a
		// submit is pending.
		if (buyer_message.equals("")) {
			Toast.makeText(context, "请填写退款原因", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!canClick) {
			return;
		}
		canClick = false;
		dialog = ProgressDialog.show(context, "", "正在提交,请稍后....", true, false);
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("buyer_message", buyer_message);
		startThread("2", p);
	}

	void startThread(String what, HashMap<String, String> p) {
		params = p;
		params.put("what", what);
		// if_submit follows what: "2" sends 1, and anything else, such as the load's "1", sends 0.
		params.put("if_submit", what.equals("2") ? "1" : "0");
		params.put("order_id", order_id);
		params.put("key", pre.getString("key", ""));
		new Thread(new Runnable() {
			public void run() {
				Message message = new Message();
				try {
					ret = new JSONObject(DataService.AjaxPost(params, "act=member_order&op=add_refund_all"));
					// The handler uses what, read back from params, to tell a load reply (1) from
					// a submit reply (2).
					message.what = Integer.parseInt(params.get("what"));
				} catch (Exception e) {
					message.what = 0;
					e.printStackTrace();
				}
				mHandler.sendMessage(message);
			}
		}).start();
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Reached from either call; re-enabling canClick lets the user retry a failed submit.
			case 0:
				dialog.cancel();
				canClick = true;
				Toast.makeText(context, "接口返回数据格式出错", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				DrawInfo();
				break;
			case 2:
				dialog.cancel();
				canClick = true;
				JSONObject datas = ret.optJSONObject("datas");
				// Status "1" counts as accepted; any other status shows the server's error and
				// keeps the screen open for another try.
				if (datas.optString("status").equals("1")) {
					Toast.makeText(context, "退款申请已提交，请等待工作人员处理", Toast.LENGTH_SHORT).show();
					// resultCode 1 with flag=true tells the caller that the refund was filed.
					setResult(1, new Intent().putExtra("flag", true));
					finish();
				} else {
					Toast.makeText(context, datas.optString("error"), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
}
