/*
 * Drives the buy screens end to end under Robolectric. Each test starts the app through AppRunner
 * and reaches a buy screen either from an album page's JavaScript bridge or from the VIP fragment.
 * It then captures the started activity with open, so it can pause and resume it by hand. Each
 * payment attempt stores an order id in AppRunner.prefs() under a per-screen key (BuyAvId,
 * BuyVipId or BuyAlbumId). payUnpaid waits for that key and for the retry label; paidByTest then
 * marks that order paid on the server and checks that the key is cleared and the screen closes.
 * page depends on the static BRIDGE thread, which is started once when the class loads.
 */
package cn.com.torleren.xiaohe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.com.torleren.xiaohe.Buy.AlbumActivity;
import cn.com.torleren.xiaohe.Buy.AvActivity;
import cn.com.torleren.xiaohe.Buy.VipActivity;
import cn.com.torleren.xiaohe.Login.LoginActivity;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Buying a chapter, VIP or an album: the order goes to the chosen payment SDK, none of which pays
 * here, so the screen offers to pay again; only the test's own /__test__/pay reaches the paid branch.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyJobsTest {
    @Rule public final AppRunner.Windows windows = new AppRunner.Windows();
    /**
     * One looper thread serves every test; the static block starts it before page can post to its
     * looper, and nothing shown ever quits it.
     */
    static final HandlerThread BRIDGE = new HandlerThread("JavaBridge");
    static { BRIDGE.start(); }

    /**
     * Calls the page's "android" bridge as a page script does: on the WebView's JavaBridge thread
     * (a looper thread), where what it throws goes back to the script instead of the app.
     */
    static void page(WebView web, String json) throws Throwable {
        Object js = shadowOf(web).getJavascriptInterface("android");
        Method m = js.getClass().getMethod("returnAndroid", String.class);
        // setAccessible lets the reflective call go through even when the bridge object's class is
        // not public.
        m.setAccessible(true);
        // A FutureTask lets the test thread block on the bridge thread's result and get back
        // whatever the call threw.
        FutureTask<Object> call = new FutureTask<>(() -> m.invoke(js, json));
        new Handler(BRIDGE.getLooper()).post(call);
        // get blocks until the bridge thread has run the call. The ExecutionException wraps the
        // InvocationTargetException from Method.invoke, which in turn wraps what returnAndroid
        // threw, so two getCause calls rethrow the original throwable to the test.
        try { call.get(); } catch (ExecutionException e) { throw e.getCause().getCause(); }
        // Work the bridge posts to the main thread runs only when the main looper is idled, so
        // this runs it before the test looks at the UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity of this type that a asked for (others asked for on the way are passed). */
    static <T extends Activity> ActivityController<T> open(ContextWrapper a, Class<T> type) {
        Intent i;
        do {
            // Each pass waits for a started intent and consumes it. Intents for other activity
            // types are dropped, so a later open for them will not find them.
            AppRunner.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
            i = shadowOf(a).getNextStartedActivity();
        } while (!i.getComponent().getClassName().equals(type.getName()));
        // setup takes the activity through create, start and resume with the app's own intent, so
        // its extras reach the screen.
        return Robolectric.buildActivity(type, i).setup();
    }

    /** The fragment with this tag once MainActivity shows it. */
    static Fragment shown(MainActivity main, String tag) {
        // The fragment must be both present and resumed; a fragment found only by tag may not have
        // its view yet.
        AppRunner.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).isResumed());
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens album id's page through MainActivity's user-centre broadcast, as a web page does. */
    static WebView albumPage(MainActivity main, String id) {
        // cmd 101 with an albumId is what makes MainActivity show AlbumDetailFragment; the page's
        // WebView is that fragment's R.id.webView.
        main.sendBroadcast(new Intent("operator.usercenter").putExtra("cmd", 101).putExtra("albumId", id));
        return shown(main, "AlbumDetailFragment").getView().findViewById(R.id.webView);
    }

    /** Taps buy, then, once back on the screen, waits for the paid check: unpaid offers a retry. */
    static void payUnpaid(ActivityController<? extends Activity> c, String tag) {
        Activity a = c.get();
        AppRunner.click(a.findViewById(R.id.buyButton));
        // A non-empty value under tag means an order was created and handed to the payment path.
        AppRunner.waitFor(() -> AppRunner.prefs().getString(tag, "").length() > 0);
        // Pausing and resuming stands in for coming back from the payment app; the paid check
        // happens on the way back.
        c.pause().resume();
        // An unpaid order turns the buy button's label into the retry text.
        AppRunner.waitFor(() -> text(a, R.id.buyButton).equals("重新发起支付"));
    }

    /** The test (never the app) marks the stored order paid; back on the screen it says so and closes. */
    static void paidByTest(ActivityController<? extends Activity> c, String tag) throws Exception {
        // The order id is read back from preferences, so payUnpaid must have run for this tag
        // first.
        AppRunner.post("__test__/pay", "orderId=" + AppRunner.prefs().getString(tag, ""));
        c.pause().resume();
        AppRunner.waitFor(() -> c.get().isFinishing());
        assertEquals("订单支付成功！", ShadowToast.getTextOfLatestToast());
        // The key is emptied once the order is reported paid, so a later purchase under it starts
        // fresh.
        assertEquals("", AppRunner.prefs().getString(tag, ""));
    }

    @Test
    public void buysAChapter() throws Throwable {
        MainActivity main = AppRunner.start();
        AppRunner.loginNewUser(main);
        // Format 3 with avId 203 of album 2 opens the audio chapter in AvAudioFragment.
        page(albumPage(main, "2"), "{\"action\":\"redirect\",\"redirect\":\"av\",\"format\":\"3\",\"avId\":\"203\",\"aId\":\"2\"}");
        TextView buy = shown(main, "AvAudioFragment").getView().findViewById(R.id.buy);
        AppRunner.waitFor(() -> buy.getText().toString().equals("立即购买"));
        AppRunner.click(buy);
        // The neutral button of the dialog that buy raises is the one that leads on to AvActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ActivityController<AvActivity> c = open(main, AvActivity.class);
        AvActivity av = c.get();
        // The price arrives asynchronously, so the test waits for it before reading the title and
        // price fields.
        AppRunner.waitFor(() -> text(av, R.id.payPrice).equals("￥2.00"));
        assertEquals("赠汪伦", text(av, R.id.buyTitle));
        assertEquals("￥2.00", text(av, R.id.buyPrice));
        // WeChat (the default) is not installed: no order
        AppRunner.click(av.findViewById(R.id.buyButton));
        assertEquals("未安装微信客户端", ShadowToast.getTextOfLatestToast());
        // With no order made, the button keeps its first label.
        assertEquals("立即支付", text(av, R.id.buyButton));
        // Alipay: PayTask runs on its own thread and pays nothing
        AppRunner.click(av.findViewById(R.id.aliPay));
        payUnpaid(c, "BuyAvId");
        // Switching to the bank option and paying again also ends unpaid, this time with a toast
        // that bank payment is unavailable.
        AppRunner.click(av.findViewById(R.id.cmbBank));
        payUnpaid(c, "BuyAvId");
        assertEquals("招商银行支付不可用", ShadowToast.getTextOfLatestToast());
        paidByTest(c, "BuyAvId");
    }

    @Test
    public void chapterPurchaseAsksToLogInFirstAndClosesWhenNothingIsDue() throws Throwable {
        MainActivity main = AppRunner.start();
        // A purchaseav redirect for chapter 202 goes straight to AvActivity.
        String purchase = "{\"action\":\"redirect\",\"redirect\":\"purchaseav\",\"aId\":\"2\",\"avId\":\"202\"}";
        page(albumPage(main, "2"), purchase);
        ActivityController<AvActivity> c = open(main, AvActivity.class);
        // Logged out, AvActivity starts LoginActivity, and resuming without logging in finishes
        // the screen.
        open(main, LoginActivity.class);
        c.pause().resume();
        assertTrue(c.get().isFinishing());
        // opened again, back from logging in: the detail loads; the seed user owns chapter 202
        main.onBackPressed();
        page(albumPage(main, "2"), purchase);
        c = open(main, AvActivity.class);
        open(main, LoginActivity.class);
        // This time the user logs in before the buy screen resumes, so the detail loads.
        AppRunner.login(main);
        c.pause().resume();
        AvActivity av = c.get();
        AppRunner.waitFor(() -> text(av, R.id.payPrice).equals("￥2.00"));
        assertEquals("望庐山瀑布", text(av, R.id.buyTitle));
        AppRunner.click(av.findViewById(R.id.aliPay));
        // Because the chapter is already owned, buy finishes the screen with a toast instead of
        // creating an order.
        AppRunner.click(av.findViewById(R.id.buyButton));
        AppRunner.waitFor(av::isFinishing);
        assertEquals("您已可以收听该章节", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buysVip() throws Throwable {
        MainActivity main = AppRunner.start();
        AppRunner.loginNewUser(main);
        AppRunner.click(main.findViewById(R.id.userCenter));
        AppRunner.click(shown(main, "UserFragment").getView().findViewById(R.id.vip));
        TextView year = shown(main, "VipFragment").getView().findViewById(R.id.vip3);
        // The yearly price loads asynchronously, so the test waits for it before tapping that
        // option.
        AppRunner.waitFor(() -> year.getText().toString().equals("￥128.00/年"));
        AppRunner.click(year);
        AppRunner.click(main.findViewById(R.id.checkBox));
        AppRunner.click(main.findViewById(R.id.buyVip));
        ActivityController<VipActivity> c = open(main, VipActivity.class);
        // The title and amount lines carry the chosen yearly plan into VipActivity.
        assertEquals("• 购买商品：VIP年会员购买", text(c.get(), R.id.buyTitle));
        assertEquals("• 订单金额：￥128.00", text(c.get(), R.id.buyPrice));
        AppRunner.click(c.get().findViewById(R.id.aliPay));
        payUnpaid(c, "BuyVipId");
        paidByTest(c, "BuyVipId");
        // an order the server refuses (an account it does not know): the loading closes, buy can be tapped again
        AppRunner.prefs().edit().putString("userId", "999").commit();
        // A fresh VipActivity built with the same intent reads the changed userId.
        VipActivity vip = Robolectric.buildActivity(VipActivity.class, c.get().getIntent()).setup().get();
        AppRunner.click(vip.findViewById(R.id.aliPay));
        AppRunner.click(vip.findViewById(R.id.buyButton));
        AppRunner.waitFor(() -> "请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the buy button is clickable again, and the latest dialog (the loading
        // one) is no longer showing.
        assertTrue(vip.findViewById(R.id.buyButton).isClickable() && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void buysAnAlbum() throws Throwable {
        MainActivity main = AppRunner.start();
        page(albumPage(main, "3"), "{\"action\":\"redirect\",\"redirect\":\"purchasealbum\",\"aId\":\"3\"}");
        // Logged out, purchasealbum raises a dialog, and its negative button continues to
        // AlbumActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ActivityController<AlbumActivity> c = open(main, AlbumActivity.class);
        // opened logged out, it asks for login; back logged in, the detail loads
        open(main, LoginActivity.class);
        AppRunner.loginNewUser(main);
        c.pause().resume();
        AlbumActivity buy = c.get();
        // Album 3's price of 6.00 shows only after the login, so the test waits for it.
        AppRunner.waitFor(() -> text(buy, R.id.payPrice).equals("￥6.00"));
        assertEquals("丑小鸭", text(buy, R.id.buyTitle));
        AppRunner.click(buy.findViewById(R.id.buyButton));
        // WeChat is the default method and is not installed, so no order is made here.
        assertEquals("未安装微信客户端", ShadowToast.getTextOfLatestToast());
        AppRunner.click(buy.findViewById(R.id.cmbBank));
        payUnpaid(c, "BuyAlbumId");
        assertEquals("招商银行支付不可用", ShadowToast.getTextOfLatestToast());
        paidByTest(c, "BuyAlbumId");
    }
}
