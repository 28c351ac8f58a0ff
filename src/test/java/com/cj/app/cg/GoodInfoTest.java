/*
 * Exercises the goods page against the test server: its details, the spec popup and adding to the
 * cart, storage limits, favourites, reviews, the web description, customer contact and paying with
 * points. shown opens a goods page and waits until its title is filled, which marks the end of the
 * background load. Spec choices travel through GoodSpecifySelect: specs opens the intent the goods
 * page started, taps choices in the popup, and delivers the popup's result back to the goods page
 * as an activity result. Toasts are awaited with toast, because most of them appear only after a
 * server reply.
 */
package com.cj.app.cg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The goods page: details, specs and cart, favourites, reviews, description, points exchange. */
@RunWith(RobolectricTestRunner.class)
public class GoodInfoTest {
    @Before
    public void setUp() throws Exception {
        Server.start();
    }

    /**
     * The title stays empty until the goods data arrives, so a filled title means the page is
     * ready.
     */
    static GoodInfo shown(String goodsId, String action) throws Exception {
        GoodInfo info = CatalogueTest.open(GoodInfo.class, new Intent().putExtra("goods_id", goodsId).putExtra("action", action));
        TextView title = info.findViewById(R.id.cod_product_title);
        Ui.idleUntil(() -> title.getText().length() > 0, 10000);
        return info;
    }

