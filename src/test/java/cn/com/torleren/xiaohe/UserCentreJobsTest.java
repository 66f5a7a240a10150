/*
 * Exercises each row of the user centre against the server that AppRunner.post reaches: tests seed
 * state for a new user with post calls, then start the app, log in and tap a row through open.
 * Fragments are found by tag, and shown counts one as present only once it is resumed, so every
 * tap and back waits on that. rows reads a RecyclerView after its adapter holds the expected count
 * plus a footer, and back lets the rebuilt page's requests run for a second before returning. The
 * main field is set by open and read by shown, so open must run before the other view helpers in a
 * test.
 */
package cn.com.torleren.xiaohe;

import static cn.com.torleren.xiaohe.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.Adapter.CouponRecordAdapter;
import cn.com.torleren.xiaohe.Adapter.PlayRecordAdapter;
import cn.com.torleren.xiaohe.Buy.VipActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The user centre's jobs (issue 13), each reached from Home's userCenter icon after logging in:
 * messages, orders and credit, coupons, VIP, free VIP by sharing, purchases, favourites, history.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCentreJobsTest {
    @Rule public final AppRunner.Windows windows = new AppRunner.Windows();
    /**
     * Set by open; shown, tap and back all read it, so they only work after open has run.
     */
    private MainActivity main;

    /** A new user: {phone, userId}; password 123456. */
    private static String[] userWithId() throws Exception {
        // Logging in on the server with the fixed password gives the userId that the seeding posts
        // need.
        String phone = newUser();
        return new String[]{phone, data(post("login/login", "memberName=" + phone + "&memberPwd=123456")).getString("userId")};
    }

    private static JSONObject data(String body) throws Exception {
        // Only the data object of the JSON reply; org.json throws JSONException when the reply has
        // none.
        return new JSONObject(body).getJSONObject("data");
    }

    /** Starts the app, logs in, opens the user centre from Home and taps one of its rows. */
    private Fragment open(String phone, int row, String tag) {
        main = start();
        login(main, phone, "123456");
        click(main.findViewById(R.id.userCenter));
        // The row's fragment is looked up by tag in main's fragment manager once the UserFragment
        // view is resumed.
        return tap(shown("UserFragment").getView().findViewById(row), tag);
    }

    /** Taps v and waits for the fragment it opens. */
    private Fragment tap(View v, String tag) {
        click(v);
        waitFor(() -> shown(tag) != null);
        return shown(tag);
    }

    private Fragment shown(String tag) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that is added but not yet resumed, or already paused, counts as absent, so
        // waits end only once its view is live.
        return f != null && f.isResumed() ? f : null;
    }

    /** Goes back to the page tagged tag and gives the requests its rebuilt view sends a second to come back. */
    private Fragment back(String tag) {
        main.onBackPressed();
        waitFor(() -> shown(tag) != null);
        // waitFor gets a deadline 1000 ms of wall-clock time ahead, giving the rebuilt view's
        // requests that long before the fragment is returned.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        return shown(tag);
    }

    /** The list's rows once count rows (besides the footer) have come, laid out: texts of each. */
    private static List<String> rows(Fragment f, int list, int count) {
        RecyclerView rv = f.getView().findViewById(list);
        // The adapter count includes one footer, so three items means getItemCount() is 4; count 0
        // waits for the footer alone.
        waitFor(() -> rv.getAdapter().getItemCount() == count + 1);
        // 100 ms of looper time lets the RecyclerView lay out the new items before its children
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> out = new ArrayList<>();
        // The last child is dropped as the footer only when more children than count are laid out:
        // count 3 with 4 children reads 3 rows, with 3 children all 3. Each row becomes its texts
        // joined by spaces.
        for (int i = 0; i < rv.getChildCount() - (count < rv.getChildCount() ? 1 : 0); i++) out.add(String.join(" ", texts(rv.getChildAt(i))));
        return out;
    }

    private static View row(Fragment f, int list, int i) {
        // Child index is the laid-out position, which matches the adapter position while the list
        // is unscrolled.
        return ((RecyclerView) f.getView().findViewById(list)).getChildAt(i);
    }

    private static void toastIs(String text) {
        // Waits for the latest toast instead of reading it once, since the toast can follow a
        // server reply.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The player is identified only by its avId and aId arguments; rows from purchases and
     * favourites pass "0" as aId.
     */
    private static void assertPlayer(Fragment player, String avId, String aId) {
        assertEquals(avId, player.getArguments().getString("avId"));
        assertEquals(aId, player.getArguments().getString("aId"));
    }

    @Test
    public void messagesListReadAllClearAndDetail() throws Exception {
        // A new user's message list has three rows, each with its unread marker visible.
        Fragment f = open(newUser(), R.id.message, "MessageFragment");
        List<String> list = rows(f, R.id.recycler, 3);
        assertTrue(list.get(0), list.get(0).startsWith("活动通知"));
        for (int i = 0; i < 3; i++) assertEquals(View.VISIBLE, row(f, R.id.recycler, i).findViewById(R.id.status).getVisibility());

        // Opening the first message and returning marks only that row read; row 1 keeps its
        // marker.
        Fragment detail = tap(row(f, R.id.recycler, 0), "MessageDetailFragment");
        waitFor(() -> texts(detail.getView()).contains("2024-05-15 09:00:00"));
        assertTrue(texts(detail.getView()).contains("亲子朗读大赛开始报名啦。"));
        f = back("MessageFragment");
        rows(f, R.id.recycler, 3);
        assertEquals(View.GONE, row(f, R.id.recycler, 0).findViewById(R.id.status).getVisibility());
        assertEquals(View.VISIBLE, row(f, R.id.recycler, 1).findViewById(R.id.status).getVisibility());

        // The view tagged remark marks all messages read; the wait ends once row 1's marker is
        // hidden.
        click(f.getView().findViewWithTag("remark"));
        // An effectively final copy, because the lambda cannot capture the reassigned f.
        Fragment m = f;
        waitFor(() -> row(m, R.id.recycler, 1) != null && row(m, R.id.recycler, 1).findViewById(R.id.status).getVisibility() == View.GONE);

        // Clear asks for confirmation; after the positive button the list must hold only its
        // footer.
        click(f.getView().findViewWithTag("clear"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        rows(f, R.id.recycler, 0);
    }

    @Test
    public void ordersAndCreditRecord() throws Exception {
        String[] u = userWithId();
        // Seeds one chapter purchase of av 302, marks it paid and adds online listening time, so
        // the order list and the credit record each get one row.
        post("Buy/chapter", "userId=" + u[1] + "&avid=302&doPay=1&payWay=0");
        post("__test__/pay", "userId=" + u[1] + "&avId=302");
        post("Chapter/onlinetime", "userId=" + u[1]);
        Fragment f = open(u[0], R.id.order, "OrderFragment");
        String order = rows(f, R.id.recycler, 1).get(0);
        // An order row starts with an order number beginning XH and shows the price ￥3.00.
        assertTrue(order, order.startsWith("XH") && order.contains("￥3.00"));

        back("UserFragment");
        // The credit page is opened from the user centre page restored by back, not through open
        // again.
        f = tap(shown("UserFragment").getView().findViewById(R.id.credit), "CreditFragment");
        String credit = rows(f, R.id.recycler, 1).get(0);
        assertTrue(credit, credit.startsWith("在线收听奖励 ") && credit.endsWith(" +10"));
    }

    @Test
    public void couponsRedeemRecordsAndDetail() throws Exception {
        Fragment f = open(newUser(), R.id.coupons, "CouponsFragment");
        // Each pair is a code and the toast it must cause: too short, unknown, and one that has to
        // be redeemed elsewhere.
        for (String[] c : new String[][]{{"XH2024", "请输入10位优惠码"}, {"XH00000000", "优惠码不存在"}, {"XH2024PAID", "请至公众号“小荷听书”内核销"}}) {
            ((EditText) f.getView().findViewById(R.id.code)).setText(c[0]);
            click(f.getView().findViewById(R.id.doExchange));
            toastIs(c[1]);
        }
        ((EditText) f.getView().findViewById(R.id.code)).setText("XH2024FREE");
        click(f.getView().findViewById(R.id.doExchange));
        waitFor(() -> shown("BookFragment") != null);
        toastIs("兑换成功");
        assertTrue(rows(shown("BookFragment"), R.id.albumRecycler, 1).get(0).startsWith("唐诗三百首"));

        f = back("CouponsFragment");
        // couponList switches the same fragment to its record list: one finished record with a
        // details button and one unpaid.
        click(f.getView().findViewById(R.id.couponList));
        List<String> records = rows(f, R.id.record, 2);
        assertTrue(records.toString(), records.get(0).endsWith("查看详情") && records.get(1).endsWith("待支付"));
        // a record's texts show whole at the width the list gives its row
        TextView sn = row(f, R.id.record, 0).findViewById(R.id.orderSn);
        // getDesiredWidth is the width the order number needs on one line, which must fit the
        // TextView's laid-out width.
        assertTrue(Layout.getDesiredWidth(sn.getText(), sn.getPaint()) <= sn.getWidth());
        // The unpaid record's button only shows a toast and opens nothing.
        click(row(f, R.id.record, 1).findViewById(R.id.btn));
        toastIs("请至微信小程序支付");
        Fragment detail = tap(row(f, R.id.record, 0).findViewById(R.id.btn), "CouponDetailFragment");
        waitFor(() -> texts(detail.getView()).contains("30天VIP会员"));
        assertTrue(texts(detail.getView()).containsAll(Arrays.asList("￥9.90", "￥0.00")));
        // The album title comes after the price texts, so another 100 ms of looper time is given
        // before checking it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(texts(detail.getView()).contains("唐诗三百首"));

        f = back("CouponsFragment");
        ((EditText) f.getView().findViewById(R.id.code)).setText("XHVIP00007");
        click(f.getView().findViewById(R.id.doExchange));
        // A VIP code returns to the tab shell: the back stack empties and the pager is visible
        // again.
        waitFor(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 0);
        toastIs("兑换成功");
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewPager).getVisibility());
    }

    @Test
    public void vipPlansAgreementBuyAndRecord() throws Exception {
        String[] u = userWithId();
        Fragment f = open(u[0], R.id.vip, "VipFragment");
        TextView half = f.getView().findViewById(R.id.vip2);
        // Prices come from the server; before any purchase the half-year plan shows ￥78.00 and the
        // month ￥15.00.
        waitFor(() -> half.getText().toString().equals("￥78.00/半年"));
        assertEquals("￥15.00/月", ((TextView) f.getView().findViewById(R.id.vip1)).getText().toString());
        click(half);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        click(f.getView().findViewById(R.id.buyVip));
        // Without the agreement checkbox, buying only shows a toast and starts nothing.
        toastIs("请先同意《会员服务协议》");
        assertNull(shadowOf(main).getNextStartedActivity());
        click(f.getView().findViewById(R.id.checkBox));
        click(f.getView().findViewById(R.id.buyVip));
        Intent buy = shadowOf(main).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), buy.getComponent().getClassName());
        // Type 2 is the half-year plan tapped above, passed to VipActivity along with its shown
        // price.
        assertEquals(2, buy.getIntExtra("type", 0));
        assertEquals("￥78.00", buy.getStringExtra("money"));

        // A month bought and paid meanwhile: the record shows it, and back on VIP the member's prices apply.
        post("Buy/dovip", "userId=" + u[1] + "&type=1&payWay=0");
        post("__test__/pay", "userId=" + u[1] + "&type=1");
        Fragment record = tap(f.getView().findViewById(R.id.buyRecord), "BuyRecordFragment");
        String r = rows(record, R.id.recycler, 1).get(0);
        assertTrue(r, r.startsWith("VIP月会员 ") && r.endsWith(" ￥15.00"));
        Fragment vip = back("VipFragment");
        // With a paid month, the half-year price drops to ￥68.00 once the page reloads, the expiry
        // line appears, and buyVip then passes the new price.
        waitFor(() -> ((TextView) vip.getView().findViewById(R.id.vip2)).getText().toString().equals("￥68.00/半年"));
        assertTrue(texts(vip.getView()).stream().anyMatch(t -> t.startsWith("您的VIP有效期至：")));
        click(vip.getView().findViewById(R.id.buyVip));
        assertEquals("￥68.00", shadowOf(main).getNextStartedActivity().getStringExtra("money"));
    }

    @Test
    public void freeVipBySharingPage() throws Exception {
        Fragment f = open(newUser(), R.id.shareVip, "VipShareFragment");
        WebView web = f.getView().findViewById(R.id.sWebView);
        // The page is a bundled asset; the test talks to it through the JavaScript interface
        // registered under the name android.
        assertEquals("file:///android_asset/html/vip_share.html", shadowOf(web).getLastLoadedUrl());
        Object page = shadowOf(web).getJavascriptInterface("android");
        // Reflection reaches returnAndroid without naming the interface's class, and setAccessible
        // lets the call through even when that class is not public.
        Method send = page.getClass().getMethod("returnAndroid", String.class);
        send.setAccessible(true);
        // Each step is the action sent, the JavaScript callback the app must load in reply and a
        // text its argument must contain: load reports zero days, the first signup succeeds, a
        // second the same day is refused, get_vip reports days still missing.
        String[][] steps = {{"load", "initWebLayout", "\"days\":0"}, {"signup", "signUpCallBack", "签到成功"},
                {"signup", "signUpCallBack", "今天已经签到过了"}, {"get_vip", "getVipCallBack", "再签到2天即可领取VIP"}};
        for (String[] s : steps) {
            send.invoke(page, "{\"action\":\"" + s[0] + "\"}");
            waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:" + s[1] + "({") && shadowOf(web).getLastLoadedUrl().contains(s[2]));
        }
        // get_vip also shows an alert with the same message and a single close button.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("再签到2天即可领取VIP", shadowOf(alert).getMessage().toString());
        assertEquals("关闭", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        send.invoke(page, "{\"action\":\"share\"}");
        // Share opens a popup that holds a WeChat session target; historyBack then returns to the
        // user centre.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.WXSceneSession));
        tap(f.getView().findViewById(R.id.historyBack), "UserFragment");
    }

    @Test
    public void purchasesOpenAlbumAndPlayer() throws Exception {
        String[] u = userWithId();
        // Seeds one paid album (aid 3) and one paid chapter (avid 602), so BookFragment's album
        // and chapter lists each have one row.
        post("Buy/album", "userId=" + u[1] + "&aid=3&doPay=1&payWay=0");
        post("__test__/pay", "userId=" + u[1] + "&aId=3");
        post("Buy/chapter", "userId=" + u[1] + "&avid=602&doPay=1&payWay=0");
        post("__test__/pay", "userId=" + u[1] + "&avId=602");
        Fragment f = open(u[0], R.id.album, "BookFragment");
        assertTrue(rows(f, R.id.albumRecycler, 1).get(0).startsWith("丑小鸭"));
        Fragment album = tap(row(f, R.id.albumRecycler, 0), "AlbumDetailFragment");
        assertEquals("3", album.getArguments().getString("id"));
        f = back("BookFragment");
        rows(f, R.id.albumRecycler, 1);

        // bookAv switches the same fragment to its chapter list, whose row opens the player with
        // aId "0".
        click(f.getView().findViewById(R.id.bookAv));
        rows(f, R.id.avRecycler, 1);
        assertPlayer(tap(row(f, R.id.avRecycler, 0), "AvAudioFragment"), "602", "0");
    }

    @Test
    public void favouritesOpenAndCancel() throws Exception {
        String[] u = userWithId();
        // Two album favourites and one chapter favourite; the later album, aid 4, is listed first.
        for (String aid : new String[]{"1", "4"}) post("Album/collect", "userId=" + u[1] + "&aid=" + aid);
        post("Chapter/collect", "userId=" + u[1] + "&avid=101");
        Fragment f = open(u[0], R.id.collect, "CollectFragment");
        assertTrue(rows(f, R.id.albumRecycler, 2).get(0).startsWith("成语故事"));
        Fragment album = tap(row(f, R.id.albumRecycler, 0), "AlbumDetailFragment");
        assertEquals("4", album.getArguments().getString("id"));
        f = back("CollectFragment");
        rows(f, R.id.albumRecycler, 2);

        // Cancelling the first favourite asks through an AppCompat dialog; after confirming, only
        // album 1 remains.
        click(row(f, R.id.albumRecycler, 0).findViewById(R.id.cancelCollect));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toastIs("已取消收藏");
        assertTrue(rows(f, R.id.albumRecycler, 1).get(0).startsWith("小兔子乖乖"));

        click(f.getView().findViewById(R.id.bookAv));
        rows(f, R.id.avRecycler, 1);
        assertPlayer(tap(row(f, R.id.avRecycler, 0), "AvAudioFragment"), "101", "0");
    }

    @Test
    public void playHistoryPagesAndOpensThePlayer() throws Exception {
        String[] u = userWithId();
        // Eleven plays, so the first page of ten leaves the oldest, av 101, for page 2; the
        // latest, 501, is row 0 and opens with aId 5.
        for (String av : new String[]{"101", "102", "103", "201", "202", "203", "301", "302", "401", "402", "501"}) post("Chapter/playlog", "userId=" + u[1] + "&avid=" + av);
        Fragment f = open(u[0], R.id.play, "RecordFragment");
        assertTrue(rows(f, R.id.recycler, 10).get(0).contains("专辑：儿歌联唱"));
        assertPlayer(tap(row(f, R.id.recycler, 0), "AvAudioFragment"), "501", "5");

        // Back on the list: page 1 once, and scrolling down brings page 2 (the oldest play).
        f = back("RecordFragment");
        rows(f, R.id.recycler, 10);
        ((RecyclerView) f.getView().findViewById(R.id.recycler)).scrollBy(0, 10000);
        rows(f, R.id.recycler, 11);
    }

    /** Reused holders show a paid order's pay time and a record's album line. */
    @Test
    public void reusedRowsShowPayTimeAndAlbum() throws Exception {
        // The first coupon row has an empty pay_time and the second has one, so a holder reused
        // for the second must show the parent of its payTime view.
        View coupon = rebound(new CouponRecordAdapter(RuntimeEnvironment.getApplication(), new JSONArray(
                "[{order_sn:'1',price:'1',pay_time:'',text:''},{order_sn:'2',price:'1',pay_time:'2024-01-01',text:''}]")), 0, 1);
        assertEquals(View.VISIBLE, ((View) coupon.findViewById(R.id.payTime).getParent()).getVisibility());
        // Same for play records: an empty al_title first, then B, so the album line must be
        // visible again. org.json accepts the unquoted values.
        View record = rebound(new PlayRecordAdapter(RuntimeEnvironment.getApplication(), new JSONArray(
                "[{al_title:'',name:a,av_duration:'1',img:x},{al_title:B,name:b,av_duration:'1',img:x}]")), 0, 1);
        assertEquals(View.VISIBLE, record.findViewById(R.id.name).getVisibility());
    }
}
