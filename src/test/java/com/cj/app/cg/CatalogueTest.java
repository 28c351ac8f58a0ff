/*
 * Exercises the catalogue screens against the test server: the category tree down to a goods list,
 * keyword and hot-word search, tab sorting, paging and an empty search. Each test builds
 * activities through open, and moves to the next screen with follow, which opens whatever intent
 * the previous activity started. Lists load in the background, so assertions first wait on
 * Ui.idleUntil for rows to appear. Goods names are read out of the list adapter's item maps rather
 * than from drawn rows.
 */
package com.cj.app.cg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import com.cj.app.cg.adapter.PopCategoryAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Categories, search and the goods list. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /**
     * Every test starts from a freshly started server, so data changed by one test does not leak
     * into the next.
     */
    @Before
    public void setUp() throws Exception {
        Server.start();
    }

    /**
     * setup() runs the activity through create, start and resume, so its first requests are
     * already sent when this returns.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Asserts that the started intent targets the expected class before building it, so a wrong
     * navigation fails here and not later on a missing view.
     */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The goods names of a list screen, once its first page is in. */
    static List<String> names(Activity list) throws Exception {
        ListView view = list.findViewById(R.id.listView);
        // Waits for the first page, because the adapter is empty until the background load
        // returns.
        Ui.idleUntil(() -> view.getAdapter().getCount() > 0, 10000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Each adapter item is a map whose "json" entry holds the goods object; optString
            // gives an empty name instead of throwing when the field is absent.
            names.add(((JSONObject) ((java.util.Map<?, ?>) view.getAdapter().getItem(i)).get("json")).optString("goods_name"));
        }
        return names;
    }

    @Test
    public void aClassLeadsThroughItsLevelsToItsGoods() throws Exception {
        FenLei fenlei = open(FenLei.class, new Intent());
        ViewGroup left = fenlei.findViewById(R.id.left_type_lin);
        ViewGroup right = fenlei.findViewById(R.id.right_type_lin);
        // The right-hand column fills only after the first class's subclasses load, so two
        // children there means the screen is ready.
        Ui.idleUntil(() -> right.getChildCount() == 2, 10000);
        assertEquals("服装", text(left.getChildAt(0), R.id.title));
        left.getChildAt(1).performClick();
        Ui.idleUntil(() -> text(right.getChildAt(0), R.id.title).equals("手机"), 10000);
        assertEquals("智能手机 配件", text(right.getChildAt(0), R.id.brief));
        // The click goes on the inner type_lin view, not on the row itself.
        right.getChildAt(0).findViewById(R.id.type_lin).performClick();
        FenLeiThird third = follow(fenlei, FenLeiThird.class);
        ViewGroup thirds = third.findViewById(R.id.third_type_lin);
        Ui.idleUntil(() -> thirds.getChildCount() == 2, 10000);
        thirds.getChildAt(1).findViewById(R.id.type_lin).performClick();
        GoodList list = follow(third, GoodList.class);
        assertEquals(List.of("手机保护壳"), names(list));
    }

    @Test
    public void aHardwareEnterSearchesOnceAndAFailedClassListLetsGo() throws Exception {
        GoodList list = open(GoodList.class, new Intent());
        names(list);
        EditText box = list.findViewById(R.id.head_search);
        box.setText("坚果");
        // Counting dialogs before and after shows that the key-down and key-up pair triggered
        // exactly one search, not one per event.
        int shown = ShadowDialog.getShownDialogs().size();
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        Ui.dialogGone();
        // Server.point(1) is the failing case the test name refers to; the class list opened next
        // must close its dialog instead of leaving it up.
        Server.point(1);
        open(FenLeiThird.class, new Intent().putExtra("gc_id", "1"));
        Ui.dialogGone();

        PopCategoryAdapter sexes = new PopCategoryAdapter(list);
        sexes.addObject(new JSONObject().put("cat_name", "男"));
        sexes.addObject(new JSONObject().put("cat_name", "女"));
        // The row is drawn once, then redrawn by reusing it after setSelected(1), so the selected
        // mark must be refreshed on a recycled view.
        View row = sexes.getView(1, null, null);
        sexes.setSelected(1);
        ImageView mark = sexes.getView(1, row, null).findViewById(R.id.item_img);
        assertEquals(R.drawable.cb_circle_purple_p, shadowOf(mark.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchOffersHotKeywordsAndSearchesTypedWords() throws Exception {
        Search search = open(Search.class, new Intent());
        ListView hot = search.findViewById(R.id.search_listview);
        Ui.idleUntil(() -> hot.getAdapter().getCount() > 0, 10000);
        View first = hot.getAdapter().getView(0, null, hot);
        assertEquals("T恤", text(first, R.id.search_item_word_tv));
        hot.performItemClick(first, 0, 0);
        // The hot word matches two goods with the same name, so the list holds the name twice.
        assertEquals(List.of("纯棉圆领T恤", "纯棉圆领T恤"), names(follow(search, GoodList.class)));
        EditText box = search.findViewById(R.id.head_search);
        box.setText("坚果");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(List.of("每日坚果"), names(follow(search, GoodList.class)));
        search.findViewById(R.id.head_sao_lin).performClick();
        assertEquals("com.cj.app.erweima.CaptureActivity", shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void goodsListSortsByTheTappedTabAndLoadsMorePages() throws Exception {
        GoodList list = open(GoodList.class, new Intent().putExtra("gc_id", "2"));
        assertEquals(List.of("无线键鼠套装", "轻薄笔记本", "手机保护壳", "智能手机X1"), names(list));
        list.findViewById(R.id.tab3).performClick(); // price, dearest first
        // Uses the row-reading overload, which returns "" while the list is still empty or
        // reloading, so polling never hits a missing row.
        Ui.idleUntil(() -> names(list, 0).equals("轻薄笔记本"), 10000);
        assertEquals(List.of("轻薄笔记本", "智能手机X1", "无线键鼠套装", "手机保护壳"), names(list));
        list.findViewById(R.id.tab3).performClick(); // again: cheapest first
        Ui.idleUntil(() -> names(list, 0).equals("手机保护壳"), 10000);

        GoodList all = open(GoodList.class, new Intent());
        ListView rows = all.findViewById(R.id.listView);
        // The unfiltered list shows 10 goods on its first page; one footer refresh adds the
        // remaining 3, giving 13 rows, and the last one sits at index 12.
        assertEquals(10, names(all).size());
        all.onFooterRefresh(all.findViewById(R.id.main_pull_refresh_view));
        Ui.idleUntil(() -> rows.getAdapter().getCount() == 13, 10000);
        assertEquals("纯棉圆领T恤", names(all).get(12));
        // A null view is enough because the item-click listener only uses the position to look up
        // the goods id.
        rows.performItemClick(null, 12, 0);
        assertEquals("1", shadowOf(all).getNextStartedActivity().getStringExtra("goods_id"));
    }

    @Test
    public void aKeywordWithNoHitsShowsAnEmptyList() throws Exception {
        GoodList list = open(GoodList.class, new Intent().putExtra("keyword", "不存在的商品"));
        View header = ((ViewGroup) list.findViewById(R.id.main_pull_refresh_view)).getChildAt(0);
        // The refresh header hides once the empty result arrives, which is the only sign that
        // loading finished with no rows.
        Ui.idleUntil(() -> header.getVisibility() == View.GONE, 10000);
        assertEquals(0, ((ListView) list.findViewById(R.id.listView)).getAdapter().getCount());
    }

    /**
     * Returns "" when the list has no more than row items, so callers can poll it safely before
     * the page loads.
     */
    static String names(Activity list, int row) {
        ListView view = list.findViewById(R.id.listView);
        return view.getAdapter().getCount() <= row ? ""
                : ((JSONObject) ((java.util.Map<?, ?>) view.getAdapter().getItem(row)).get("json")).optString("goods_name");
    }
}
