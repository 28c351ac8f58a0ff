/*
 * Exercises the list screens fed by the PHP server: flash sales, AiGuang, shop pages and points
 * goods. Screens are opened through CatalogueTest.open, and results are awaited with Ui.idleUntil.
 * Some tests lower the static Sys_Config.pageSize to force paging; it is put back to 10 after
 * every test. Server.point(1) makes calls fail as with no network, and point(Server.port) restores
 * them, which lets a test check that a failed page is requested again.
 */
package com.cj.app.cg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.cj.app.cg.util.Sys_Config;
import java.util.List;
import org.junit.After;
import com.cj.app.cg.lib.PullToRefreshView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Flash sales, AiGuang, shops and points goods. */
@RunWith(RobolectricTestRunner.class)
public class ShopsFeedsTest {
    @Before
    public void setUp() throws Exception {
        Server.start();
    }

    /**
     * pageSize is static, so without this a small value would leak into later tests in the same
     * JVM.
     */
    @After
    public void pageSize() {
        Sys_Config.pageSize = 10;
    }

    /**
     * Grid screens spread their items over two columns, so the count is the sum of both.
     */
    static int cells(android.app.Activity grid) {
        return ((ViewGroup) grid.findViewById(R.id.content_left)).getChildCount()
                + ((ViewGroup) grid.findViewById(R.id.content_right)).getChildCount();
    }

    @Test
    public void flashSaleListsItsGoodsPageAfterPage() throws Exception {
        // With two goods per page, the third item can only arrive with the second page.
        Sys_Config.pageSize = 2;
        QGList list = CatalogueTest.open(QGList.class, new Intent());
        assertEquals(List.of("纯棉圆领T恤", "智能手机X1"), names(list, "link_title", 2));
        // A footer refresh requests the next page and appends it after the first two items.
        list.onFooterRefresh(list.findViewById(R.id.main_pull_refresh_view));
        assertEquals(List.of("纯棉圆领T恤", "智能手机X1", "每日坚果"), names(list, "link_title", 3));
        // Builds the third row straight from the adapter, without laying out the ListView.
        View row = ((ListView) list.findViewById(R.id.listView)).getAdapter().getView(2, null, null);
        assertEquals("¥51.75", CatalogueTest.text(row, R.id.price));
    }

    @Test
    public void aiGuangShowsTheMostLikedGoodsFirst() throws Exception {
        LoginTest.logIn("user");
        GoodInfo info = GoodInfoTest.shown("8", null);
        // Collecting goods 8 gives it one like, so AiGuang lists it first with a count of 1, and
        // tapping that row opens goods 8.
        info.findViewById(R.id.goods_collect_btn).performClick();
        GoodInfoTest.toast("收藏成功");
        AiGuang feed = CatalogueTest.open(AiGuang.class, new Intent());
        assertEquals("轻薄笔记本", names(feed, "link_title", 10).get(0));
        ListView rows = feed.findViewById(R.id.listView);
        assertEquals("1", CatalogueTest.text(rows.getAdapter().getView(0, null, rows), R.id.collect_count));
        rows.performItemClick(null, 0, 0);
        assertEquals("8", shadowOf(feed).getNextStartedActivity().getStringExtra("goods_id"));
    }

    @Test
    public void aFailedAiGuangPageIsAskedForAgainAFailedShopLetsGoAndAFlashSaleReplyWithoutDatasIsSaid() throws Exception {
        // The full order at the default page size, used below as the reference.
        List<String> all = names(CatalogueTest.open(AiGuang.class, new Intent()), "link_title", 10);
        Sys_Config.pageSize = 3;
        AiGuang feed = CatalogueTest.open(AiGuang.class, new Intent());
        PullToRefreshView pull = feed.findViewById(R.id.main_pull_refresh_view);
        names(feed, "link_title", 3);
        // Port 1 makes the next footer pull fail; the test waits until its spinner stops.
        Server.point(1);
        Ui.pullFooter(pull);
        Ui.idleUntil(() -> !Ui.spinning(pull), 10000);
        CatalogueTest.open(ShopInfo.class, new Intent().putExtra("shop_id", "1"));
        // A shop opened while the network is down must still dismiss its loading dialog.
        Ui.dialogGone();
        Server.point(Server.port);
        Ui.pullFooter(pull);
        // With pages of three, a retried page yields the first six items in order. A page skipped
        // after the failure would leave items 4 to 6 missing.
        assertEquals(all.subList(0, 6), names(feed, "link_title", 6));
        Server.replyWithoutDatas();
        CatalogueTest.open(QGList.class, new Intent());
        // A reply with no datas makes the flash-sale screen show the format-error toast.
        GoodInfoTest.toast("接口返回数据格式出错");
    }

