package cn.com.torleren.xiaohe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cn.com.torleren.xiaohe.Login.LoginActivity;
import cn.com.torleren.xiaohe.Util.PushMessageIntentService;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Web pages and their bridge, sharing, push notifications, xiaohe:// links, user-centre broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class LinkJobsTest {
    @Rule public final AppRunner.Windows windows = new AppRunner.Windows();

    /** The fragment on top of MainActivity's back stack, once there is one. */
    static Fragment top(MainActivity main) {
        // The wait ensures a page has been pushed. The last entry of getFragments is then taken as
        // the one on top.
        AppRunner.waitFor(() -> main.getSupportFragmentManager().getBackStackEntryCount() > 0);
        List<Fragment> list = main.getSupportFragmentManager().getFragments();
        return list.get(list.size() - 1);
    }

    static void assertTop(MainActivity main, String type, String id) {
        // Waits until the top fragment's simple class name matches, then compares its "id"
        // argument. A null id skips that check, for pages opened without one.
        AppRunner.waitFor(() -> top(main).getClass().getSimpleName().equals(type));
        if (id != null) assertEquals(id, top(main).getArguments().getString("id"));
    }

    /** The share popup's view while it shows over a, else null. */
    static View popup(Activity a) {
        // Walks every view attached through the activity's window manager. The share popup is the
        // one whose texts include its first sharing option.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (AppRunner.texts(v).contains("微信好友")) return v;
        }
        return null;
    }

    /** Taps a scene in the share popup: no WeChat app here, so nothing is sent and the user is told. */
    static void share(Activity a, int scene) {
        AppRunner.waitFor(() -> popup(a) != null);
        // While the popup shows, the activity's window is dimmed to alpha 0.5, and closing the
        // popup restores it to 1.
        assertEquals(0.5f, a.getWindow().getAttributes().alpha, 0);
        AppRunner.click(popup(a).findViewById(scene));
        // The toast tells the user the sharing client isn't installed.
        assertEquals("未安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertNull(popup(a));
        assertEquals(1f, a.getWindow().getAttributes().alpha, 0);
    }

    /**
     * Opens the lotus page from the user centre and drives its bridge through each action: user
     * id, title, share, login, album, user and home.
     */
    @Test
    public void webPageAndItsBridge() throws Throwable {
        MainActivity main = AppRunner.start();
        AppRunner.login(main);
        AppRunner.click(main.findViewById(R.id.userCenter));
        AppRunner.click(BuyJobsTest.shown(main, "UserFragment").getView().findViewById(R.id.lotus));
        WebActivity web = BuyJobsTest.open(main, WebActivity.class).get();
        WebView wv = web.findViewById(R.id.webView);
        assertEquals("https://lotus.example/app/lotus", shadowOf(wv).getLastLoadedUrl());
        // a link to another site loads without the bridge; one back to the page's own site has it again
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://other.example/");
        assertNull(shadowOf(wv).getJavascriptInterface("android"));
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://lotus.example/app/lotus?page=2");
        // The page asks for the user id, and the bridge answers by loading a javascript: URL that
        // passes '1' to returnCallBackUserId.
        BuyJobsTest.page(wv, "{\"action\":\"userId\"}");
        assertEquals("javascript:returnCallBackUserId('1')", shadowOf(wv).getLastLoadedUrl());
        // the page's title is set on the main thread, not on the page's JavaBridge thread
        ((TextView) web.findViewById(R.id.appTitle)).setFilters(new InputFilter[]{(src, start, end, dest, dstart, dend) -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            return null;
        }});
        BuyJobsTest.page(wv, "{\"action\":\"title\",\"title\":\"荷塘\"}");
        assertEquals("荷塘", BuyJobsTest.text(web, R.id.appTitle));
        // A share action opens the same share popup as the header button, here with an empty
        // image.
        BuyJobsTest.page(wv, "{\"action\":\"share\",\"link\":\"https://lotus.example/\",\"title\":\"荷塘\",\"desc\":\"莲\",\"img\":\"\"}");
        share(web, R.id.WXSceneTimeline);
        BuyJobsTest.page(wv, "{\"action\":\"login\"}");
        BuyJobsTest.open(web, LoginActivity.class);
        // The album action finishes the web page and shows album 3 in MainActivity.
        BuyJobsTest.page(wv, "{\"action\":\"album\",\"albumId\":\"3\"}");
        assertTrue(web.isFinishing());
        assertTop(main, "AlbumDetailFragment", "3");
        // the same page again: "user" closes it on the user centre, "home" only closes it
        web = Robolectric.buildActivity(WebActivity.class, web.getIntent()).setup().get();
        BuyJobsTest.page(web.findViewById(R.id.webView), "{\"action\":\"user\"}");
        assertTrue(web.isFinishing());
        assertTop(main, "UserFragment", null);
        web = Robolectric.buildActivity(WebActivity.class, web.getIntent()).setup().get();
        BuyJobsTest.page(web.findViewById(R.id.webView), "{\"action\":\"home\"}");
        assertTrue(web.isFinishing());
    }

    @Test
    public void sharesToWeChatOrCancels() {
        MainActivity main = AppRunner.start();
        AppRunner.click(main.findViewById(R.id.shareBtn));
        share(main, R.id.WXSceneSession);
        AppRunner.click(main.findViewById(R.id.shareBtn));
        AppRunner.waitFor(() -> popup(main) != null);
        ShadowToast.reset();
        AppRunner.click(popup(main).findViewById(R.id.btnCancel));
        assertNull(popup(main));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** A push as the push stand-in hands it on: the target and its param in extraMap. */
    static Intent push(String activity, String param) {
        // param is quoted as a JSON string, so it travels as a string nested inside extraMap; for
        // example, {"id":"2"} becomes "{\"id\":\"2\"}".
        String extra = "{\"activity\":\"" + activity + "\",\"param\":" + JSONObject.quote(param) + "}";
        // The message carries type "opened" with a title, a summary and extraMap, and is sent
        // under the push message action.
        return new Intent("com.alibaba.sdk.android.push.MESSAGE").putExtra("type", "opened").putExtra("title", "t").putExtra("summary", "s").putExtra("extraMap", extra);
    }

    @Test
    public void pushOpensItsPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A webUrl push opens WebActivity on the url given in its param.
        app.sendBroadcast(push("webUrl", "{\"url\":\"https://lotus.example/push\"}"));
        WebActivity web = BuyJobsTest.open(app, WebActivity.class).get();
        assertEquals("https://lotus.example/push", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        // The same kind of message handed to PushMessageIntentService's startCommand opens
        // MainActivity on album 2.
        Robolectric.buildService(PushMessageIntentService.class, push("albumDetail", "{\"id\":\"2\"}")).create().startCommand(0, 1);
        assertTop(BuyJobsTest.open(app, MainActivity.class).get(), "AlbumDetailFragment", "2");
        // PopUpActivity takes title, summary and extraMap as plain extras, with no action set. It
        // finishes right after starting MainActivity on activity detail 1.
        Intent pop = new Intent().putExtra("title", "t").putExtra("summary", "s").putExtra("extraMap", push("activityDetail", "{\"id\":\"1\"}").getStringExtra("extraMap"));
        Activity popUp = Robolectric.buildActivity(PopUpActivity.class, pop).setup().get();
        assertTrue(popUp.isFinishing());
        assertTop(BuyJobsTest.open(popUp, MainActivity.class).get(), "ActivityDetailFragment", "1");
        // a web page push without its param opens the home page
        popUp = Robolectric.buildActivity(PopUpActivity.class, new Intent().putExtra("extraMap", "{\"activity\":\"webUrl\"}")).setup().get();
        // MainActivity is the fallback target here.
        assertEquals(MainActivity.class.getName(), shadowOf(popUp).getNextStartedActivity().getComponent().getClassName());
        app.sendBroadcast(push("message", "{}"));
        // message and FollowWork pushes each open their own fragment, with no id argument.
        assertTop(BuyJobsTest.open(app, MainActivity.class).get(), "MessageFragment", null);
        app.sendBroadcast(push("FollowWork", "{}"));
        assertTop(BuyJobsTest.open(app, MainActivity.class).get(), "FollowWorkFragment", null);
    }

    /** MainActivity as a xiaohe:// link opens it through UrlSchemeActivity. */
    static MainActivity link(String uri) {
        // A VIEW intent carrying the URI starts UrlSchemeActivity, which hands on to MainActivity
        // and finishes.
        Activity scheme = Robolectric.buildActivity(UrlSchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
        MainActivity main = BuyJobsTest.open(scheme, MainActivity.class).get();
        // MainActivity learns its origin from the "from" extra, which is set to url_scheme.
        assertEquals("url_scheme", main.getIntent().getStringExtra("from"));
        assertTrue(scheme.isFinishing());
        return main;
    }

    @Test
    public void urlSchemeOpensATabOrAPage() {
        // The type picks the tab: category goes to pager index 1, albumtab to 3 and activityindex
        // to 4. albuminfo instead opens the album whose id is given.
        assertEquals(1, ((ViewPager) link("xiaohe://open?type=category&id=0").findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(3, ((ViewPager) link("xiaohe://open?type=albumtab&id=0").findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(4, ((ViewPager) link("xiaohe://open?type=activityindex&id=0").findViewById(R.id.viewPager)).getCurrentItem());
        assertTop(link("xiaohe://open?type=albuminfo&id=2"), "AlbumDetailFragment", "2");
        // without an id the link only closes
        assertTrue(Robolectric.buildActivity(UrlSchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("xiaohe://open?type=category"))).setup().get().isFinishing());
    }

    @Test
    public void userCentreBroadcastOpensTheUserCentreOrAnAlbum() {
        MainActivity main = AppRunner.start();
        // With cmd 101 and an albumId, the broadcast opens that album; cmd 100 opens the user
        // centre.
        main.sendBroadcast(new Intent("operator.usercenter").putExtra("cmd", 101).putExtra("albumId", "5"));
        assertTop(main, "AlbumDetailFragment", "5");
        main.sendBroadcast(new Intent("operator.usercenter").putExtra("cmd", 100));
        assertTop(main, "UserFragment", null);
    }
}
