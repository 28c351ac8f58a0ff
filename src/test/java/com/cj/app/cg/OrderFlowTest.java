/*
 * Follows orders after checkout, with "user" logged in and an address added before each test.
 * buy() fills the cart, checks out with the first address and returns the newest group's orders.
 * backoffice() moves an order to a new state as the shop side would, and list() opens OrderList
 * filtered by state_type. The tests check list state, search, cancelling with stock and balance
 * returned, receipt and review, refund limits, the complaint photo cap, detail amounts, and how
 * screens behave when requests fail or are refused.
 */
package com.cj.app.cg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import com.cj.app.cg.lib.PullToRefreshView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Orders after checkout: list, search, cancel, receipt, review, refunds, complaint, details. */
@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest {
    @Before
    public void setUp() throws Exception {
        Server.start();
        CartOrderTest.pre = LoginTest.logIn("user");
        // buy() and the cancel test use the first address this creates.
        CartOrderTest.address();
    }

    /** Buys the goods (id, quantity pairs) in one checkout; returns the new orders, newest first. */
    static JSONArray buy(String payName, String... goods) throws Exception {
        // goods holds id and quantity pairs; for example ("12", "1", "13", "1") adds one of goods
        // 12 and one of goods 13. An odd count throws on goods[i + 1].
        for (int i = 0; i < goods.length; i += 2) CartOrderTest.cart(goods[i], Integer.parseInt(goods[i + 1]));
        String address = CartOrderTest.call("act=member_address", "op", "address_list").getJSONArray("address_list").getJSONObject(0).getString("address_id");
        CartOrderTest.call("act=member_buy", "op", "buy_step2", "cart_id", CartOrderTest.lines(), "ifcart", "1", "address_id", address, "pay_name", payName);
        // One checkout can produce several orders; the detail test gets two from two goods, and
        // both are returned here.
        return CartOrderTest.call("act=member_order&op=order_list").getJSONArray("order_group_list").getJSONObject(0).getJSONArray("order_list");
    }

    static void backoffice(String op, String orderId) throws Exception {
        CartOrderTest.call("act=backoffice&op=" + op, "order_id", orderId);
    }

    /**
     * A null state_type lists all orders. Returns once at least one row is shown.
     */
    static OrderList list(String state) throws Exception {
        OrderList list = CatalogueTest.open(OrderList.class, new Intent().putExtra("state_type", state));
        ViewGroup rows = list.findViewById(R.id.order_list_lin);
        Ui.idleUntil(() -> rows.getChildCount() > 0, 10000);
        return list;
    }

    static void yes() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void ordersAreFoundByStateAndNumberAndAnUnpaidOneIsCancelled() throws Exception {
        buy("offline", "12", "1");
        JSONArray unpaid = buy("online", "7", "1");
        OrderList list = list("state_new");
        ViewGroup rows = list.findViewById(R.id.order_list_lin);
        assertEquals(1, rows.getChildCount());
        // Only the online order is in state_new, with a total of ￥39.00; the offline order is not
        // listed there.
        assertEquals("￥39.00", ((TextView) rows.getChildAt(0).findViewById(R.id.online_order_total)).getText().toString());

        OrderList all = list(null);
        ViewGroup allRows = all.findViewById(R.id.order_list_lin);
        Ui.idleUntil(() -> allRows.getChildCount() == 2, 10000);
        EditText search = all.findViewById(R.id.order_search);
        // Searching by the unpaid order's number through the IME search action narrows the list to
        // that one order.
        search.setText(unpaid.getJSONObject(0).getString("order_sn"));
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Ui.idleUntil(() -> allRows.getChildCount() == 1, 10000);
        TextView status = allRows.getChildAt(0).findViewById(R.id.order_status_btn);
        assertEquals("取消订单", status.getText().toString());
        status.performClick();
        yes();
        GoodInfoTest.toast("订单取消成功");
        Ui.idleUntil(() -> "已取消".equals(((TextView) allRows.getChildAt(0).findViewById(R.id.order_status)).getText().toString()), 10000);
        // After cancelling, goods 7's stock is back at 200.
        assertEquals(200, CartOrderTest.call("act=goods", "op", "goods_detail", "goods_id", "7").getJSONObject("goods_info").getInt("goods_storage"));
    }

    @Test
    public void aShippedOrderIsReceivedAndReviewed() throws Exception {
        JSONArray orders = buy("offline", "12", "1");
        String id = orders.getJSONObject(0).getString("order_id");
        backoffice("order_ship", id);
        OrderList list = list("state_send");
        TextView status = ((ViewGroup) list.findViewById(R.id.order_list_lin)).getChildAt(0).findViewById(R.id.order_status_btn);
        assertEquals("确认收货", status.getText().toString());
        status.performClick();
        yes();
        ViewGroup rows = list.findViewById(R.id.order_list_lin);
        // Once receipt is confirmed, the order leaves the state_send list.
        Ui.idleUntil(() -> rows.getChildCount() == 0, 10000);

        OrderComment review = CatalogueTest.open(OrderComment.class, new Intent().putExtra("order_id", id));
        // The submit button is waited for because the review form loads its data first.
        Ui.idleUntil(() -> review.findViewById(R.id.tijiao) != null && review.findViewById(R.id.tijiao).getVisibility() == View.VISIBLE, 10000);
        ((EditText) review.findViewById(R.id.content_et)).setText("花茶很香");
        review.findViewById(R.id.tijiao).performClick();
        GoodInfoTest.toast("订单评价成功，感谢您的参与");
        // The new review must appear as the single entry on goods 12's review list.
        GoodInfo info = GoodInfoTest.shown("12", null);
        info.reviewClick(null);
        ViewGroup reviews = info.findViewById(R.id.cod_review_listview);
        Ui.idleUntil(() -> reviews.getChildCount() == 1, 10000);
        assertEquals("花茶很香", ((TextView) reviews.getChildAt(0).findViewById(R.id.cod_review_item_content)).getText().toString());
    }

    @Test
    public void aGoodsRefundIsBoundedByWhatWasPaidAndLocksTheLine() throws Exception {
        JSONArray orders = buy("offline", "12", "2");
        JSONObject order = orders.getJSONObject(0);
        backoffice("order_ship", order.getString("order_id"));
        String rec = order.getJSONArray("extend_order_goods").getJSONObject(0).getString("rec_id");
        OrderGoodsTuiKuan refund = CatalogueTest.open(OrderGoodsTuiKuan.class,
                new Intent().putExtra("order_id", order.getString("order_id")).putExtra("goods_id", rec));
        // Two of goods 12 at 20.20 each show ￥40.40 as refundable.
        Ui.idleUntil(() -> AccountTest.text(refund, R.id.goods_refund_tv).equals("￥40.40"), 10000);
        refund.findViewById(R.id.type_rel1).performClick();
        AccountTest.type(refund, R.id.refund_amount_et, "50");
        AccountTest.type(refund, R.id.refund_num_et, "1");
        AccountTest.type(refund, R.id.content_et, "不想要了");
        refund.submit(null);
        // 50 is more than was paid, so it is refused. 20.2 for one item is accepted, and the
        // screen returns flag true to its caller.
        assertEquals("退款金额非法", ShadowToast.getTextOfLatestToast());
        AccountTest.type(refund, R.id.refund_amount_et, "20.2");
        refund.submit(null);
        GoodInfoTest.toast("退款申请已提交，请等待工作人员处理");
        assertTrue(shadowOf(refund).getResultIntent().getBooleanExtra("flag", false));
        assertEquals("不想要了", AccountTest.state().getJSONArray("refunds").getJSONObject(0).getString("buyer_message"));
    }

    @Test
    public void aPaidOrderIsRefundedWholeBeforeShipping() throws Exception {
        JSONArray orders = buy("online", "7", "1");
        String id = orders.getJSONObject(0).getString("order_id");
        backoffice("order_pay", id);
        OrderList list = list("state_pay");
        View row = ((ViewGroup) list.findViewById(R.id.order_list_lin)).getChildAt(0);
        row.findViewById(R.id.order_tuikuan_btn).performClick();
        OrderTuiKuan refund = CatalogueTest.follow(list, OrderTuiKuan.class);
        // A refund before shipping covers the whole ￥39.00, and a reason is required.
        Ui.idleUntil(() -> AccountTest.text(refund, R.id.order_tuikuan_tv).contains("￥39.00"), 10000);
        refund.submit(null);
        assertEquals("请填写退款原因", ShadowToast.getTextOfLatestToast());
        AccountTest.type(refund, R.id.content_et, "拍错了");
        refund.submit(null);
        GoodInfoTest.toast("退款申请已提交，请等待工作人员处理");
        OrderList again = list("state_pay");
        View locked = ((ViewGroup) again.findViewById(R.id.order_list_lin)).getChildAt(0);
        // After the request, the order row shows order_status_lock.
        assertEquals(View.VISIBLE, locked.findViewById(R.id.order_status_lock).getVisibility());
    }

    @Test
    public void aComplaintCarriesEveryLinesProblemAndFivePhotosAtMost() throws Exception {
        // One line per order is expected, two in all, each with its own problem text.
        JSONArray orders = buy("offline", "12", "1", "13", "1");
        String id = orders.getJSONObject(0).getString("order_id");
        OrderTouSu complain = CatalogueTest.open(OrderTouSu.class, new Intent().putExtra("order_id", id));
        Ui.idleUntil(() -> complain.findViewById(R.id.cart_good_lin) != null
                && ((ViewGroup) complain.findViewById(R.id.cart_good_lin)).getChildCount() == 2, 10000);
        ViewGroup rows = complain.findViewById(R.id.cart_good_lin);
        ((EditText) rows.getChildAt(0).findViewById(R.id.content_et)).setText("包装破损");
        ((EditText) rows.getChildAt(1).findViewById(R.id.content_et)).setText("已经过期");
        complain.findViewById(R.id.type_rel2).performClick();
        ((TextView) complain.findViewById(R.id.content_et_tousu)).setText("两件都有问题");
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        String[] photos = new String[7];
        for (int i = 0; i < 7; i++) {
            File f = new File(dir, "p" + i + ".png");
            // Seven images are copied into DCIM, but the saved complaint holds only 5, so photos
            // beyond five are dropped.
            Files.copy(Paths.get("stubs/server/img/g" + (i + 1) + "_0.png"), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            photos[i] = f.getPath();
        }
        complain.addPhoto(null);
        Intent pick = shadowOf(complain).getNextStartedActivity();
        shadowOf(complain).receiveResult(pick, 1, new Intent().putExtra("ret_photo_list", photos));
        complain.submit(null);
        GoodInfoTest.toast("订单投诉成功，感谢您的参与");
        JSONObject saved = AccountTest.state().getJSONArray("complaints").getJSONObject(0);
        assertEquals(2, saved.getJSONObject("problems").length());
        assertEquals(5, saved.getJSONArray("pics").length());
    }

    @Test
    public void cancellingAPartPaidOrderGivesItsBalanceBack() throws Exception {
        // Four of goods 3 come to 516.00. With pd_pay 1, the balance of 500.00 is used first and
        // drops to 0.00, and cancelling must restore it to 500.00.
        CartOrderTest.cart("3", 4); // 516.00: 500.00 from the balance, 16.00 left to pay
        String address = CartOrderTest.call("act=member_address", "op", "address_list").getJSONArray("address_list").getJSONObject(0).getString("address_id");
        CartOrderTest.call("act=member_buy", "op", "buy_step2", "cart_id", CartOrderTest.lines(), "ifcart", "1", "address_id", address,
                "pay_name", "online", "pd_pay", "1");
        assertEquals("0.00", CartOrderTest.call("act=member_index").getJSONObject("member_info").getString("available_predeposit"));
        OrderList list = list("state_new");
        ((ViewGroup) list.findViewById(R.id.order_list_lin)).getChildAt(0).findViewById(R.id.order_status_btn).performClick();
        yes();
        GoodInfoTest.toast("订单取消成功");
        assertEquals("500.00", CartOrderTest.call("act=member_index").getJSONObject("member_info").getString("available_predeposit"));
    }

    @Test
    public void theOrderDetailShowsNumberAddressGoodsAndTheFreightCharged() throws Exception {
        JSONArray orders = buy("offline", "12", "1", "9", "1"); // newest first: 149.00 pays no freight, 20.20 pays 10
        // Orders come newest first: goods 9 at 149.00 with no freight, then goods 12 at 20.20 + 10
        // freight = 30.2. The amounts use Double.toString's form, such as "149.0", which is why
        // the last check can build the string from getDouble.
        String[][] shown = {{"¥0.0", "¥149.0"}, {"¥10.0", "¥30.2"}};
        for (int i = 0; i < 2; i++) {
            JSONObject order = orders.getJSONObject(i);
            OrderInfo info = CatalogueTest.open(OrderInfo.class, new Intent().putExtra("order_id", order.getString("order_id")));
            String sn = order.getString("order_sn");
            Ui.idleUntil(() -> AccountTest.text(info, R.id.order_sn_tv).contains(sn), 10000);
            assertTrue(AccountTest.text(info, R.id.cod_base_addr).contains("天河路1号"));
            assertEquals(1, ((ViewGroup) info.findViewById(R.id.cod_goodslist_lin)).getChildCount());
            assertEquals(shown[i][0], AccountTest.text(info, R.id.freight_tv));
            assertEquals(shown[i][1], AccountTest.text(info, R.id.cod_shopcar_totalselect_price));
            assertEquals(shown[i][1], "¥" + order.getDouble("order_amount")); // what the order was charged
        }
    }

    @Test
    public void failedOrRefusedOrderRequestsLetTheScreensGo() throws Exception {
        JSONArray orders = buy("offline", "12", "1");
        String id = orders.getJSONObject(0).getString("order_id");
        backoffice("order_ship", id);
        OrderList list = list("state_send");
        PullToRefreshView pull = list.findViewById(R.id.main_pull_refresh_view);
        // With the server pointed at 1, confirming receipt must close the progress dialog, and a
        // header refresh must stop spinning.
        Server.point(1);
        ((ViewGroup) list.findViewById(R.id.order_list_lin)).getChildAt(0).findViewById(R.id.order_status_btn).performClick();
        yes();
        Ui.dialogGone();
        pull.headerRefreshing();
        Ui.idleUntil(() -> !Ui.spinning(pull), 10000);
        Server.point(Server.port);
        OrderTouSu complain = CatalogueTest.open(OrderTouSu.class, new Intent().putExtra("order_id", id));
        Ui.idleUntil(() -> complain.findViewById(R.id.cart_good_lin) != null, 10000);
        PullToRefreshView more = complain.findViewById(R.id.main_pull_refresh_view);
        // A footer pull on the complaint screen must stop spinning even when there is nothing more
        // to load.
        Ui.pullFooter(more);
        Ui.idleUntil(() -> !Ui.spinning(more), 10000);
        complain.findViewById(R.id.type_rel2).performClick();
        ((TextView) complain.findViewById(R.id.content_et_tousu)).setText("没有收到");
        // A failed complaint submit must also close its progress dialog.
        Server.point(1);
        complain.submit(null);
        Ui.dialogGone();
        Server.point(Server.port);

        // Receipt is confirmed through the API so that the order can be reviewed.
        CartOrderTest.call("act=member_order&op=order_receive", "order_id", id);
        OrderComment review = CatalogueTest.open(OrderComment.class, new Intent().putExtra("order_id", id));
        Ui.idleUntil(() -> review.findViewById(R.id.tijiao) != null, 10000);
        // With the key replaced, the review is refused with the login toast and its screen stays
        // open; a network failure afterwards must still close its dialog.
        CartOrderTest.pre.edit().putString("key", "expired").commit();
        review.findViewById(R.id.tijiao).performClick();
        GoodInfoTest.toast("请登录");
        assertTrue(!review.isFinishing());
        Server.point(1);
        review.findViewById(R.id.tijiao).performClick();
        Ui.dialogGone();
        Server.point(Server.port);

        ShadowToast.reset();
        // Opening the order list and the order detail with the refused key also shows the login
        // toast each time; the toasts are reset in between.
        CatalogueTest.open(OrderList.class, new Intent());
        GoodInfoTest.toast("请登录");
        ShadowToast.reset();
        OrderInfo info = CatalogueTest.open(OrderInfo.class, new Intent().putExtra("order_id", id));
        GoodInfoTest.toast("请登录");
        // The shop has no customer service set, so the consult button only shows a toast.
        info.KefuConsult(null);
        assertEquals("该店铺未添加客服", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSuccessPageLeadsToTheOrdersOrBackToShopping() {
        OrderSuccess done = CatalogueTest.open(OrderSuccess.class, new Intent());
        // seeOrderDetail opens OrderList, and gotoCod finishes the success page.
        done.seeOrderDetail(null);
        assertEquals(OrderList.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        OrderSuccess again = CatalogueTest.open(OrderSuccess.class, new Intent());
        again.gotoCod(null);
        assertTrue(again.isFinishing());
    }
}
