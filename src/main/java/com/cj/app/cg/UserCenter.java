/*
 * Shows the account page: on each resume it reads the stored login and role from preferences,
 * switches between the buyer menu, the shop menu and the guest panel, and starts background
 * requests for member details and order counts. Each of the two Runnables posts a JSON request
 * through DataService on a new thread, stores the parsed reply in a field and sends mHandler a
 * Message whose what code comes from its parameter map. mHandler then updates the views on the UI
 * thread. commonThread reads params and writes ret, while getOrderNumsThread keeps to o_params and
 * order_ret, so the two requests do not share maps. The navigation methods open other screens only
 * after Common.CheckIfLogin passes, and they queue a slide animation that onPause applies.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.ZZTestAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.MyDialog;
import com.cj.app.cg.lib.ToastView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.AsyncImageLoad;
import com.cj.app.cg.util.Common;
import com.cj.app.cg.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCenter extends Activity implements OnClickListener {

    TextView page_name, user_name, sex_tv, credit_tv, daka_btn;
    LinearLayout mine_top_lin, user_lin, guest_lin;
    LinearLayout user_role_lin, shop_role_lin, add_goods_btn;
    ImageView return_btn, user_head;
    ToastView loading_toast;
    LayoutInflater inflater;
    Intent intent;
    Context context;
    LinearLayout order_ul;
    ProgressDialog dialog;
    /**
     * Static, so the value outlives this instance; onResume fetches member info only while it is
     * true and clears it before doing so.
     */
    public static Boolean doResume = true;
    public static String sex;
    SharedPreferences.Editor editor;
    SharedPreferences pre;
    float screen_width, screen_height;
    /**
     * ret holds the latest commonThread reply, order_ret the order-count reply, and userInfo the
     * member_info object that setUserInfo reads.
     */
    JSONObject ret, extra_json, order_ret, userInfo;
    String id, key, action, user_id, other_id, role_id;
    /**
     * params feeds commonThread and is replaced before each start; o_params feeds
     * getOrderNumsThread only.
     */
    HashMap<String, String> params, o_params, object_params;
    /**
     * is_signed is "1" once today's sign-in is done, which blocks a second request from daka_btn.
     */
    String method = "", is_signed;
    JSONArray res;
    int page, points;
    Boolean canClick = true;
    ZZTestAdapter adapter;
    AsyncImageLoad asyncImageLoad;
    MyDialog mydialog;

    /**
     * Defaults hold until a reply arrives, so a tap on daka_btn before member info loads still
     * sends a sign-in request.
     */
    public UserCenter() {
        params = new HashMap<String, String>();
        key = "";
        page = 1;
        points = 0;
        is_signed = "0";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ExitApplication.getInstance().addActivity(UserCenter.this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_center);
        intent = getIntent();
        inflater = getLayoutInflater();
        context = UserCenter.this;
        // This preference file supplies user_id, role_id, key, is_caigou and store_id throughout
        // the class; an empty user_id means nobody is logged in.
        pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
        user_id = pre.getString("user_id", "");
        role_id = pre.getString("role_id", "");
        editor = pre.edit();
        page_name = (TextView) findViewById(R.id.page_name);
        page_name.setText("我的财购");

        mine_top_lin = (LinearLayout) findViewById(R.id.mine_top_lin);
        user_lin = (LinearLayout) findViewById(R.id.user_lin);
        guest_lin = (LinearLayout) findViewById(R.id.guest_lin);
        guest_lin.setOnClickListener(this);

        user_role_lin = (LinearLayout) findViewById(R.id.user_role_menu);
        shop_role_lin = (LinearLayout) findViewById(R.id.shop_role_menu);
        user_head = (ImageView) findViewById(R.id.user_head);

        user_name = (TextView) findViewById(R.id.user_name);
        sex_tv = (TextView) findViewById(R.id.sex_tv);
        credit_tv = (TextView) findViewById(R.id.credit_tv);
        daka_btn = (TextView) findViewById(R.id.daka_btn);
        daka_btn.setOnClickListener(this);

        return_btn = (ImageView) findViewById(R.id.return_btn);
        return_btn.setVisibility(View.GONE);

        order_ul = (LinearLayout) findViewById(R.id.order_ul_lin);

        // Only children at even indexes 0 to 8 get a listener. The index is stored as the tag, so
        // one listener can map it to a state, e.g. tapping child 4 gives tag 4 and "state_send".
        for (int i = 0; i < order_ul.getChildCount(); i++) {
            if (i == 0 || i == 2 || i == 4 || i == 6 || i == 8) {
                LinearLayout ll = (LinearLayout) order_ul.getChildAt(i);
                ll.setTag(i);
                ll.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the check fails, no intent is built and nothing is started from
                        // this row.
                        if (Common.CheckIfLogin(context)) {
                            int tag = (Integer) v.getTag();
                            intent = new Intent(context, OrderList.class);
                            if (tag == 0) {
                                intent.putExtra("state_type", "state_new");
                            } else if (tag == 2) {
                                intent.putExtra("state_type", "state_pay");
                            } else if (tag == 4) {
                                intent.putExtra("state_type", "state_send");
                            } else if (tag == 6) {
                                intent.putExtra("state_type", "state_noeval");
                            } else if (tag == 8) {
                                intent.putExtra("state_type", "state_success");
                            }
                            AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
                            startActivity(intent);
                        }
                    }
                });
            }
        }

        // Only warns here; the guest panel versus user panel switch happens in onResume.
        if (user_id.equals("")) {
            Toast.makeText(context, "您还未登录", Toast.LENGTH_SHORT).show();
        }
        add_goods_btn = (LinearLayout) findViewById(R.id.add_goods_btn);
        // Set on every creation so that the first onResume of this instance loads member info.
        doResume = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read again on every resume instead of keeping the onCreate values, so the menus follow
        // whatever is stored at that moment.
        user_id = pre.getString("user_id", "");
        role_id = pre.getString("role_id", "");

        // Role "0" or empty is treated as a buyer: buyer menu, 182dp header, order row shown. Any
        // other role gets the shop menu, a 120dp header and no order row.
        if (role_id.equals("0") || role_id.equals("")) {
            user_role_lin.setVisibility(View.VISIBLE);
            shop_role_lin.setVisibility(View.GONE);
            mine_top_lin.getLayoutParams().height = Sys_Config.dip2px(context,
                    182);
            order_ul.setVisibility(View.VISIBLE);
        } else {
            add_goods_btn.setVisibility(View.VISIBLE);
            mine_top_lin.getLayoutParams().height = Sys_Config.dip2px(context,
                    120);
            user_role_lin.setVisibility(View.GONE);
            shop_role_lin.setVisibility(View.VISIBLE);
            order_ul.setVisibility(View.GONE);
            // Decides the final visibility of the add-goods entry, overriding the VISIBLE set just
            // above; only is_caigou "1" keeps it shown.
            if (pre.getString("is_caigou", "").equals("1")) {
                add_goods_btn.setVisibility(View.VISIBLE);
            } else {
                add_goods_btn.setVisibility(View.GONE);
            }
        }

        if (user_id.equals("")) {
            user_lin.setVisibility(View.GONE);
            guest_lin.setVisibility(View.VISIBLE);
        } else {
            user_lin.setVisibility(View.VISIBLE);
            guest_lin.setVisibility(View.GONE);
            // Clearing the flag before starting the thread means later resumes, e.g. after
            // returning from a child screen, do not request member info again.
            if (doResume) {
                doResume = false;
                params = new HashMap<String, String>();
                params.put("what", "1");
                params.put("key", pre.getString("key", ""));
                // The dialog cannot be cancelled by the user (last argument false), so it stays up
                // until mHandler cancels it in case 0 or 1.
                dialog = ProgressDialog.show(context, "", "请稍候....", true, false);
                params.put("method2", "act=member_index");
                new Thread(new commonThread()).start();
            }
        }

        // 获取订单数量
        o_params = new HashMap<String, String>();
        // The count request runs on every resume, even with no user_id. Its reply reaches case 2,
        // which fills the counters only for role "0".
        o_params.put("what", "2");
        o_params.put("method2", "act=member_index&op=member_order_count");
        o_params.put("key", pre.getString("key", ""));
        new Thread(new getOrderNumsThread()).start();
    }

    @Override
    public void onPause() {
        // The navigation methods call AnimationUtil.setLayout before startActivity. Applying the
        // pair here and then clearing it makes each animation play once per launch.
        if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
            super.overridePendingTransition(AnimationUtil.ANIM_IN, AnimationUtil.ANIM_OUT);
            AnimationUtil.clear();
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Plays the back slide after the default back handling closes the screen.
     */
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
        overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
    }

    /**
     * Takes a View so it fits the click-handler shape Android uses for layout onClick attributes;
     * it closes the screen with the back slide.
     */
    public void return_back(View v) {
        this.finish();
        overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
    }

    /**
     * Needs a non-null userInfo, which case 1 checks first. The avatar loads asynchronously into a
     * 78dp square. Buyers see member_name and points. Shops see store_name and store_assist and
     * lose the sign-in button.
     */
    public void setUserInfo() {
        asyncImageLoad = new AsyncImageLoad(context, user_head, 10);
        asyncImageLoad.loadImage(userInfo.optString("member_avatar"));
        int avatar_width = Sys_Config.dip2px(this, 78);

        user_head.getLayoutParams().width = avatar_width;
        user_head.getLayoutParams().height = avatar_width;

        sex_tv.setText("余额:" + "\u00a5" + userInfo.optString("available_predeposit"));

        // Caches the points as a number so a later sign-in can add to it; optInt yields 0 when the
        // field is missing.
        points = userInfo.optInt("member_points");
        if (role_id.equals("0") || role_id.equals("")) {
            user_name.setText(userInfo.optString("member_name"));
            credit_tv.setText("积分:" + userInfo.optString("member_points"));
        } else {
            user_name.setText(userInfo.optString("store_name"));
            credit_tv.setText(userInfo.optString("store_assist"));
            findViewById(R.id.daka_btn).setVisibility(View.GONE);
        }

        is_signed = userInfo.optString("is_signed");
        // Any value other than "1" leaves the button label as it was.
        if (is_signed.equals("1")) {
            daka_btn.setText("已打卡");
        }
    }

    /**
     * Replaces params and starts commonThread with it; the what value picks the mHandler case that
     * handles the result.
     */
    public void startListThread(String what) {
        params = new HashMap<String, String>();
        params.put("what", what);
        params.put("page", String.valueOf(page));
        params.put("user_id", "12");
        params.put("method", "dynamic/list");
        new Thread(new commonThread()).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title:
                intent = new Intent(context, WebInfo.class);
                // Opens WebInfo with the content of entry 3 in res.
                intent.putExtra("web_data", res.optJSONObject(3).optString("content"));
                AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
                startActivity(intent);
                break;
            case R.id.guest_lin:
                intent = new Intent(context, Login.class);
                startActivity(intent);
                break;
            case R.id.daka_btn:
                // is_signed comes from member info or a successful sign-in, so a second tap after
                // either only shows a toast.
                if (is_signed.equals("1")) {
                    Toast.makeText(context, "今天已经打过卡了。", Toast.LENGTH_SHORT).show();
                } else {
                    params = new HashMap<String, String>();
                    params.put("what", "3");
                    params.put("key", pre.getString("key", ""));
                    dialog = ProgressDialog.show(context, "", "请稍候....", true, false);
                    params.put("method2", "act=member_points&op=member_signed");
                    // Code 3 routes the reply to the sign-in branch of mHandler, which cancels
                    // this dialog.
                    new Thread(new commonThread()).start();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs off the UI thread and reads params when it runs, so params must be complete before
     * start. Each reply overwrites ret, and the message code tells mHandler how to read it.
     */
    class commonThread implements Runnable {

        public void run() {
            try {
                ret = new JSONObject(DataService.AjaxPost(params, params
                        .get("method2")));
                Message message = new Message();
                message.what = Integer.parseInt(params.get("what"));
                mHandler.sendMessage(message);
            } catch (Exception e) {
                Message message = new Message();
                message.what = 0;
                mHandler.sendMessage(message);
                e.printStackTrace();
            }
        }
    }

    /**
     * Codes: 0 is a failed request of either kind, 1 is member info, 2 is order counts and 3 is
     * the sign-in result. Runs on the UI thread, so it can touch views.
     */
    Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shared by both threads, so a failed count request also cancels whatever progress
                // dialog is current and shows the format error toast.
                case 0:
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    canClick = true;
                    Toast.makeText(context, "接口返回数据格式出错", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    dialog.cancel();
                    // Reads datas.member_info; when member_info is absent, the server's error text
                    // under datas is shown and the views stay unchanged.
                    userInfo = ret.optJSONObject("datas").optJSONObject(
                            "member_info");
                    if (userInfo == null) {
                        Toast.makeText(context, ret.optJSONObject("datas").optString("error"), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    setUserInfo();
                    break;
                case 2:
                    // Replaces order_ret with its datas object; a reply without datas leaves the
                    // counters untouched.
                    order_ret = order_ret.optJSONObject("datas");
                    if (order_ret == null) {
                        break;
                    }
                    // Only a role of exactly "0" fills the counters, so an empty role also stops
                    // here.
                    if (!role_id.equals("0")) {
                        break;
                    }

                    TextView order_num1 = (TextView) findViewById(R.id.order_num1);
                    TextView order_num2 = (TextView) findViewById(R.id.order_num2);
                    TextView order_num3 = (TextView) findViewById(R.id.order_num3);
                    TextView order_num4 = (TextView) findViewById(R.id.order_num4);
                    TextView order_num5 = (TextView) findViewById(R.id.order_num5);
                    // Each count is capped at 99 to fit the badge, e.g. 150 unpaid orders shows as
                    // 99; a missing field reads as 0.
                    int num1 = order_ret.optInt("order_nopay");
                    if (num1 > 99) {
                        num1 = 99;
                    }
                    int num2 = order_ret.optInt("order_state_pay");
                    if (num2 > 99) {
                        num2 = 99;
                    }
                    int num3 = order_ret.optInt("order_noreceiving");
                    if (num3 > 99) {
                        num3 = 99;
                    }
                    int num4 = order_ret.optInt("order_noeval");
                    if (num4 > 99) {
                        num4 = 99;
                    }
                    int num5 = order_ret.optInt("order_success");
                    if (num5 > 99) {
                        num5 = 99;
                    }

                    order_num1.setText(String.valueOf(num1));
                    order_num2.setText(String.valueOf(num2));
                    order_num3.setText(String.valueOf(num3));
                    order_num4.setText(String.valueOf(num4));
                    order_num5.setText(String.valueOf(num5));
                    break;
                case 3:
                    dialog.cancel();
                    // A reply without "datas" is a failure too, never a sign-in.
                    String error = ret.optJSONObject("datas") == null ? "接口返回数据格式出错" : ret.optJSONObject("datas").optString("error");
                    // 打卡失败
                    if (error != null && !error.equals("")) {
                        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                    } else {
                        // 打卡成功
                        is_signed = "1";
                        Toast.makeText(context, "打卡成功", Toast.LENGTH_SHORT).show();
                        // Adds the awarded points to the cached total, e.g. 120 from member info
                        // plus 5 shows "积分:125". Without member info the base is the constructor's
                        // 0.
                        int p = ret.optJSONObject("datas").optInt("points");
                        points += p;
                        credit_tv.setText("积分:" + points);
                        daka_btn.setText("已打卡");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * commit writes synchronously, so select_pic_operate is stored before the picker starts.
     * Request code 1 returns to onActivityResult, which only passes it to super.
     */
    public void changeAvatar(View v) {
        Intent intent = new Intent(UserCenter.this, SelectPicActivity.class);
        editor.putString("select_pic_operate", "edit_head");
        editor.commit();
        startActivityForResult(intent, 1);
    }

    /**
     * Opens the order list without a state_type extra, unlike the row taps set up in onCreate.
     */
    public void goOrderList(View v) {
        if (Common.CheckIfLogin(context)) {
            intent = new Intent(context,
                    OrderList.class);
            AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
            startActivity(intent);
        }
    }

    /**
     * Request code 2 returns to onActivityResult, which only calls super, so nothing here
     * refreshes after the info screen closes.
     */
    public void goUserInfo(View v) {
        if (Common.CheckIfLogin(context)) {
            intent = new Intent(context,
                    UserInfo.class);
            AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * action "mine" is passed so the exchange screen starts in the mode for this user.
     */
    public void goCreditExchange(View v) {
        if (Common.CheckIfLogin(context)) {
            intent = new Intent(context,
                    CreditExchange.class);
            intent.putExtra("action", "mine");
            AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
            startActivity(intent);
        }
    }

    public void goMyGoods(View v) {
        if (Common.CheckIfLogin(context)) {
            intent = new Intent(context,
                    GoodListMine.class);
            intent.putExtra("action", "my_goods");
            AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
            startActivity(intent);
        }
    }

    public void goMyShops(View v) {
        if (Common.CheckIfLogin(context)) {
            intent = new Intent(context,
                    ShopListMine.class);
            intent.putExtra("action", "my_shops");
            AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
            startActivity(intent);
        }
    }

    public void goFeedBack(View v) {
        if (Common.CheckIfLogin(context)) {
            intent = new Intent(context,
                    FeedBack.class);
            AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
            startActivity(intent);
        }
    }

    public void goRecentChat(View v) {
        if (Common.CheckIfLogin(context)) {
            intent = new Intent(context,
                    RecentChat.class);
            AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
            startActivity(intent);
        }
    }

    public void goCreditRecord(View v) {
        if (Common.CheckIfLogin(context)) {
            intent = new Intent(context,
                    CreditRecord.class);
            AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
            startActivity(intent);
        }
    }

    public void goMessageBoard(View v) {
        if (Common.CheckIfLogin(context)) {
            intent = new Intent(context,
                    MessageBoard.class);
            AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
            startActivity(intent);
        }
    }

    /**
     * Passes the logged-in user's own id as other_id, read fresh from preferences rather than from
     * the user_id field.
     */
    public void goShuoShuo(View v) {
        if (Common.CheckIfLogin(context)) {
            intent = new Intent(context,
                    ShuoShuo.class);
            intent.putExtra("action", "hydt");
            intent.putExtra("other_id", pre.getString("user_id", ""));
            AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
            startActivity(intent);
        }
    }

    /**
     * shop_id comes from the stored store_id; it is empty when that preference was never written.
     */
    public void goMyShopInfo(View v) {
        if (Common.CheckIfLogin(context)) {
            intent = new Intent(context,
                    ShopInfo.class);
            intent.putExtra("action", "mine");
            intent.putExtra("shop_id", pre.getString("store_id", ""));
            AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
            startActivity(intent);
        }
    }

    public void goMyShopGoods(View v) {
        if (Common.CheckIfLogin(context)) {
            intent = new Intent(context,
                    ShopGoodsList.class);
            intent.putExtra("shop_id", pre.getString("store_id", ""));
            AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
            startActivity(intent);
        }
    }

    public void addGoods(View v) {
        if (Common.CheckIfLogin(context)) {
            intent = new Intent(context,
                    AddGoods.class);
            intent.putExtra("shop_id", pre.getString("store_id", ""));
            AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
            startActivity(intent);
        }
    }

    public void goSettings(View v) {
        if (Common.CheckIfLogin(context)) {
            intent = new Intent(context,
                    Settings.class);
            AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
            startActivity(intent);
        }
    }

    /**
     * Mirrors commonThread but uses o_params and order_ret, so it can run alongside a member-info
     * or sign-in request without touching their fields. Failures still arrive as code 0.
     */
    class getOrderNumsThread implements Runnable {
        public void run() {
            try {
                order_ret = new JSONObject(DataService.AjaxPost(o_params,
                        o_params.get("method2")));
                Message message = new Message();
                message.what = Integer.parseInt(o_params.get("what"));
                mHandler.sendMessage(message);
            } catch (Exception e) {
                Message message = new Message();
                message.what = 0;
                mHandler.sendMessage(message);
                e.printStackTrace();
            }
        }
    }

}
