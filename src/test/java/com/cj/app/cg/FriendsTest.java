/*
 * Exercises the friend-posts feature end to end against the test server: the feed with its
 * comments and likes, liking and unliking, commenting on a second-page post, publishing a post
 * with photos, changing the feed cover, and the picture viewers. setUp logs in as "user" and keeps
 * the resulting preferences in CartOrderTest.pre, which one test later edits to simulate a
 * logged-out member. Results are checked both on screen and in the server's saved state through
 * post(i), which reads the stored posts array; the feed shows the newest post first, so post(0) is
 * drawn last. Tests that change shared static settings restore them in finally.
 */
package com.cj.app.cg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;
import com.cj.app.cg.util.Sys_Config;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Friend posts: the feed, likes, comments, new posts with photos, the cover, picture viewers. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    @Before
    public void setUp() throws Exception {
        Server.start();
        // Stores the logged-in preferences in a shared static so a later step can remove user_id
        // from the same object.
        CartOrderTest.pre = LoginTest.logIn("user");
    }

    /**
     * Opens the feed as member 1 and waits until at least one post row is drawn.
     */
    static ShuoShuo feed() throws Exception {
        ShuoShuo feed = CatalogueTest.open(ShuoShuo.class, new Intent().putExtra("action", "hydt").putExtra("other_id", "1"));
        ViewGroup posts = feed.findViewById(R.id.shuoshuo_lin);
        Ui.idleUntil(() -> posts.getChildCount() > 0, 10000);
        return feed;
    }

    /**
     * Reads the server's saved posts, not the screen; index 0 is the oldest post, which the feed
     * draws last.
     */
    static JSONObject post(int i) throws Exception {
        return AccountTest.state().getJSONArray("posts").getJSONObject(i);
    }

    @Test
    public void theMeTabOpensTheFriendPostsWithTheMembersHeaderAndPostPictures() throws Exception {
        // Writes a cover into member 1's stored record before any screen opens, so the feed header
        // has a cover image to load.
        java.nio.file.Path state = Server.data.resolve("state.json");
        JSONObject s = AccountTest.state();
        s.getJSONObject("members").getJSONObject("1").put("shuoshuo_cover", "img/focus1.png");
        java.nio.file.Files.write(state, s.toString().getBytes("UTF-8"));
        UserCenter me = AccountTest.me();
        me.goShuoShuo(null);
        ShuoShuo feed = CatalogueTest.follow(me, ShuoShuo.class);
        assertEquals("好友动态", AccountTest.text(feed, R.id.page_name));
        // Both the nickname and the cover drawable load in the background, so the wait covers both
        // before the pictures are checked.
        Ui.idleUntil(() -> AccountTest.text(feed, R.id.nickname).equals("user")
                && ((android.widget.ImageView) feed.findViewById(R.id.shuoshuo_cover)).getDrawable() != null, 10000);
        ViewGroup pics = ((ViewGroup) feed.findViewById(R.id.shuoshuo_lin)).getChildAt(1).findViewById(R.id.pic_lin1);
        // The second post carries three pictures; tapping the third must open the gallery holding
        // all three.
        assertEquals(3, pics.getChildCount());
        pics.getChildAt(2).performClick();
        MyGallery gallery = CatalogueTest.follow(feed, MyGallery.class);
        Gallery pictures = gallery.findViewById(R.id.gallery);
        Ui.idleUntil(() -> pictures.getAdapter().getCount() == 3, 10000);
        // The page dots track the picture count: the third dot shows and the fourth stays hidden
        // for three pictures.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.v_dot3).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.v_dot4).getVisibility());
    }

    @Test
    public void theFeedShowsPostsWithTheirCommentsAndLikes() throws Exception {
        ShuoShuo feed = feed();
        ViewGroup posts = feed.findViewById(R.id.shuoshuo_lin);
        assertEquals(2, posts.getChildCount());
        View shop = posts.getChildAt(1);
        assertEquals("新到一批春茶，欢迎品尝！", CatalogueTest.text(shop, R.id.content));
        ViewGroup comments = shop.findViewById(R.id.comment_lin);
        assertEquals(2, comments.getChildCount());
        View answer = comments.getChildAt(1);
        assertEquals("shop", CatalogueTest.text(answer, R.id.comment_men1));
        assertEquals("user", CatalogueTest.text(answer, R.id.comment_men2));
        assertEquals("：谢谢支持", CatalogueTest.text(answer, R.id.comment_content));
        // The first comment is not a reply, so its reply marker stays hidden.
        assertEquals(View.GONE, comments.getChildAt(0).findViewById(R.id.huifu).getVisibility());
        // The member's own post has no likes or comments yet, so its likes-and-comments area is
        // hidden.
        assertEquals(View.GONE, posts.getChildAt(0).findViewById(R.id.zan_comment_lin).getVisibility());

        posts.getChildAt(0).findViewById(R.id.zan_btn).performClick();
        GoodInfoTest.toast("点赞成功");
        assertEquals("已赞", CatalogueTest.text(posts.getChildAt(0), R.id.zan_btn));
        // The feed's first row is post(1) in saved state, so that post now holds one like.
        assertEquals(1, post(1).getJSONArray("zans").length());

        TextView liked = shop.findViewById(R.id.zan_btn); // the member likes the shop's post already
        assertEquals("已赞", liked.getText().toString());
        liked.performClick();
        GoodInfoTest.toast("已取消赞");
        assertEquals("赞", liked.getText().toString());
        assertEquals(0, post(0).getJSONArray("zans").length());
    }

    @Test
    public void aCommentOnASecondPagePostShowsUnderItWithTheMembersName() throws Exception {
        // A page size of 1 splits the two posts over two pages; the finally block puts back 10 so
        // other tests keep normal paging.
        Sys_Config.pageSize = 1;
        try {
            ShuoShuo feed = feed();
            ViewGroup posts = feed.findViewById(R.id.shuoshuo_lin);
            // The footer refresh loads page two, which holds the shop's post, so the comment goes
            // on a post that arrived by paging.
            feed.onFooterRefresh(null);
            Ui.idleUntil(() -> posts.getChildCount() == 2, 10000);
            posts.getChildAt(1).findViewById(R.id.pinlun_btn).performClick();
            assertEquals(View.VISIBLE, feed.findViewById(R.id.comment_pop_box).getVisibility());
            AccountTest.type(feed, R.id.comment_et, "想买一斤");
            shadowOf(feed).setCurrentFocus(feed.findViewById(R.id.comment_et)); // the buyer is typing in it
            feed.findViewById(R.id.comment_btn).performClick();
            GoodInfoTest.toast("评论发表成功");
            // The shop's post already had two comments, so the new one is stored at index 2 and
            // shows as the third row.
            assertEquals("想买一斤", post(0).getJSONArray("comments").getJSONObject(2).getString("content"));
            ViewGroup comments = posts.getChildAt(1).findViewById(R.id.comment_lin);
            assertEquals(3, comments.getChildCount());
            assertEquals("user", CatalogueTest.text(comments.getChildAt(2), R.id.comment_men1));
            assertEquals(View.GONE, posts.getChildAt(0).findViewById(R.id.zan_comment_lin).getVisibility());
        } finally {
            Sys_Config.pageSize = 10;
        }
    }

    @Test
    public void aPostWithTwoPhotosIsPublishedAndShowsThemInTheFeed() throws Exception {
        AddShuoShuo add = CatalogueTest.open(AddShuoShuo.class, new Intent());
        add.addPhoto(null);
        Intent pick = shadowOf(add).getNextStartedActivity();
        // Delivers the picker's answer as request code 1 with two photo paths, as the photo picker
        // would.
        shadowOf(add).receiveResult(pick, 1, new Intent().putExtra("ret_photo_list", MineTest.photos(2)));
        AccountTest.type(add, R.id.content_et, "周末去爬山");
        add.findViewById(R.id.sub_btn).performClick();
        GoodInfoTest.toast("图文分享发布成功");
        // The new post is the third stored one and the feed draws it first.
        JSONObject saved = post(2);
        assertEquals("周末去爬山", saved.getString("content"));
        assertEquals(2, saved.getJSONArray("pics").length());

        ShuoShuo feed = feed();
        View mine = ((ViewGroup) feed.findViewById(R.id.shuoshuo_lin)).getChildAt(0);
        assertEquals("周末去爬山", CatalogueTest.text(mine, R.id.content));
        assertEquals(2, ((ViewGroup) mine.findViewById(R.id.pic_lin1)).getChildCount());
    }

    @Test
    public void withNoNetworkLikesCommentsAndPictureViewersLetGoAndARefusedPostStays() throws Exception {
        ShuoShuo feed = feed();
        View post = ((ViewGroup) feed.findViewById(R.id.shuoshuo_lin)).getChildAt(0);
        Server.point(1);
        post.findViewById(R.id.zan_btn).performClick();
        // After the failed like, the feed must open its like gate again; waiting on ifCanZan shows
        // the failure did not leave it shut.
        Ui.idleUntil(() -> feed.ifCanZan, 10000);
        post.findViewById(R.id.pinlun_btn).performClick();
        AccountTest.type(feed, R.id.comment_et, "想买一斤");
        shadowOf(feed).setCurrentFocus(feed.findViewById(R.id.comment_et));
        feed.findViewById(R.id.comment_btn).performClick();
        Ui.dialogGone();
        CatalogueTest.open(GuidePage.class, new Intent().putExtra("sayid", "1"));
        Ui.dialogGone();
        CatalogueTest.open(MyGallery.class, new Intent().putExtra("sayid", "1"));
        Ui.dialogGone();
        // Points requests back at the server's own port, so the steps below run normally.
        Server.point(Server.port);

        // Without other_id the feed belongs to someone else, so changing the cover is refused with
        // a toast.
        ShuoShuo friends = CatalogueTest.open(ShuoShuo.class, new Intent().putExtra("action", "hydt")); // no other_id
        ViewGroup posts = friends.findViewById(R.id.shuoshuo_lin);
        Ui.idleUntil(() -> posts.getChildCount() > 0, 10000);
        friends.changeCover(null);
        assertEquals("您正在查看他人的动态哦", ShadowToast.getTextOfLatestToast());
        // Removing user_id makes the app treat the member as logged out, so publishing must be
        // refused and the screen must stay open.
        CartOrderTest.pre.edit().remove("user_id").commit();
        AddShuoShuo add = CatalogueTest.open(AddShuoShuo.class, new Intent());
        AccountTest.type(add, R.id.content_et, "周末去爬山");
        add.findViewById(R.id.sub_btn).performClick();
        GoodInfoTest.toast("请登录");
        assertTrue(!add.isFinishing());
    }

    @Test
    public void theGuideAsAPictureViewerStaysOnItsThirdPicture() throws Exception {
        GuidePage viewer = CatalogueTest.open(GuidePage.class, new Intent().putExtra("sayid", "1"));
        Gallery pictures = viewer.findViewById(R.id.gallery);
        Ui.idleUntil(() -> pictures.getAdapter().getCount() == 3, 10000);
        pictures.setSelection(2);
        // Idles past the picture change so that any delayed navigation would have fired; none must
        // start and the viewer must stay open.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertTrue(!viewer.isFinishing());
    }

    @Test
    public void theOwnFeedsCoverIsChangedFromADevicePicture() throws Exception {
        ShuoShuo feed = CatalogueTest.open(ShuoShuo.class, new Intent().putExtra("other_id", "1"));
        assertEquals("WO的动态", AccountTest.text(feed, R.id.page_name));
        feed.changeCover(null);
        Intent ask = shadowOf(feed).getNextStartedActivity();
        SelectPicActivity picker = CatalogueTest.open(SelectPicActivity.class, ask);
        // Runs before the picker lists folders, since the taps below choose folder 0 and grid cell
        // 0.
        String photo = MineTest.photos(1)[0];
        picker.findViewById(R.id.btn_photo_select).performClick();
        android.widget.ListView folders = picker.findViewById(R.id.listView);
        folders.performItemClick(null, 0, 0);
        ((android.widget.GridView) picker.findViewById(R.id.photo_grid)).performItemClick(null, 0, 0);
        Ui.idleUntil(picker::isFinishing, 10000);
        // The new cover is saved both in local preferences and in member 1's server record, and
        // the two paths must match.
        String cover = feed.getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE).getString("shuoshuo_cover", "");
        assertTrue(cover.startsWith("data/"));
        assertEquals(cover, AccountTest.state().getJSONObject("members").getJSONObject("1").getString("shuoshuo_cover"));
        // Hands the picker's result code back to the feed, which then shows its custom toast view
        // rather than plain text.
        shadowOf(feed).receiveResult(ask, shadowOf(picker).getResultCode(), null);
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("我的动态封面更新成功", ((TextView) toast.findViewById(R.id.toast_text)).getText().toString());
        assertTrue(photo.length() > 0);
    }

    @Test
    public void theTemplatePageShowsItsTitle() {
        ZZMoBanThread page = CatalogueTest.open(ZZMoBanThread.class, new Intent());
        assertEquals("关于我们", AccountTest.text(page, R.id.page_name));
    }
}