    @Test
    public void aShopShowsItsGoodsFilteredByItsCategoriesAndCanBeCollected() throws Exception {
        LoginTest.logIn("user");
        ActivityController<ShopInfo> shop = Robolectric.buildActivity(ShopInfo.class, new Intent().putExtra("shop_id", "1")).setup();
        ShopInfo info = shop.get();
        // Shop 1 first shows nine goods across both columns.
        Ui.idleUntil(() -> cells(info) == 9, 10000);
        assertEquals("财购自营店", ((TextView) info.findViewById(R.id.shopname)).getText().toString());
        info.findViewById(R.id.head_right_btn).performClick();
        ShopInfoRight panel = CatalogueTest.follow(info, ShopInfoRight.class);
        ViewGroup cates = panel.findViewById(R.id.third_type_lin);
        assertEquals("食品", CatalogueTest.text(cates.getChildAt(1), R.id.title));
        cates.getChildAt(1).findViewById(R.id.type_lin).performClick();
        // After the second category is chosen in the side panel, pausing and resuming makes the
        // shop reload with that filter, leaving four goods.
        shop.pause().resume();
        Ui.idleUntil(() -> cells(info) == 4, 10000);
        // The label changes only once the server's reply arrives, hence the wait.
        info.shopCollect(null);
        Ui.idleUntil(() -> ((TextView) info.findViewById(R.id.collect_tv)).getText().toString().equals("取消收藏"), 10000);

        ShopInfo other = CatalogueTest.open(ShopInfo.class, new Intent().putExtra("shop_id", "2"));
        Ui.idleUntil(() -> cells(other) == 4 && ((TextView) other.findViewById(R.id.shopname)).getText().length() > 0, 10000);
        // A second shop shows its own uncollected label, so the collected state is kept per shop.
        assertEquals("收藏", ((TextView) other.findViewById(R.id.collect_tv)).getText().toString());
    }

    @Test
    public void pointsGoodsAreListedWithTheirPointsPrice() throws Exception {
        CreditExchange points = CatalogueTest.open(CreditExchange.class, new Intent());
        Ui.idleUntil(() -> cells(points) == 3, 10000);
        View first = ((ViewGroup) points.findViewById(R.id.content_left)).getChildAt(0);
        assertEquals("积分:200", CatalogueTest.text(first, R.id.price));
        first.performClick();
        Intent open = shadowOf(points).getNextStartedActivity();
        assertEquals("credit_exchange", open.getStringExtra("action"));
        assertEquals("7", open.getStringExtra("goods_id"));
    }

    @Test
    public void aFailedPageOfPointsGoodsIsAskedForAgain() throws Exception {
        // One item per page, so each successful pull adds exactly one cell.
        Sys_Config.pageSize = 1;
        CreditExchange points = CatalogueTest.open(CreditExchange.class, new Intent());
        PullToRefreshView pull = points.findViewById(R.id.main_pull_refresh_view);
        Ui.idleUntil(() -> cells(points) == 1, 10000);
        Server.point(1);
        Ui.pullFooter(pull);
        Ui.idleUntil(() -> !Ui.spinning(pull), 10000);
        Server.point(Server.port);
        for (int i = 2; i <= 3; i++) {
            Ui.pullFooter(pull);
            Ui.idleUntil(() -> !Ui.spinning(pull), 10000);
        }
        // One page, one failed pull and two good pulls give three cells only if the failed page is
        // asked for again. Had it been skipped, the pulls would fetch pages 3 and 4 and end with
        // two cells.
        assertEquals(3, cells(points));
    }

    /**
     * Waits until the adapter holds exactly count items, then reads field from each item's "json"
     * object. Items must be Maps with that key. optString gives an empty string for a missing
     * field.
     */
    static List<String> names(android.app.Activity list, String field, int count) throws Exception {
        ListView view = list.findViewById(R.id.listView);
        Ui.idleUntil(() -> view.getAdapter().getCount() == count, 10000);
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(((org.json.JSONObject) ((java.util.Map<?, ?>) view.getAdapter().getItem(i)).get("json")).optString(field));
        }
        return names;
    }
}
