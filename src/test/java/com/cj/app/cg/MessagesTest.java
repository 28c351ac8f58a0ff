/*
 * Covers the messaging screens while logged in as "user": the recent-chat list, chat polling and
 * sending, the goods link card, push handling in GeTuiReceiver, system notices, the paged message
 * board and feedback. Server-side effects are checked through AccountTest.state() and
 * CartOrderTest.call. Replies from the other side are simulated with reply(). Static settings
 * changed by a test, such as Sys_Config.pageSize and GeTuiReceiver's counters, are set or restored
 * inside that test.
 */
package com.cj.app.cg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import com.cj.app.cg.adapter.ArticleListAdapter;
import com.cj.app.cg.adapter.RecentChatAdapter;
import com.cj.app.cg.lib.PullToRefreshView;
import com.cj.app.cg.service.GeTuiReceiver;
import com.cj.app.cg.util.Sys_Config;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Chats, pushes, system messages, the message board and feedback. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    @Before
    public void setUp() throws Exception {
        Server.start();
        // The login preferences go into the shared static CartOrderTest.pre; later tests edit its
        // key to get the server to refuse requests.
        CartOrderTest.pre = LoginTest.logIn("user");
    }

    /** A field of the last chat message the stand-in holds. */
    static String lastChat(String field) {
        // Any failure returns "" instead of throwing: no state, an empty chats array (index -1) or
        // a missing field. This lets idleUntil keep polling until the message arrives.
        try {
            JSONArray chats = AccountTest.state().getJSONArray("chats");
            return chats.getJSONObject(chats.length() - 1).getString(field);
        } catch (Exception e) {
            return "";
        }
    }

    /** The shop owner answers, as the other side's app does. */
    static void reply(String text) throws Exception {
        // Sends from member 2 to member 1, the reverse of the direction the app's own messages go,
        // with an empty goods_id.
        CartOrderTest.call("act=member_chat&op=chat_add", "from_member_id", "2", "to_member_id", "1", "msg_content", text, "goods_id", "");
    }

    @Test
    public void recentChatsListConversationsWithTheirUnreadCounts() throws Exception {
        RecentChat recent = CatalogueTest.open(RecentChat.class, new Intent());
        ListView list = recent.findViewById(R.id.listView);
        // Two conversations are expected: the system notice row first, then the shop.
        Ui.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000);
        View system = list.getAdapter().getView(0, null, list);
        assertEquals("系统通知", CatalogueTest.text(system, R.id.title));
        View shop = list.getAdapter().getView(1, null, list);
        assertEquals("shop", CatalogueTest.text(shop, R.id.title));
        assertEquals("今天下单明天发货", CatalogueTest.text(shop, R.id.content));
        // The shop row shows its last message and 2 unread.
        assertEquals("2", CatalogueTest.text(shop, R.id.msg_num));
        // Clicking the shop row opens a chat with friendId 2; clicking row 0 opens MessageCenter
        // instead.
        list.performItemClick(shop, 1, 1);
        Intent chat = shadowOf(recent).getNextStartedActivity();
        assertEquals("2", chat.getStringExtra("friendId"));
        list.performItemClick(system, 0, 0);
        assertEquals(MessageCenter.class.getName(), shadowOf(recent).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aChatShowsBothSidesSendsAndKeepsPollingAfterComingBack() throws Exception {
        ActivityController<Chat> c = Robolectric.buildActivity(Chat.class,
                new Intent().putExtra("friendId", "2").putExtra("nickname", "shop")).setup();
        Chat chat = c.get();
        ListView list = chat.findViewById(R.id.letterListView);
        // Three earlier messages load. Row 0 is the member's own message, shown in mine_content.
        Ui.idleUntil(() -> list.getAdapter().getCount() == 3, 10000);
        assertEquals("请问T恤有XL码吗？", CatalogueTest.text(list.getAdapter().getView(0, null, list), R.id.mine_content));
        // Opening the chat marks its messages read, so the unread count for member 1 drops to 0.
        assertEquals("0", CartOrderTest.call("act=index&op=msg_num", "to_member_id", "1").getString("count"));
        // An empty message is refused at once, before any request.
        chat.sendLetter(null);
        assertEquals("聊天内容不能为空", ShadowToast.getTextOfLatestToast());
        AccountTest.type(chat, R.id.letter_content_et, "好的，我下单了");
        chat.sendLetter(null);
        Ui.idleUntil(() -> lastChat("body").equals("好的，我下单了"), 10000);
        // The chat must keep polling after a pause and resume. Rows go from 3 to 4 after the
        // member's own message and to 5 once the reply arrives, and the reply shows in
        // target_content, the other side's field.
        c.pause().resume(); // e.g. back from a goods page
        reply("已发货");
        Ui.idleUntil(() -> list.getAdapter().getCount() == 5, 15000);
        assertEquals("已发货", CatalogueTest.text(list.getAdapter().getView(4, null, list), R.id.target_content));
        c.pause();
    }

    @Test
    public void theGoodsLinkCarriesItsGoodsAndOpensIt() throws Exception {
        // The goods card is passed in as JSON plus a site URL. With these extras, goods_info_lin
        // is shown above the chat.
        JSONObject goods = new JSONObject().put("goods_id", "6").put("goods_name", "智能手机X1").put("goods_price", "1999.00")
                .put("goods_image", Sys_Config.web_root + "img/g6_0.png");
        String url = Sys_Config.web_root + "mobile/index.php?act=goods&op=goods_detail&goods_id=6";
        ActivityController<Chat> c = Robolectric.buildActivity(Chat.class, new Intent().putExtra("friendId", "2")
                .putExtra("nickname", "shop").putExtra("goods_json", goods.toString()).putExtra("goods_siteurl", url)).setup();
        Chat chat = c.get();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.goods_info_lin).getVisibility());
        ListView list = chat.findViewById(R.id.letterListView);
        Ui.idleUntil(() -> list.getAdapter().getCount() == 3, 10000);
        chat.sendGoodLink(null);
        Ui.idleUntil(() -> lastChat("goods_id").equals("6"), 10000);
        // The sent link is row 3, after the three earlier messages. Clicking it, even with a null
        // view, opens goods 6.
        list.performItemClick(null, 3, 3);
        assertEquals("6", shadowOf(chat).getNextStartedActivity().getStringExtra("goods_id"));
        c.pause();
    }

    static void push(Context ctx, String from, String to) {
        // The payload is four fields joined by Sys_Config.message_sep: sender name, text, sender
        // id and receiver id.
        String payload = String.join(Sys_Config.message_sep, "shop", "有新消息", from, to);
        // Action 10001 and the payload bytes are handed straight to onReceive, without any
        // broadcast.
        Intent push = new Intent("com.igexin.sdk.action.com.cj.app.cg").putExtra("action", 10001).putExtra("payload", payload.getBytes());
        new GeTuiReceiver().onReceive(ctx, push);
    }

    @Test
    public void aPushNotifiesItsMemberOutsideTheChatOnly() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // These static fields keep their values from earlier pushes, so they are cleared first.
        GeTuiReceiver.msg_count = 0;
        GeTuiReceiver.no_read_man_count = 0;
        GeTuiReceiver.cur_from_uid = "";
        // A push meant for member 3 gives no notification, but the receiver's broadcast is still
        // sent.
        push(app, "2", "3"); // for another member
        assertEquals(0, shadowOf(nm).size());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> GeTuiReceiver.broad_action.equals(i.getAction())));
        // While Chat.ifInChat is true, even a push for the logged-in member gives no notification.
        // Once it is false, one notification appears, and it opens Chat with friendId 2.
        Chat.ifInChat = true;
        push(app, "2", "1");
        assertEquals(0, shadowOf(nm).size());
        Chat.ifInChat = false;
        push(app, "2", "1");
        assertEquals(1, shadowOf(nm).size());
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Chat.class.getName(), open.getComponent().getClassName());
        assertEquals("2", open.getStringExtra("friendId"));
    }

    @Test
    public void eachNotificationOpensTheChatOfItsOwnPush() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After the first notification has been read, a push from member 3 must give a content
        // intent with friendId 3, not the earlier one reused.
        GeTuiReceiver.cur_from_uid = "";
        push(app, "2", "1");
        Intent first = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Setting up the chat and pausing it stands for reading the message and leaving.
        Robolectric.buildActivity(Chat.class, first).setup().pause(); // read, then back
        push(app, "3", "1");
        Intent second = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("3", second.getStringExtra("friendId"));
    }

    @Test
    public void systemMessagesAreListed() throws Exception {
        MessageCenter center = CatalogueTest.open(MessageCenter.class, new Intent());
        ListView list = center.findViewById(R.id.letterListView);
        Ui.idleUntil(() -> list.getAdapter().getCount() == 2, 10000);
        assertEquals("双十二活动预告", CatalogueTest.text(list.getAdapter().getView(0, null, list), R.id.title));
    }

    @Test
    public void theBoardShowsAllOrMinePageByPageAndTakesNewPosts() throws Exception {
        // With one post per page, the second post only appears after a footer load. The finally
        // block puts the static size back to 10.
        Sys_Config.pageSize = 1;
        try {
            MessageBoard board = CatalogueTest.open(MessageBoard.class, new Intent());
            ListView list = board.findViewById(R.id.listView);
            Ui.idleUntil(() -> list.getAdapter().getCount() == 1, 10000);
            // Loading the next page must append to the list, taking it from 1 row to 2.
            board.onFooterRefresh(board.findViewById(R.id.main_pull_refresh_view));
            Ui.idleUntil(() -> list.getAdapter().getCount() == 2, 10000);
            View mine = list.getAdapter().getView(1, null, list);
            assertEquals("好的，下周上新。", CatalogueTest.text(mine, R.id.comment_reply));
            board.findViewById(R.id.head_right_btn).performClick();
            // Follows the activity started by head_right_btn.
            MessageBoardAdd add = CatalogueTest.follow(board, MessageBoardAdd.class);
            add.findViewById(R.id.sub_btn).performClick();
            // Posts shorter than 6 characters are refused before any request; here the content is
            // still empty.
            assertEquals("至少填写6个字", ShadowToast.getTextOfLatestToast());
            AccountTest.type(add, R.id.content_et, "希望多些茶叶品种");
            add.findViewById(R.id.sub_btn).performClick();
            GoodInfoTest.toast("留言发表成功.");
            // The mine tab must show only the new post.
            board.findViewById(R.id.head_tab_right).performClick(); // mine
            Ui.idleUntil(() -> list.getAdapter().getCount() == 1
                    && CatalogueTest.text(list.getAdapter().getView(0, null, list), R.id.content).equals("希望多些茶叶品种"), 10000);
        } finally {
            Sys_Config.pageSize = 10;
        }
    }

    @Test
    public void failedOrRefusedMessagesAreSaidAndTheScreensLetGo() throws Exception {
        Sys_Config.pageSize = 1;
        try {
            MessageBoard board = CatalogueTest.open(MessageBoard.class, new Intent());
            ListView list = board.findViewById(R.id.listView);
            PullToRefreshView pull = board.findViewById(R.id.main_pull_refresh_view);
            Ui.idleUntil(() -> list.getAdapter().getCount() == 1, 10000);
            // With the server pointed at 1, the footer load fails and its spinner must stop. After
            // the port is restored, a second pull must still load page 2.
            Server.point(1);
            Ui.pullFooter(pull);
            Ui.idleUntil(() -> !Ui.spinning(pull), 10000);
            Server.point(Server.port);
            Ui.pullFooter(pull);
            Ui.idleUntil(() -> list.getAdapter().getCount() == 2, 10000);
        } finally {
            Sys_Config.pageSize = 10;
        }
        MessageBoardAdd add = CatalogueTest.open(MessageBoardAdd.class, new Intent());
        AccountTest.type(add, R.id.content_et, "希望多些茶叶品种");
        Server.point(1);
        add.findViewById(R.id.sub_btn).performClick();
        // The failed post's progress dialog must close, and the screen stays usable.
        Ui.dialogGone();
        MessageCenter center = CatalogueTest.open(MessageCenter.class, new Intent());
        Ui.dialogGone();
        PullToRefreshView notices = center.findViewById(R.id.main_pull_refresh_view);
        // A header refresh on the notices must also stop spinning when its request fails.
        notices.headerRefreshing();
        Ui.idleUntil(() -> !Ui.spinning(notices), 10000);
        ActivityController<Chat> c = Robolectric.buildActivity(Chat.class,
                new Intent().putExtra("friendId", "2").putExtra("nickname", "shop")).setup();
        AccountTest.type(c.get(), R.id.letter_content_et, "在吗");
        c.get().sendLetter(null);
        GoodInfoTest.toast("消息发送失败，请重试");
        c.pause();
        Server.point(Server.port);

        // An unknown key is refused by the server. Both forms then show the login toast and stay
        // open, as checked below.
        CartOrderTest.pre.edit().putString("key", "expired").commit();
        // Clearing earlier toasts makes sure the check below sees a toast raised by this click.
        ShadowToast.reset();
        add.findViewById(R.id.sub_btn).performClick();
        GoodInfoTest.toast("请登录");
        FeedBack feedback = CatalogueTest.open(FeedBack.class, new Intent());
        AccountTest.type(feedback, R.id.content_et, "页面加载有点慢，请优化");
        ShadowToast.reset();
        feedback.findViewById(R.id.sub_btn).performClick();
        GoodInfoTest.toast("请登录");
        assertFalse(add.isFinishing() || feedback.isFinishing());
        // A reply with no datas field must raise the format-error toast when the board opens.
        Server.replyWithoutDatas();
        CatalogueTest.open(MessageBoard.class, new Intent());
        GoodInfoTest.toast("接口返回数据格式出错");
    }

    @Test
    public void aRecycledConversationRowShowsNoOtherAvatar() throws Exception {
        // Each adapter's row is built once, given an image by hand, then passed back as
        // convertView for an item with no picture. The image must be cleared, so a recycled row
        // never keeps another row's picture.
        JSONArray rows = new JSONArray().put(new JSONObject().put("member_info", new JSONObject().put("member_avatar", "")));
        RecentChatAdapter adapter = new RecentChatAdapter(RuntimeEnvironment.getApplication(), rows);
        View row = adapter.getView(0, null, null);
        ((ImageView) row.findViewById(R.id.portrait)).setImageResource(R.drawable.guide1);
        adapter.getView(0, row, null);
        assertNull(((ImageView) row.findViewById(R.id.portrait)).getDrawable());
        ArticleListAdapter articles = new ArticleListAdapter(RuntimeEnvironment.getApplication());
        articles.addObject(new JSONObject().put("title", "新品上架"));
        View article = articles.getView(0, null, null);
        ((ImageView) article.findViewById(R.id.image)).setImageResource(R.drawable.guide1);
        articles.getView(0, article, null);
        assertNull(((ImageView) article.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void feedbackIsSentWhenItSaysSomething() throws Exception {
        FeedBack feedback = CatalogueTest.open(FeedBack.class, new Intent());
        feedback.findViewById(R.id.sub_btn).performClick();
        assertEquals("至少填写6个字", ShadowToast.getTextOfLatestToast());
        AccountTest.type(feedback, R.id.content_et, "页面加载有点慢，请优化");
        feedback.findViewById(R.id.sub_btn).performClick();
        GoodInfoTest.toast("发表成功,感谢您的宝贵建议.");
        // The first saved advice must hold the typed text.
        assertEquals("页面加载有点慢，请优化", AccountTest.state().getJSONArray("advices").getJSONObject(0).getString("content"));
    }
}