    /**
     * Polls because most toasts follow a server reply; it matches only the latest toast, so
     * earlier ones do not count.
     */
    static void toast(String text) throws Exception {
        Ui.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void aStackedGoodsPageKeepsTheFirstOnesDataAndNoContactIsSaid() throws Exception {
        LoginTest.logIn("user");
        JSONObject state = AccountTest.state();
        JSONArray pics = state.getJSONObject("goods").getJSONObject("12").getJSONArray("images");
        while (pics.length() < 6) pics.put(pics.get(0));
        state.getJSONObject("stores").getJSONObject("1").put("store_presales", new JSONArray());
        AccountTest.save(state);
        GoodInfo first = shown("12", null);
        assertEquals(5, first.flash_adapter.getCount());
        // Opening a second goods page must not touch the first page's goods or shop data.
        shown("6", null);
        assertEquals("12", first.good_data.optString("goods_id"));
        assertEquals("1", first.shop_data.optString("store_id"));

        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        qq.applicationInfo = new ApplicationInfo();
        qq.applicationInfo.packageName = qq.packageName;
        // Installs a package so the contact action goes past the install check and reaches the
        // store's empty contact list.
        shadowOf(first.getPackageManager()).installPackage(qq);
        first.KefuConsult(null);
        assertEquals("该店铺未添加客服", ShadowToast.getTextOfLatestToast());
        ShopInfo shop = CatalogueTest.open(ShopInfo.class, new Intent().putExtra("shop_id", "1"));
        Ui.idleUntil(() -> ((TextView) shop.findViewById(R.id.shopname)).getText().length() > 0, 10000);
        // Clears the earlier toast so the assertion sees the shop page's own message.
        ShadowToast.reset();
        shop.KefuConsult(null);
        assertEquals("该店铺未添加客服", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the spec popup the way a tap on the button does, and hands its answer back. */
    static void specs(GoodInfo info, int request, int pick, int more) {
        Intent asked = shadowOf(info).getNextStartedActivity();
        GoodSpecifySelect popup = CatalogueTest.open(GoodSpecifySelect.class, asked);
        if (pick > 0) ((ViewGroup) ((ViewGroup) popup.findViewById(R.id.attr_lin)).getChildAt(0).findViewById(R.id.list))
                .getChildAt(0).findViewById(pick).performClick();
        for (int i = 0; i < more; i++) popup.findViewById(R.id.add_btn).performClick();
        popup.findViewById(R.id.confirm_btn).performClick();
        // Hands the popup's result code and intent to the goods page, which is how the page learns
        // the chosen spec and quantity.
        shadowOf(info).receiveResult(asked, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
    }

    @Test
    public void showsTheGoodsAndAddsTheChosenVariantToTheCart() throws Exception {
        LoginTest.logIn("user");
        GoodInfo info = shown("1", null);
        assertEquals("￥59.00", ((TextView) info.findViewById(R.id.cod_product_price_tv)).getText().toString());
        assertEquals("财购自营店", ((TextView) info.findViewById(R.id.shopname_tv)).getText().toString());
        assertEquals(2, ((ViewGroup) info.findViewById(R.id.cod_product_detail_text_lin)).getChildCount());
        ViewGroup recommend = info.findViewById(R.id.recommend_lin);
        int tiles = recommend.getChildCount();
        assertTrue(tiles > 0);
        info.addShopCar(null);
        specs(info, 2, R.id.tv2, 1); // blue, two of them
        toast("恭喜您，商品已添加至购物车");
        // The badge reads 1 even though the quantity chosen is two.
        assertEquals("1", ((TextView) info.findViewById(R.id.shopcar_count_tip)).getText().toString());
        Ui.idleUntil(() -> ((TextView) info.findViewById(R.id.cod_attr_btn)).getText().toString().contains("蓝色"), 10000);
        assertEquals(tiles, recommend.getChildCount()); // the variant's page is drawn once
        // 8 is the value of View.GONE.
        assertEquals(8, info.findViewById(R.id.v_dot2).getVisibility());
    }

    @Test
    public void moreThanTheStorageIsRefusedAndATapOutsideThePopupAddsNothing() throws Exception {
        LoginTest.logIn("user");
        GoodInfo info = shown("13", null); // two in storage
        info.addShopCar(null);
        // The quantity starts at 1 and two taps raise it to 3, which is more than the 2 in
        // storage, so the add is refused.
        specs(info, 2, 0, 2);
        toast("库存不足");
        ShadowToast.reset();
        info.addShopCar(null);
        Intent asked = shadowOf(info).getNextStartedActivity();
        GoodSpecifySelect popup = CatalogueTest.open(GoodSpecifySelect.class, asked);
        // A touch at (1, 1) lands outside the popup's content, which closes it without choosing.
        popup.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(info).receiveResult(asked, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        // Gives any late reply half a second to show a toast; none must appear.
        Ui.idleUntil(() -> true, 500);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFavouriteTogglesAndReviewsAndDescriptionShow() throws Exception {
        LoginTest.logIn("user");
        GoodInfo info = shown("1", null);
        info.findViewById(R.id.goods_collect_btn).performClick();
        toast("收藏成功");
        info.findViewById(R.id.goods_collect_btn).performClick();
        toast("已经取消收藏");
        info.reviewClick(null);
        ViewGroup reviews = info.findViewById(R.id.cod_review_listview);
        // The reviews list is empty until loaded, so two child rows mean the first page arrived.
        Ui.idleUntil(() -> reviews.getChildCount() == 2, 10000);
        assertEquals("颜色很正", ((TextView) reviews.getChildAt(0).findViewById(R.id.cod_review_item_content)).getText().toString());
        info.findViewById(R.id.cod_review_more_lin).performClick();
        Ui.idleUntil(() -> ((TextView) info.findViewById(R.id.cod_review_more_tv)).getText().toString().equals("没有更多评论了!"), 10000);
        info.webDetailClick(null);
        GoodsDescActivity desc = CatalogueTest.follow(info, GoodsDescActivity.class);
        WebView web = desc.findViewById(R.id.pay_web);
        Ui.idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000);
        // The description is loaded as HTML data with a base URL, so its text is checked in the
        // last loaded data.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("纯棉圆领T恤，品质保证"));
        info.goShopInfo(null);
        assertEquals("1", shadowOf(info).getNextStartedActivity().getStringExtra("shop_id"));
        info.KefuConsult(null);
        // No package was installed in this test, so the contact action asks for the app to be
        // installed first.
        assertEquals("请先安装手机qq", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pointsBuyTheGoodsUntilTheyRunOut() throws Exception {
        // With 100 points and a price of 80, the first exchange leaves 20, so the second one must
        // be refused for lack of points.
        LoginTest.logIn("user"); // 100 points
        GoodInfo info = shown("11", "credit_exchange"); // 80 points
        info.goodsExchange(null);
        android.app.Dialog box = ShadowDialog.getLatestDialog();
        box.findViewById(R.id.tijiao).performClick();
        // Checks the form before any request: an empty name fails the length check.
        assertEquals("姓名长度至少2位", ShadowToast.getTextOfLatestToast());
        ((EditText) box.findViewById(R.id.point_buyertruename)).setText("张三");
        ((EditText) box.findViewById(R.id.point_buyermobile)).setText("13900000001");
        box.findViewById(R.id.tijiao).performClick();
        toast("商品兑换成功,管理人员稍后将与您联系");
        info.goodsExchange(null);
        box = ShadowDialog.getLatestDialog();
        ((EditText) box.findViewById(R.id.point_buyertruename)).setText("张三");
        ((EditText) box.findViewById(R.id.point_buyermobile)).setText("13900000001");
        box.findViewById(R.id.tijiao).performClick();
        toast("积分不足");
    }
}
