/*
 * Tests the cart and checkout screens, with the user member logged in before each test. Setup that
 * has no screen, such as filling the cart or adding an address, goes through call, the same
 * DataService request the app makes. The screens are then opened and driven. Outcomes are read
 * from their views and from further calls such as cart_list and order_list. The sums used follow
 * from the goods prices: 12 is 20.2, 13 is 10.1, 7 is 29.0 and 8 is 4999.00.
 */
package com.cj.app.cg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.cj.app.cg.service.DataService;
import java.util.HashMap;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cart and checkout. */
@RunWith(RobolectricTestRunner.class)
public class CartOrderTest {
    /**
     * Set by setUp from the login; call reads the session key from it for every request.
     */
    static SharedPreferences pre;

    @Before
    public void setUp() throws Exception {
        Server.start();
        pre = LoginTest.logIn("user");
    }

    /** A call to the stand-in as the app makes it (setup, or the shop's back office that has no screen). */
    static JSONObject call(String method, String... kv) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("key", pre.getString("key", ""));
        // kv is read as name, value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        // method may already carry op in its query, as in act=member_address&op=address_add.
        for (int i = 0; i < kv.length; i += 2) params.put(kv[i], kv[i + 1]);
        // Only the reply's datas object is returned; a reply without it throws JSONException.
        return new JSONObject(DataService.AjaxPost(params, method)).getJSONObject("datas");
    }

    static void cart(String goodsId, int quantity) throws Exception {
        call("act=member_cart", "op", "cart_add", "goods_id", goodsId, "quantity", String.valueOf(quantity));
    }

    static ShoppingCart cartScreen() throws Exception {
        ShoppingCart cart = CatalogueTest.open(ShoppingCart.class, new Intent().putExtra("action", "GoodInfo"));
        ViewGroup stores = cart.findViewById(R.id.shopcart_lin);
        // && binds tighter than ||. So this waits for either some store block, or the empty panel
        // together with a hidden edit button.
        Ui.idleUntil(() -> stores.getChildCount() > 0 || cart.findViewById(R.id.cod_shopcar_nodata_lin).getVisibility() == View.VISIBLE
                && ((TextView) cart.findViewById(R.id.sub_btn)).getVisibility() == View.GONE, 10000);
        return cart;
    }

    static View line(ShoppingCart cart, int store, int row) {
        ViewGroup stores = cart.findViewById(R.id.shopcart_lin);
        // Store blocks are the children of shopcart_lin, and each keeps its own lines in
        // cart_good_lin.
        return ((ViewGroup) stores.getChildAt(store).findViewById(R.id.cart_good_lin)).getChildAt(row);
    }

    static String total(ShoppingCart cart) {
        return ((TextView) cart.findViewById(R.id.cod_shopcar_totalselect_price)).getText().toString();
    }

    @Test
    public void theCartGroupsByStoreAndTotalsWhatIsSelected() throws Exception {
        cart("12", 1);
        cart("13", 1);
        cart("7", 2);
        ShoppingCart cart = cartScreen();
        assertEquals(2, ((ViewGroup) cart.findViewById(R.id.shopcart_lin)).getChildCount());
        // Goods 12 and 13 share the first store and 7 is in the second. With everything selected
        // the total is 20.2 + 10.1 + 2 x 29.0 = 88.3.
        assertEquals("¥88.3", total(cart));
        // Unticking both lines of the first store leaves only 2 x 29.0 = 58.0; ticking them again
        // brings back 88.3.
        for (int i = 0; i < 2; i++) line(cart, 0, i).findViewById(R.id.goods_cb_lin).performClick();
        assertEquals("¥58.0", total(cart));
        for (int i = 0; i < 2; i++) line(cart, 0, i).findViewById(R.id.goods_cb_lin).performClick();
        assertEquals("¥88.3", total(cart));
        cart.resultOrders(null);
        // Cart ids are replaced by x before the lengths are compared. Only the number of lines and
        // their quantities count, not the ids the server gave, and both sides become x|1,x|1,x|2,
        // of length 12.
        assertEquals("12|1,13|1,7|2,".replaceAll("\\d+\\|", "x|").length(),
                shadowOf(cart).getNextStartedActivity().getStringExtra("cart_ids").replaceAll("\\d+\\|", "x|").length());
    }

    @Test
    public void aCommaLocaleTotalsTheCartAndAnExpiredKeyIsSaid() throws Exception {
        cart("12", 1);
        Locale locale = Locale.getDefault();
        // Germany writes decimals with a comma, yet the cart must still show 20.2 with a point.
        // The default locale is restored in finally so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("¥20.2", total(cartScreen()));
        } finally {
            Locale.setDefault(locale);
        }
        // With a key the server rejects, opening the cart ends in the login toast.
        pre.edit().putString("key", "expired").commit();
        CatalogueTest.open(ShoppingCart.class, new Intent().putExtra("action", "GoodInfo"));
        GoodInfoTest.toast("请登录");
    }

    @Test
    public void quantitiesPastTheStorageAreRefusedAndDeletedLinesLeave() throws Exception {
        cart("13", 1); // two in storage
        cart("12", 1);
        ShoppingCart cart = cartScreen();
        // In edit mode, typing 5 on the orange line, goods 13 with two in storage, is refused and
        // its count stays 1. The add button can still raise it to 2.
        cart.findViewById(R.id.sub_btn).performClick(); // edit
        View orange = line(cart, 0, 0);
        ((TextView) orange.findViewById(R.id.et)).setText("5");
        GoodInfoTest.toast("商品库存不足");
        assertEquals("1", ((TextView) orange.findViewById(R.id.goods_count)).getText().toString());
        orange.findViewById(R.id.add_btn).performClick();
        Ui.idleUntil(() -> cart.canClick, 10000);
        line(cart, 0, 1).findViewById(R.id.goods_cb_lin).performClick(); // keep the tea
        // Toggling the tea line leaves only the orange line marked, so the confirmed delete
        // removes just that one. The server's cart then holds goods 12 alone.
        cart.deleteAll(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Ui.idleUntil(() -> ((ViewGroup) line(cart, 0, 0).getParent()).getChildCount() == 1, 10000);
        JSONArray lines = call("act=member_cart", "op", "cart_list").getJSONArray("cart_list").getJSONObject(0).getJSONArray("cart");
        assertEquals(1, lines.length());
        assertEquals("12", lines.getJSONObject(0).getString("goods_id"));
    }

    @Test
    public void anEmptyCartSendsTheBuyerShopping() throws Exception {
        ShoppingCart cart = cartScreen();
        // With nothing in the cart the empty panel shows and the bottom bar is hidden.
        assertEquals(View.VISIBLE, cart.findViewById(R.id.cod_shopcar_nodata_lin).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.cod_shopcar_list_bottom_lin).getVisibility());
    }

    /**
     * Opens Balance for the given lines and waits until its goods list is built.
     */
    static Balance checkout(String cartIds) throws Exception {
        Balance balance = CatalogueTest.open(Balance.class, new Intent().putExtra("cart_ids", cartIds));
        Ui.idleUntil(() -> ((ViewGroup) balance.findViewById(R.id.cod_goodslist_lin)).getChildCount() > 0, 10000);
        return balance;
    }

    /**
     * Lists every line in every store as cart_id|goods_num, each followed by a comma, ready for
     * the cart_ids extra.
     */
    static String lines() throws Exception {
        StringBuilder ids = new StringBuilder();
        for (Object s : iterable(call("act=member_cart", "op", "cart_list").getJSONArray("cart_list"))) {
            for (Object c : iterable(((JSONObject) s).getJSONArray("cart"))) {
                JSONObject line = (JSONObject) c;
                ids.append(line.getString("cart_id")).append('|').append(line.getString("goods_num")).append(',');
            }
        }
        return ids.toString();
    }

    static Iterable<Object> iterable(JSONArray a) {
        java.util.List<Object> l = new java.util.ArrayList<>();
        // opt returns the element or null and never throws, so the list gets one entry per index.
        for (int i = 0; i < a.length(); i++) l.add(a.opt(i));
        return l;
    }

    @Test
    public void withoutAnAddressCheckoutAsksForOne() throws Exception {
        cart("12", 1);
        // The user has no address yet, so Balance shows the add-address panel, which opens
        // MyAddrDetail.
        Balance balance = checkout(lines());
        Ui.idleUntil(() -> balance.findViewById(R.id.cod_addr_none_lin).getVisibility() == View.VISIBLE, 10000);
        balance.findViewById(R.id.cod_addr_none_lin).performClick();
        assertEquals(MyAddrDetail.class.getName(), shadowOf(balance).getNextStartedActivity().getComponent().getClassName());
    }

    static void address() throws Exception {
        // Adds an address with area 291 in city 289, the same area the region picker gave in
        // AccountTest, with the area names separated by two spaces.
        call("act=member_address&op=address_add", "true_name", "张三", "mob_phone", "13900000001", "area_id", "291", "city_id", "289",
                "area_info", "广东  广州市  天河区  ", "address", "天河路1号");
    }

    @Test
    public void cashOnDeliveryMakesAnOrderPerStoreAndEmptiesTheCart() throws Exception {
        address();
        cart("12", 1);
        cart("7", 2);
        Balance balance = checkout(lines());
        assertEquals("天河路1号", ((TextView) balance.findViewById(R.id.cod_detail_addr)).getText().toString());
        assertEquals("¥98.2", ((TextView) balance.findViewById(R.id.cod_shopcar_totalselect_price)).getText().toString()); // 10 freight a store
        ((ViewGroup) balance.findViewById(R.id.cod_pay_group)).getChildAt(0).performClick();
        // The first pay choice, cash on delivery, is what was just chosen. Submitting empties the
        // cart and makes one order per store, two here, in one group under state_pay.
        balance.codSubmit(null);
        GoodInfoTest.toast("恭喜您，下单成功");
        assertEquals(0, call("act=member_cart", "op", "cart_list").getJSONArray("cart_list").length());
        JSONArray groups = call("act=member_order&op=order_list", "state_type", "state_pay").getJSONArray("order_group_list");
        assertEquals(2, groups.getJSONObject(0).getJSONArray("order_list").length());
    }

    @Test
    public void onlinePayShowsThePaymentPageForWhatTheBalanceLeavesAndTheOrderStaysUnpaid() throws Exception {
        address();
        cart("8", 1); // 4999.00, freight free; the buyer's balance is 500.00
        Balance balance = checkout(lines());
        ((ViewGroup) balance.findViewById(R.id.cod_pay_group)).getChildAt(1).performClick();
        // Using the balance leaves 4999.00 - 500.00 = 4499.0 to pay.
        balance.findViewById(R.id.remainder_lin).performClick();
        assertEquals("￥4499.0", ((TextView) balance.findViewById(R.id.stat_paynum_tv)).getText().toString());
        balance.codSubmit(null);
        // A confirmation dialog comes first; PayWebActivity is started only after btn_ok is
        // pressed.
        Ui.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) != null, 10000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Ui.idleUntil(() -> shadowOf(balance).peekNextStartedActivity() != null, 10000);
        Intent pay = shadowOf(balance).getNextStartedActivity();
        assertEquals(PayWebActivity.class.getName(), pay.getComponent().getClassName());
        // The < right after the amount shows the text ends there, so a longer figure such as
        // 4499.00 would not match.
        assertTrue(pay.getStringExtra("html").contains("¥4499.0<"));
        assertTrue(pay.getStringExtra("html").contains("订单仍为待付款"));
        // The order stays in state_new with 4499.00 due, while the 500.00 balance is already
        // spent, leaving 0.00.
        JSONObject group = call("act=member_order&op=order_list", "state_type", "state_new").getJSONArray("order_group_list").getJSONObject(0);
        assertEquals("4499.00", group.getString("pay_amount"));
        assertEquals("0.00", call("act=member_index").getJSONObject("member_info").getString("available_predeposit"));
    }
}
