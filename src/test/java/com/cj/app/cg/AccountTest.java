/*
 * Drives the account screens under Robolectric, with Server started before each test. The tests
 * act as a member would, typing into fields and calling the screens' click handlers. They then
 * check toasts, started intents and what the server saved, which state reads from its state.json.
 * smsCode reads verification codes from that same file. Logins come from LoginTest and screens
 * mostly open through CatalogueTest. A result from one screen to another is handed over with
 * receiveResult, because Robolectric records started activities but never runs onActivityResult by
 * itself.
 */
package com.cj.app.cg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, passwords, the Me tab, member info, addresses, points record, settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void setUp() throws Exception {
        Server.start();
    }

    /**
     * Sets the text directly without key events; text watchers on the field still see the change.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reading the server's file lets a test check what a call actually stored, not just what the
     * screen shows.
     */
    static JSONObject state() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Server.data.resolve("state.json")), "UTF-8"));
    }

    /** Writes the stand-in's state back, as its back office would change it. */
    static void save(JSONObject state) throws Exception {
        Files.write(Server.data.resolve("state.json"), state.toString().getBytes("UTF-8"));
    }

    /** The last code the SMS stand-in was asked to send, as a person reads it in its log. */
    static String smsCode(String mobile) throws Exception {
        // The newest entry is the last in the sms array; an empty array makes getJSONObject(-1)
        // throw JSONException. The mobile check stops a test from reading a code sent to another
        // number.
        JSONArray sms = state().getJSONArray("sms");
        JSONObject last = sms.getJSONObject(sms.length() - 1);
        assertEquals(mobile, last.getString("phonenum"));
        return last.getString("msg");
    }

    @Test
    public void aNewMemberRegistersWithTheTextedCode() throws Exception {
        Register reg = CatalogueTest.open(Register.class, new Intent());
        type(reg, R.id.mobile, "13900000001");
        // 13900000001 is the phone of the member that later tests log in as user, so this send is
        // refused as already registered.
        reg.send_yzm(null);
        GoodInfoTest.toast("该手机号已注册");
        type(reg, R.id.mobile, "13800000009");
        reg.send_yzm(null); // the send throttle resets after a refusal
        // The code button shows a seconds countdown only after the send is accepted, so its
        // appearing means an SMS was requested.
        Ui.idleUntil(() -> text(reg, R.id.code_btn).contains("秒"), 10000);
        String code = smsCode("13800000009");
        type(reg, R.id.yzm, code);
        // With the nickname empty the length toast comes up, even though both password fields are
        // still blank.
        type(reg, R.id.nickname, "");
        reg.sub_register(null);
        assertEquals("用户名长度2-8位", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.nickname, "newbie");
        type(reg, R.id.password, "secret1");
        type(reg, R.id.password_again, "secret1");
        reg.sub_register(null);
        GoodInfoTest.toast("恭喜你，注册成功");
        // Result code 1 reports success to the opener. user_id 4 in the preferences shows the new
        // member was logged in under the id the server gave.
        assertEquals(1, shadowOf(reg).getResultCode());
        SharedPreferences pre = reg.getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
        assertEquals("4", pre.getString("user_id", ""));
        // The agreement reaches WebActivity as an html extra, so the test waits for that start
        // rather than for a page.
        reg.SeeProtocal(null);
        Ui.idleUntil(() -> shadowOf(reg).peekNextStartedActivity() != null, 10000);
        Intent agreement = shadowOf(reg).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), agreement.getComponent().getClassName());
        assertTrue(agreement.getStringExtra("html").contains("用户协议"));
    }

    @Test
    public void aForgottenPasswordIsResetAndTheNewOneLogsIn() throws Exception {
        FindPassword find = CatalogueTest.open(FindPassword.class, new Intent());
        type(find, R.id.mobile, "13900000001");
        find.send_yzm(null);
        Ui.idleUntil(() -> text(find, R.id.code_btn).contains("秒"), 10000);
        type(find, R.id.yzm, smsCode("13900000001"));
        type(find, R.id.password, "654321");
        type(find, R.id.password_again, "654321");
        find.sub_register(null);
        Ui.idleUntil(find::isFinishing, 10000);
        // Login finishes only on an accepted password, so this shows the reset reached the server.
        Login login = LoginTest.submit("user", "654321");
        Ui.idleUntil(login::isFinishing, 10000);
    }

    @Test
    public void thePasswordChangesOnlyWithTheOldOne() throws Exception {
        LoginTest.logIn("user");
        ChangePassword change = CatalogueTest.open(ChangePassword.class, new Intent());
        // 000000 is not the member's password, so the change is refused; 123456, the real one,
        // then lets it through.
        type(change, R.id.old_password, "000000");
        type(change, R.id.password, "abcdef");
        type(change, R.id.password_again, "abcdef");
        change.sub_register(null);
        GoodInfoTest.toast("原密码错误");
        type(change, R.id.old_password, "123456");
        change.sub_register(null);
        GoodInfoTest.toast("密码修改成功");
        Login login = LoginTest.submit("user", "abcdef");
        Ui.idleUntil(login::isFinishing, 10000);
    }

    @Test
    public void withNoNetworkTheFormsLetGoAndARefusedCodeIsSaid() throws Exception {
        Register reg = CatalogueTest.open(Register.class, new Intent());
        type(reg, R.id.mobile, "13800000009");
        // From here until Server.point(Server.port) every call the app makes is expected to fail.
        // After each one the test requires that no dialog is left showing.
        Server.point(1);
        reg.send_yzm(null);
        Ui.dialogGone();
        reg.SeeProtocal(null);
        Ui.dialogGone();
        Server.point(Server.port);
        reg.send_yzm(null); // nothing went out, so no minute's wait
        Ui.idleUntil(() -> text(reg, R.id.code_btn).contains("秒"), 10000);

        FindPassword find = CatalogueTest.open(FindPassword.class, new Intent());
        type(find, R.id.mobile, "13800000009");
        find.send_yzm(null);
        // FindPassword refuses a number with no account, where Register refused one that had an
        // account.
        GoodInfoTest.toast("该手机号未注册");
        type(find, R.id.mobile, "13900000001");
        type(find, R.id.password, "654321");
        type(find, R.id.password_again, "654321");
        Server.point(1);
        find.send_yzm(null);
        Ui.dialogGone();
        // No SMS went out, so the code field is filled from the activity's own checkcode field to
        // let the submit reach its failing call.
        type(find, R.id.yzm, find.checkcode);
        find.sub_register(null);
        Ui.dialogGone();

        Server.point(Server.port);
        LoginTest.logIn("user");
        ChangePassword change = CatalogueTest.open(ChangePassword.class, new Intent());
        type(change, R.id.old_password, "123456");
        type(change, R.id.password, "abcdef");
        type(change, R.id.password_again, "abcdef");
        Server.point(1);
        change.sub_register(null);
        Ui.dialogGone();
        // A call that reaches no server ends in the same toast as a reply that cannot be read as
        // data.
        assertEquals("接口返回数据格式出错", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The user name is filled only once the member info arrives, so a non-empty name means the
     * screen has loaded.
     */
    static UserCenter me() throws Exception {
        UserCenter me = CatalogueTest.open(UserCenter.class, new Intent());
        Ui.idleUntil(() -> text(me, R.id.user_name).length() > 0, 10000);
        return me;
    }

    @Test
    public void theMeTabShowsTheMemberSignsInOnceADayAndLogsThePoints() throws Exception {
        UserCenter guest = CatalogueTest.open(UserCenter.class, new Intent());
        // Without a login the guest panel shows, and clicking it starts Login.
        assertEquals(View.VISIBLE, guest.findViewById(R.id.guest_lin).getVisibility());
        guest.findViewById(R.id.guest_lin).performClick();
        assertEquals(Login.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        LoginTest.logIn("user");
        UserCenter me = me();
        // The user member starts with 500.00 balance and 100 points. The check-in adds 5 points,
        // giving 105, and a second check-in on the same day is refused.
        assertEquals("余额:¥500.00", text(me, R.id.sex_tv));
        assertEquals("积分:100", text(me, R.id.credit_tv));
        assertEquals(View.VISIBLE, me.findViewById(R.id.user_role_menu).getVisibility());
        me.findViewById(R.id.daka_btn).performClick();
        GoodInfoTest.toast("打卡成功");
        assertEquals("积分:105", text(me, R.id.credit_tv));
        me.findViewById(R.id.daka_btn).performClick();
        assertEquals("今天已经打过卡了。", ShadowToast.getTextOfLatestToast());

        CreditRecord record = CatalogueTest.open(CreditRecord.class, new Intent());
        ListView rows = record.findViewById(R.id.listView);
        // The record has exactly one row, the +5 from that check-in.
        Ui.idleUntil(() -> rows.getAdapter().getCount() == 1, 10000);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("每日签到", CatalogueTest.text(row, R.id.content));
        assertEquals("+5", CatalogueTest.text(row, R.id.credit_num));

        me.goSettings(null);
        Settings settings = CatalogueTest.follow(me, Settings.class);
        assertEquals("v1.0", text(settings, R.id.version_num));
        settings.findViewById(R.id.password_lin).performClick();
        assertEquals(ChangePassword.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theShopOwnerGetsTheShopMenu() throws Exception {
        // Logging in as shop swaps the member menu for the shop menu, adds the add-goods button
        // and shows the shop's name.
        LoginTest.logIn("shop");
        UserCenter me = me();
        assertEquals(View.VISIBLE, me.findViewById(R.id.shop_role_menu).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.user_role_menu).getVisibility());
        assertEquals(View.VISIBLE, me.findViewById(R.id.add_goods_btn).getVisibility());
        assertEquals("财购自营店", text(me, R.id.user_name));
    }

    @Test
    public void anExpiredKeyIsSaidAndTheShopMenuStillOpensTheShop() throws Exception {
        // logIn returns the app's preferences. Overwriting key there makes every later call carry
        // a key the server rejects.
        LoginTest.logIn("shop").edit().putString("key", "expired").commit();
        UserCenter me = CatalogueTest.open(UserCenter.class, new Intent());
        GoodInfoTest.toast("请登录");
        // goMyShopInfo still starts the shop screen with shop_id 1, even though the profile call
        // was refused.
        me.goMyShopInfo(null);
        assertEquals("1", shadowOf(me).getNextStartedActivity().getStringExtra("shop_id"));
        // Clearing the recorded toasts keeps the earlier login toast from passing the check meant
        // for UserInfo.
        ShadowToast.reset();
        CatalogueTest.open(UserInfo.class, new Intent());
        GoodInfoTest.toast("请登录");
    }

    /**
     * Returns member 1's sex as the server stored it, or -1 if the file or field can't be read, so
     * a wait on it just keeps going.
     */
    static int sex() {
        try {
            return state().getJSONObject("members").getJSONObject("1").getInt("member_sex");
        } catch (Exception e) {
            return -1;
        }
    }

    static void pick(String name) throws Exception {
        // Waits for a showing dialog whose dialoglist has rows. It then builds each row with
        // getView and clicks the first whose item_tv text equals name.
        Ui.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialoglist) != null
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialoglist)).getAdapter().getCount() > 0, 10000);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d.findViewById(R.id.dialoglist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (CatalogueTest.text(item, R.id.item_tv).equals(name)) {
                // The clicked row's position and id are both given as i.
                list.performItemClick(item, i, i);
                return;
            }
        }
        // A name that is not in the list fails the test, rather than leaving the dialog
        // unanswered.
        throw new AssertionError(name + " not offered");
    }

    @Test
    public void profileEditsSexTrueNameAndAnAddressThenLogsOut() throws Exception {
        LoginTest.logIn("user");
        ActivityController<UserInfo> c = org.robolectric.Robolectric.buildActivity(UserInfo.class, new Intent()).setup();
        UserInfo info = c.get();
        Ui.idleUntil(() -> text(info, R.id.tel).equals("13900000001"), 10000);
        // setSex is given the row that holds the sex field, which is why the field's parent is
        // passed.
        info.setSex((View) info.findViewById(R.id.sex).getParent());
        pick("女");
        // Choosing 女 is saved on the server as member_sex 2.
        Ui.idleUntil(() -> sex() == 2, 10000);

        info.setTrueName(null);
        Intent ask = shadowOf(info).getNextStartedActivity();
        MyPost post = CatalogueTest.open(MyPost.class, ask);
        type(post, R.id.my_content_et, "张小三");
        post.findViewById(R.id.sub_btn).performClick();
        Ui.idleUntil(post::isFinishing, 10000);
        // MyPost's result code and intent are handed to UserInfo by hand; only then does the true
        // name show.
        shadowOf(info).receiveResult(ask, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        assertEquals("张小三", text(info, R.id.truename));

        info.setAddressInfo(null);
        ask = shadowOf(info).getNextStartedActivity();
        MyAddrDetail addr = CatalogueTest.open(MyAddrDetail.class, ask);
        type(addr, R.id.consigneeEt, "张小三");
        type(addr, R.id.telEt, "13900000001");
        type(addr, R.id.detailAddrEt, "天河路100号");
        addr.findViewById(R.id.regionTv).performClick();
        pick("广东");
        pick("广州市");
        pick("天河区");
        addr.findViewById(R.id.sub_btn).performClick();
        GoodInfoTest.toast("收货地址添加成功");
        JSONObject saved = new JSONObject(shadowOf(addr).getResultIntent().getStringExtra("strJson"));
        assertEquals("1", saved.getString("address_id"));
        // The three-level region is saved as its last level's area_id, 291, and this first address
        // gets address_id 1.
        assertEquals("291", saved.getString("area_id"));
        shadowOf(info).receiveResult(ask, shadowOf(addr).getResultCode(), shadowOf(addr).getResultIntent());
        assertEquals("天河路100号", text(info, R.id.address_info_tv));

        // Opening the form with the saved JSON as addr_ret makes it edit that address. The server
        // still holds one address afterwards, now with the new street.
        MyAddrDetail edit = CatalogueTest.open(MyAddrDetail.class, new Intent().putExtra("addr_ret", saved.toString()));
        type(edit, R.id.detailAddrEt, "天河路200号");
        edit.findViewById(R.id.sub_btn).performClick();
        GoodInfoTest.toast("收货地址修改成功");
        assertEquals(1, state().getJSONArray("addresses").length());
        assertTrue(state().getJSONArray("addresses").toString().contains("天河路200号"));

        info.loginOut(null);
        // Logging out needs the confirm button; after it, user_id in the preferences is emptied.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals("已注销账号", ShadowToast.getTextOfLatestToast());
        assertEquals("", info.getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE).getString("user_id", ""));
    }

    @Test
    public void aPictureFromTheDeviceBecomesTheAvatar() throws Exception {
        // The picker lists folders of pictures on external storage. A copy of a server image is
        // placed under DCIM/Camera so that a folder named Camera comes first. The source path is
        // relative to the working directory.
        java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        java.nio.file.Path photo = new java.io.File(dir, "me.png").toPath();
        Files.copy(java.nio.file.Paths.get("stubs/server/img/g3_0.png"), photo, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        LoginTest.logIn("user");
        ActivityController<UserCenter> c = org.robolectric.Robolectric.buildActivity(UserCenter.class, new Intent()).setup();
        UserCenter me = c.get();
        Ui.idleUntil(() -> text(me, R.id.user_name).length() > 0, 10000);
        me.changeAvatar(null);
        Intent ask = shadowOf(me).getNextStartedActivity();
        SelectPicActivity picker = CatalogueTest.open(SelectPicActivity.class, ask);
        picker.findViewById(R.id.btn_photo_select).performClick();
        ListView folders = picker.findViewById(R.id.listView);
        assertEquals("Camera", CatalogueTest.text(folders.getAdapter().getView(0, null, folders), R.id.pic_dir_name));
        // The first folder and then its first photo are chosen. Choosing uploads at once, with a
        // toast and result code 1.
        folders.performItemClick(null, 0, 0);
        android.widget.GridView grid = picker.findViewById(R.id.photo_grid);
        grid.performItemClick(null, 0, 0);
        GoodInfoTest.toast("头像修改成功");
        assertEquals(1, shadowOf(picker).getResultCode());
        String avatar = state().getJSONObject("members").getJSONObject("1").getString("member_avatar");
        // The server keeps the upload under data/ and records that path on member 1. The stored
        // bytes must equal the picked file.
        assertTrue(avatar.startsWith("data/"));
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(photo), Files.readAllBytes(Server.data.resolve(avatar))));
        shadowOf(me).receiveResult(ask, 1, null);
        // Pausing and resuming makes UserCenter load the member again. The avatar then lands in
        // imgCache under web_root plus its path, the URL it was fetched from.
        c.pause().resume();
        Ui.idleUntil(() -> com.cj.app.cg.util.Sys_Config.imgCache.containsKey(com.cj.app.cg.util.Sys_Config.web_root + avatar), 10000);
    }
}
