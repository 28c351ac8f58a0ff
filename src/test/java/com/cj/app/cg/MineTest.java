/*
 * Tests the member's favourite goods and shops, and the shop owner's shelf controls and goods
 * publishing. Favourites and goods are set up or checked through CartOrderTest.call. row()
 * rebuilds a list row from the adapter, and yes() confirms the latest alert. form() fills the
 * AddGoods form and photos() copies server images into DCIM as local picks. The same form is used
 * both for a successful publish and for its validation checks.
 */
package com.cj.app.cg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Favourite goods and shops; the shop owner's goods and publishing. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
    @Before
    public void setUp() throws Exception {
        Server.start();
    }

    /**
     * Passing a null convertView builds a fresh row from the adapter's current data, not the view
     * currently on screen.
     */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void theChosenFavouriteGoodsIsTheOneRemoved() throws Exception {
        CartOrderTest.pre = LoginTest.logIn("user");
        // Two favourites are added through the API; the list shows goods 6 before goods 1.
        CartOrderTest.call("act=member_favorites&op=favorites_add", "goods_id", "1");
        CartOrderTest.call("act=member_favorites&op=favorites_add", "goods_id", "6");
        GoodListMine mine = CatalogueTest.open(GoodListMine.class, new Intent().putExtra("action", "my_goods"));
        assertEquals(List.of("智能手机X1", "纯棉圆领T恤"), CatalogueTest.names(mine));
        mine.findViewById(R.id.sub_btn).performClick();
        ListView list = mine.findViewById(R.id.listView);
        // Row 1 is the second item. After removal only the first item's name remains and the
        // server holds one favourite, so the chosen row, not the top one, was removed.
        row(list, 1).findViewById(R.id.goods_cb_lin).performClick();
        GoodInfoTest.toast("该商品取消收藏成功");
        assertEquals(List.of("智能手机X1"), CatalogueTest.names(mine));
        assertEquals(1, CartOrderTest.call("act=member_favorites&op=favorites_list").getJSONArray("favorites_list").length());
        // With the key replaced, reopening the list must show the login toast.
        CartOrderTest.pre.edit().putString("key", "expired").commit();
        CatalogueTest.open(GoodListMine.class, new Intent().putExtra("action", "my_goods"));
        GoodInfoTest.toast("请登录");
    }

    @Test
    public void aFavouriteShopIsListedOpenedAndRemoved() throws Exception {
        CartOrderTest.pre = LoginTest.logIn("user");
        CartOrderTest.call("act=member_favorites&op=favoritesstore_add", "fid", "2");
        ShopListMine mine = CatalogueTest.open(ShopListMine.class, new Intent());
        ListView list = mine.findViewById(R.id.listView);
        Ui.idleUntil(() -> list.getAdapter().getCount() == 1, 10000);
        assertEquals("数码旗舰店", CatalogueTest.text(row(list, 0), R.id.title));
        list.performItemClick(null, 0, 0);
        assertEquals("2", shadowOf(mine).getNextStartedActivity().getStringExtra("shop_id"));
        mine.findViewById(R.id.sub_btn).performClick();
        row(list, 0).findViewById(R.id.goods_cb_lin).performClick();
        GoodInfoTest.toast("该店铺取消收藏成功");
        assertEquals(0, list.getAdapter().getCount());
    }

    static void yes() {
        // Presses the positive button of the latest alert dialog, confirming the action.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theShopOwnerTakesGoodsOffTheShelfAndBack() throws Exception {
        CartOrderTest.pre = LoginTest.logIn("shop");
        ShopGoodsList goods = CatalogueTest.open(ShopGoodsList.class, new Intent().putExtra("shop_id", "1"));
        ListView list = goods.findViewById(R.id.listView);
        // Shop 1 lists 9 goods, newest first.
        Ui.idleUntil(() -> list.getAdapter().getCount() == 9, 10000);
        row(list, 0).findViewById(R.id.unshow_btn).performClick(); // the newest: orange juice
        yes();
        GoodInfoTest.toast("该商品下架成功");
        // Once off the shelf, the row shows show_btn, and a keyword search no longer finds the
        // goods until it is put back.
        Ui.idleUntil(() -> row(list, 0).findViewById(R.id.show_btn).getVisibility() == View.VISIBLE, 10000);
        assertEquals("0人已收藏", CatalogueTest.text(row(list, 0), R.id.comment_count));
        assertEquals(0, CartOrderTest.call("act=goods", "op", "goods_list", "keyword", "橙汁").getJSONArray("goods_list").length());
        row(list, 0).findViewById(R.id.show_btn).performClick();
        yes();
        GoodInfoTest.toast("该商品上架成功");
        assertEquals(1, CartOrderTest.call("act=goods", "op", "goods_list", "keyword", "橙汁").getJSONArray("goods_list").length());
    }

    /**
     * cateClick followed by three picks chooses a three-level category; the publish test then
     * finds the goods under gc_id 321. typeClick picks one more option.
     */
    static AddGoods form(String name) throws Exception {
        AddGoods add = CatalogueTest.open(AddGoods.class, new Intent().putExtra("shop_id", "1"));
        AccountTest.type(add, R.id.g_name, name);
        AccountTest.type(add, R.id.g_price, "88");
        AccountTest.type(add, R.id.g_marketprice, "128");
        AccountTest.type(add, R.id.content_et, "新款上市");
        add.cateClick(null);
        AccountTest.pick("食品");
        AccountTest.pick("饮料");
        AccountTest.pick("茶饮");
        add.typeClick(null);
        AccountTest.pick("食品");
        return add;
    }

    /**
     * Copies server images g4_0.png onward into DCIM as goods0.png, goods1.png and so on,
     * replacing any existing files. For example, n = 2 copies g4_0 and g5_0 and returns their two
     * paths.
     */
    static String[] photos(int n) throws Exception {
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        String[] paths = new String[n];
        for (int i = 0; i < n; i++) {
            File f = new File(dir, "goods" + i + ".png");
            Files.copy(Paths.get("stubs/server/img/g" + (i + 4) + "_0.png"), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            paths[i] = f.getPath();
        }
        return paths;
    }

    @Test
    public void newGoodsArePublishedWithTheirPhotosAndShowInTheCatalogue() throws Exception {
        CartOrderTest.pre = LoginTest.logIn("shop");
        AddGoods add = form("乌龙茶");
        add.addPhoto(null);
        Intent pick = shadowOf(add).getNextStartedActivity();
        // The picker's result comes back with request code 1 and the chosen paths in
        // ret_photo_list.
        shadowOf(add).receiveResult(pick, 1, new Intent().putExtra("ret_photo_list", photos(2)));
        add.findViewById(R.id.sub_btn).performClick();
        GoodInfoTest.toast("商品发布成功");
        JSONArray found = CartOrderTest.call("act=goods", "op", "goods_list", "gc_id", "321").getJSONArray("goods_list");
        JSONObject goods = found.getJSONObject(0);
        assertEquals("乌龙茶", goods.getString("goods_name"));
        // The image URL must contain /data/, and the detail must list both photos, so the uploads
        // were stored.
        assertTrue(goods.getString("goods_image_url").contains("/data/"));
        JSONObject detail = CartOrderTest.call("act=goods", "op", "goods_detail", "goods_id", goods.getString("goods_id"));
        assertEquals(2, detail.getJSONArray("goods_image").length());
    }

    @Test
    public void goodsNeedAPhotoAndANameAndTakeNoMorePhotosThanTheLimit() throws Exception {
        CartOrderTest.pre = LoginTest.logIn("shop");
        AddGoods add = form("乌龙茶");
        android.widget.GridView grid = add.findViewById(R.id.photo_create_grid);
        add.addPhoto(null);
        Intent pick = shadowOf(add).getNextStartedActivity();
        String[] ten = new String[10];
        java.util.Arrays.fill(ten, photos(1)[0]);
        shadowOf(add).receiveResult(pick, 1, new Intent().putExtra("ret_photo_list", ten));
        // Ten picks are capped at nine photos, plus the add tile.
        assertEquals(10, grid.getAdapter().getCount()); // nine photos and the add tile
        // Deleting from index 8 down to 0 keeps the remaining indices valid. Each click opens
        // DelPicActivity, and result code 3 removes that photo, leaving only the add tile.
        for (int i = 8; i >= 0; i--) {
            grid.performItemClick(null, i, i);
            Intent del = shadowOf(add).getNextStartedActivity();
            assertEquals(DelPicActivity.class.getName(), del.getComponent().getClassName());
            shadowOf(add).receiveResult(del, 3, null);
        }
        assertEquals(1, grid.getAdapter().getCount());
        add.findViewById(R.id.sub_btn).performClick();
        assertEquals("至少上传一张商品图片", ShadowToast.getTextOfLatestToast());
        // With no photo and an empty name, the name message wins, so the name is checked before
        // the photos.
        AccountTest.type(add, R.id.g_name, "");
        add.findViewById(R.id.sub_btn).performClick();
        assertEquals("商品名称长度至少为2", ShadowToast.getTextOfLatestToast());
    }
}
