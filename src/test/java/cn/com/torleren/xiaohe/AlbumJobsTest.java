/*
 * Robolectric tests that drive MainActivity through the Category, Album and Home tabs and the
 * pages pushed from them: category lists, album detail, author and writer. Pushed pages are found
 * by tag once their view exists, and list pages are read row by row, with the footer read from its
 * tip view. The album detail page is a WebView, so tests call its "android" bridge by reflection
 * and read the app's answer from the last loaded URL. Login, payment and server changes go through
 * AppRunner, and several checks wait on wall time or the main looper so that late or duplicate
 * replies would show.
 */
package cn.com.torleren.xiaohe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import cn.com.torleren.xiaohe.Buy.AlbumActivity;
import cn.com.torleren.xiaohe.Buy.AvActivity;
import cn.com.torleren.xiaohe.Fragment.AlbumFragment;
import cn.com.torleren.xiaohe.Fragment.CategoryFragment;
import cn.com.torleren.xiaohe.Login.LoginActivity;
import cn.com.torleren.xiaohe.Util.RedirectActivity;

import com.nex3z.flowlayout.FlowLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Category and Album tabs, the album category page, the album detail page (a web page: the
 * tests make its script's calls on the registered bridge) and the author and writer pages.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {
    @Rule public final AppRunner.Windows windows = new AppRunner.Windows();
    /**
     * The footer's text while more pages can load, and once the last page is in.
     */
    private static final String MORE = "数据加载中", END = "没有更多了";

    private static <T extends Fragment> T tab(MainActivity main, Class<T> type) {
        // The first fragment of the type wins; none at all fails the test, naming the type.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getName());
    }

    /** The page pushed under that tag (its class name), once its view is made. */
    private static Fragment page(MainActivity main, String tag) {
        // The fragment must exist and have a view before its views can be read; being resumed is
        // not required.
        AppRunner.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String id(Fragment f) {
        return f.getArguments().getString("id");
    }

    /**
     * findViewById is generic, so the result is cast to ViewGroup at the call site; any id passed
     * here must name a ViewGroup.
     */
    private static ViewGroup view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    /** Waits until a list page shows these album titles, then the footer's text. */
    private static void list(Fragment f, String... want) {
        List<String> w = Arrays.asList(want);
        // If the wait ends in AssertionError, the same comparison is made once more so the failure
        // shows the wanted and the actual lists.
        try { AppRunner.waitFor(() -> w.equals(titles(f))); } catch (AssertionError e) { assertEquals(w, titles(f)); }
    }

    private static List<String> titles(Fragment f) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < view(f, R.id.recycler).getChildCount(); i++) {
            View row = view(f, R.id.recycler).getChildAt(i);
            // Album rows have a title view and the footer row has only a tip view, so each row
            // contributes either its title or the footer text.
            out.add(((TextView) row.findViewById(row.findViewById(R.id.title) != null ? R.id.title : R.id.tip)).getText().toString());
        }
        return out;
    }

    private static void scrollToEnd(Fragment f) {
        ((NestedScrollView) view(f, R.id.scrollView)).scrollTo(0, 100000);
        // Idling the main looper runs the scroll callbacks, which is where the next page is
        // requested.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives a reply that should not come its time. */
    private static void settle() {
        // The deadline is 1.5 seconds of wall time, long enough for a reply already sent to
        // arrive.
        long t = System.currentTimeMillis() + 1500;
        AppRunner.waitFor(() -> System.currentTimeMillis() > t);
    }

    /** The page's script calling window.android.returnAndroid(json) (' stands for "). */
    private static void js(Fragment detail, String json) throws Exception {
        Object bridge = shadowOf((WebView) detail.getView().findViewById(R.id.webView)).getJavascriptInterface("android");
        Method m = bridge.getClass().getMethod("returnAndroid", String.class);
        m.setAccessible(true);
        // Because of the quote swap, the JSON passed here cannot carry a literal apostrophe in its
        // values.
        m.invoke(bridge, json.replace('\'', '"'));
        // Idling the main looper runs whatever the bridge posted to the UI thread before the test
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastUrl(Fragment detail) {
        return shadowOf((WebView) detail.getView().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** The Category tab's left (top categories) and right (their children) panes, once filled. */
    private static ViewGroup[] categoryTab(MainActivity main) {
        AppRunner.click(main.findViewById(R.id.activity_category));
        Fragment f = tab(main, CategoryFragment.class);
        // The left pane is filled only after the server reply, so the check waits for its first
        // child.
        AppRunner.waitFor(() -> view(f, R.id.pCategory).getChildCount() > 0);
        return new ViewGroup[]{view(f, R.id.pCategory), view(f, R.id.categories)};
    }

    private static Fragment openAlbum(MainActivity main, int row) {
        AppRunner.click(main.findViewById(R.id.activity_album));
        AlbumFragment album = tab(main, AlbumFragment.class);
        // More than row + 1 rows means the wanted album row exists and is followed by at least one
        // more row.
        AppRunner.waitFor(() -> titles(album).size() > row + 1);
        AppRunner.click(view(album, R.id.recycler).getChildAt(row));
        return page(main, "AlbumDetailFragment");
    }

    @Test
    public void categoryTabShowsTheTreeAndOpensCategoryPages() {
        MainActivity main = AppRunner.start();
        ViewGroup[] panes = categoryTab(main);
        assertEquals(Arrays.asList("故事", "国学", "科普"), AppRunner.texts(panes[0]));
        // The first top category is selected at first, so the right pane shows its children.
        assertTrue(panes[0].getChildAt(0).isSelected());
        assertEquals(Arrays.asList("童话", "经典童话", "原创童话", "寓言", "中国寓言"), AppRunner.texts(panes[1]));
        AppRunner.click(panes[0].getChildAt(1));
        assertTrue(panes[0].getChildAt(1).isSelected() && !panes[0].getChildAt(0).isSelected());
        assertEquals(Arrays.asList("诗词", "唐诗", "宋词", "成语", "成语故事"), AppRunner.texts(panes[1]));
        // Under each heading, the children sit in a FlowLayout of chips, which is the second child
        // of the right pane.
        assertTrue(panes[1].getChildAt(1) instanceof FlowLayout);
        // The heading is a child of the right pane itself, and it opens its own category page.
        AppRunner.click(panes[1].getChildAt(0));   // the heading 诗词
        Fragment cat = page(main, "AlbumCategoryFragment");
        assertEquals("21", id(cat));
        // Category 21 has one album, so the list ends at once with the end footer.
        list(cat, "唐诗三百首", END);
    }

    @Test
    public void albumCategoryPageListsWithBannerAndCrumbs() {
        MainActivity main = AppRunner.start();
        ViewGroup[] panes = categoryTab(main);
        AppRunner.click(panes[0].getChildAt(1));
        // The first chip inside the FlowLayout is the first child category.
        AppRunner.click(((ViewGroup) panes[1].getChildAt(1)).getChildAt(0));   // the chip 唐诗
        Fragment cat = page(main, "AlbumCategoryFragment");
        list(cat, "唐诗三百首", END);
        assertEquals(Arrays.asList("首页 > ", "国学 > ", "诗词 > ", "唐诗"), AppRunner.texts(view(cat, R.id.crumbs)));
        // the banner routes its target (album 2); back here the list shows once
        AppRunner.click(view(cat, R.id.banner).getChildAt(0));
        assertEquals("2", id(page(main, "AlbumDetailFragment")));
        main.onBackPressed();
        // Back on the category page, the list must appear once and not twice.
        list(page(main, "AlbumCategoryFragment"), "唐诗三百首", END);

        // the up icon opens the parent category in place of this page; a crumb opens its category
        AppRunner.click(view(page(main, "AlbumCategoryFragment"), R.id.crumbs).getChildAt(1));
        AppRunner.waitFor(() -> "21".equals(id(page(main, "AlbumCategoryFragment"))));
        ViewGroup crumbs = view(page(main, "AlbumCategoryFragment"), R.id.crumbs);
        AppRunner.waitFor(() -> AppRunner.texts(crumbs).equals(Arrays.asList("首页 > ", "国学 > ", "诗词")));
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        // The first child of crumbs holds the crumb texts; index 1 is the second crumb, which
        // opens category 2.
        AppRunner.click(((ViewGroup) crumbs.getChildAt(0)).getChildAt(1));
        AppRunner.waitFor(() -> "2".equals(id(page(main, "AlbumCategoryFragment"))));
        cat = page(main, "AlbumCategoryFragment");
        // Category 2 holds both albums of its children, on one page.
        list(cat, "唐诗三百首", "成语故事", END);
        // The first crumb leaves every pushed page and returns to the Home tab.
        AppRunner.click(((ViewGroup) view(cat, R.id.crumbs).getChildAt(0)).getChildAt(0));   // 首页
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(main.getViewPagerVisibility() && main.findViewById(R.id.activity_home).isSelected());
    }

    @Test
    public void albumTabPagesByScrolling() {
        MainActivity main = AppRunner.start();
        // The seed's 8 albums fit one page of 20: pages of 3 let scrolling fetch pages 2 and 3.
        AlbumFragment album = (AlbumFragment) ((List<?>) ReflectionHelpers.getField(main, "fragments")).get(3);
        ReflectionHelpers.setField(album, "pageSize", 3);
        AppRunner.click(main.findViewById(R.id.activity_album));
        list(album, "小兔子乖乖", "唐诗三百首", "丑小鸭", MORE);
        scrollToEnd(album);
        // Eight albums in pages of 3 come in as 3, 6 and then 8; fewer than 9 rows means page 3 is
        // the last.
        list(album, "小兔子乖乖", "唐诗三百首", "丑小鸭", "成语故事", "儿歌联唱", "动物王国", MORE);
        scrollToEnd(album);
        String[] all = {"小兔子乖乖", "唐诗三百首", "丑小鸭", "成语故事", "儿歌联唱", "动物王国", "英语启蒙动画", "寓言动画", END};
        list(album, all);

        // back on the tab the list shows once: as it was, or from page 1 when the pager made the
        // tab's view again
        AppRunner.click(main.findViewById(R.id.activity_play));
        AppRunner.click(main.findViewById(R.id.activity_album));
        // Waiting here gives a second load time to arrive, which would show as repeated titles.
        settle();
        list(album, all);
        AppRunner.click(main.findViewById(R.id.activity_home));
        AppRunner.click(main.findViewById(R.id.activity_album));
        // Going to Home and back gives a fresh list, so it starts from page 1 again with three
        // rows and the loading footer.
        list(album, "小兔子乖乖", "唐诗三百首", "丑小鸭", MORE);

        AppRunner.click(view(album, R.id.banner).getChildAt(0));
        assertEquals("2", id(page(main, "AlbumDetailFragment")));
        main.onBackPressed();
        // Row index 2 is the third album, id 3.
        AppRunner.click(view(album, R.id.recycler).getChildAt(2));
        assertEquals("3", id(page(main, "AlbumDetailFragment")));
    }

    @Test
    public void albumDetailPageCallsAndCallbacks() throws Exception {
        MainActivity main = AppRunner.start();
        Fragment detail = openAlbum(main, 1);   // 唐诗三百首, album 2
        // Logged out, the page URL carries no userId, unlike the URL in the paid-album test.
        assertEquals("https://webapp.example/App/Webview/albuminfo/id/2", lastUrl(detail));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        js(detail, "{'action':'share','share':{'title':'唐诗三百首'}}");
        assertFalse(loading.isShowing());

        // Clearing old starts lets each loop step read only the login start that its own call
        // caused.
        shadowOf(main).clearNextStartedActivities();
        for (String action : new String[]{"zan", "collect", "comment"}) {
            js(detail, "{'action':'" + action + "','aid':'2','content':'好听'}");
            assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        AppRunner.loginNewUser(main);
        js(detail, "{'action':'zan','aid':'2'}");
        // The first zan returns the new count, in any number of digits.
        AppRunner.waitFor(() -> lastUrl(detail).matches("javascript:returnZan\\('\\d+'\\)"));
        js(detail, "{'action':'zan','aid':'2'}");
        AppRunner.waitFor(() -> "您已经赞过了".equals(ShadowToast.getTextOfLatestToast()));
        js(detail, "{'action':'collect','aid':'2'}");
        AppRunner.waitFor(() -> lastUrl(detail).matches("javascript:returnCollect\\('\\d+'\\)"));
        // Deleting non-digits leaves the count, for example "javascript:returnCollect('5')" gives
        // 5; a second collect then removes it and returns 4.
        int n = Integer.parseInt(lastUrl(detail).replaceAll("\\D", ""));
        js(detail, "{'action':'collect','aid':'2'}");
        AppRunner.waitFor(() -> lastUrl(detail).equals("javascript:returnCollect('" + (n - 1) + "')"));
        // Content made only of a space is treated as empty and refused with a toast.
        js(detail, "{'action':'comment','aid':'2','content':' '}");
        AppRunner.waitFor(() -> "请输入评价内容".equals(ShadowToast.getTextOfLatestToast()));
        js(detail, "{'action':'comment','aid':'2','content':'孩子很喜欢'}");
        AppRunner.waitFor(() -> "javascript:returnComment()".equals(lastUrl(detail)));
        assertEquals("评价提交成功", ShadowToast.getTextOfLatestToast());

        // the keyboard's height goes to the page in dp (= px here), and 0 once it hides
        View decor = main.getWindow().getDecorView();
        Display display = ShadowDisplay.getDefaultDisplay();
        int h = display.getHeight();
        // A first pass at the full display height sets the baseline that the next height is
        // compared to.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        shadowOf(display).setHeight(h - 300);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        // Reducing the display height by 300 is read as a keyboard 300 high.
        assertEquals("javascript:changePosition('300')", lastUrl(detail));
        shadowOf(display).setHeight(h);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("javascript:changePosition('0')", lastUrl(detail));
    }

    @Test
    public void albumDetailPageRedirects() throws Exception {
        MainActivity main = AppRunner.start();
        Fragment detail = openAlbum(main, 1);
        shadowOf(main).clearNextStartedActivities();
        js(detail, "{'action':'redirect','redirect':'purchasealbum','aId':'2'}");
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        // The three button labels are joined in positive, neutral, negative order, so one check
        // covers all three and their order.
        assertEquals("购买VIP购买章节购买专辑", "" + buy.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                + buy.getButton(AlertDialog.BUTTON_NEUTRAL).getText() + buy.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        AppRunner.click(buy.getButton(AlertDialog.BUTTON_NEGATIVE));
        Intent i = shadowOf(main).getNextStartedActivity();
        // The negative button starts AlbumActivity with the album id as aId.
        assertEquals(AlbumActivity.class.getName() + " 2", i.getComponent().getClassName() + " " + i.getStringExtra("aId"));
        js(detail, "{'action':'redirect','redirect':'purchaseav','aId':'2','avId':'201'}");
        i = shadowOf(main).getNextStartedActivity();
        assertEquals(AvActivity.class.getName() + " 2 201", i.getComponent().getClassName() + " " + i.getStringExtra("aId") + " " + i.getStringExtra("avId"));
        js(detail, "{'action':'redirect','redirect':'paper','href':'https://paper.example/a.pdf'}");
        i = shadowOf(main).getNextStartedActivity();
        // A paper link is handed to an outside viewer as a browsable VIEW intent.
        assertEquals(Intent.ACTION_VIEW + " https://paper.example/a.pdf", i.getAction() + " " + i.getData());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));

        js(detail, "{'action':'redirect','redirect':'av','format':'3','aId':'2','avId':'201'}");
        // Format "3" opens AvAudioFragment with both ids as arguments.
        Fragment player = page(main, "AvAudioFragment");
        assertEquals("201 2", player.getArguments().getString("avId") + " " + player.getArguments().getString("aId"));
        main.onBackPressed();
        js(page(main, "AlbumDetailFragment"), "{'action':'redirect','redirect':'category','cId':'21'}");
        Fragment cat = page(main, "AlbumCategoryFragment");
        assertEquals("21", id(cat));
        // After the back press only the detail page was stacked, so a count of 1 means the
        // category page took its place.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        list(cat, "唐诗三百首", END);
        AppRunner.click(view(cat, R.id.recycler).getChildAt(0));
        js(page(main, "AlbumDetailFragment"), "{'action':'redirect','redirect':'home'}");
        // The home redirect clears the back stack and shows the Home tab.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(main.getViewPagerVisibility() && main.findViewById(R.id.activity_home).isSelected());
    }

    @Test
    public void albumDetailReloadsOnceTheAlbumIsPaid() throws Exception {
        ActivityController<MainActivity> c = AppRunner.startController();   // the checkout pauses it
        MainActivity main = c.get();
        String userId = AppRunner.loginNewUser(main);
        Fragment detail = openAlbum(main, 2);   // 丑小鸭, album 3, not the user's
        // Logged in, the page URL ends with the user's id.
        String url = "https://webapp.example/App/Webview/albuminfo/id/3?userId=" + userId;
        assertEquals(url, lastUrl(detail));

        js(detail, "{'action':'redirect','redirect':'purchasealbum','aId':'3'}");
        AppRunner.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        c.pause();
        // The checkout activity started from the detail page is built here, and the buy button is
        // pressed on it.
        android.app.Activity checkout = AppRunner.next(main, AlbumActivity.class);
        AppRunner.click(checkout.findViewById(R.id.cmbBank));
        AppRunner.click(checkout.findViewById(R.id.buyButton));
        // The checkout writes "callback" under userCallbackResume in the preferences, which is
        // what tells the detail page on resume to check the purchase again.
        AppRunner.waitFor(() -> "callback".equals(AppRunner.prefs().getString("userCallbackResume", "")));
        js(detail, "{'action':'collect','aid':'3'}");   // the page's last call, to tell a reload by
        AppRunner.waitFor(() -> lastUrl(detail).startsWith("javascript:returnCollect"));
        String before = lastUrl(detail);
        c.resume();
        settle();
        // The same last URL means no reload happened while the album was still unpaid.
        assertEquals(before, lastUrl(detail));   // unpaid: no reload
        // The test server marks album 3 as paid for this user.
        AppRunner.post("__test__/pay", "userId=" + userId + "&aId=3");
        // After the payment a pause and resume reloads the page to its own URL.
        c.pause().resume();
        AppRunner.waitFor(() -> url.equals(lastUrl(detail)));
    }

    @Test
    public void authorAndWriterPages() {
        MainActivity main = AppRunner.start();
        ViewGroup audio = main.findViewById(R.id.audioLayout), writer = main.findViewById(R.id.writerLayout);
        // The author row becomes clickable only when the Home reply has been bound.
        AppRunner.waitFor(() -> audio.getChildAt(0).isClickable());   // the Home reply is in
        AppRunner.click(audio.getChildAt(0));   // 王老师
        Fragment author = page(main, "AuthorFragment");
        list(author, "小兔子乖乖", "丑小鸭", "寓言动画", END);
        assertEquals("王老师作品", ((TextView) author.getView().findViewById(R.id.appTitle)).getText().toString());
        // the description sits beside the picture, or below it when the reply came before layout
        assertTrue(AppRunner.texts(author.getView()).contains("幼儿园老师，声音温柔。"));
        ImageView photo = (ImageView) view(author, R.id.authorInfo).getChildAt(0);
        AppRunner.waitFor(() -> photo.getDrawable().getIntrinsicWidth() == 64);   // the server's picture
        scrollToEnd(author);
        // The second row is 丑小鸭, album 3.
        AppRunner.click(view(author, R.id.recycler).getChildAt(1));
        assertEquals("3", id(page(main, "AlbumDetailFragment")));
        main.onBackPressed();   // back here the list shows once
        // Back on the author page, the list must show once.
        list(page(main, "AuthorFragment"), "小兔子乖乖", "丑小鸭", "寓言动画", END);

        main.onBackPressed();
        AppRunner.click(writer.getChildAt(0));   // 安徒生
        Fragment w = page(main, "WriterFragment");
        list(w, "丑小鸭", END);
        assertEquals("安徒生作品", ((TextView) w.getView().findViewById(R.id.appTitle)).getText().toString());
        assertTrue(AppRunner.texts(w.getView()).contains("丹麦童话作家。"));
        AppRunner.click(view(w, R.id.recycler).getChildAt(0));
        main.onBackPressed();
        list(page(main, "WriterFragment"), "丑小鸭", END);
    }

    @Test
    @Config(qualifiers = "h200dp")
    public void authorAndWriterPagesWithoutAlbumsScrollOnASmallScreen() throws Exception {
        MainActivity main = AppRunner.start();
        for (String type : new String[]{"albumauthor", "albumwriter"}) {
            // The redirect builds the page for an author or writer with id 9, which has no albums;
            // pushing it tags it with its class's simple name.
            Fragment f = RedirectActivity.redirect(new JSONObject().put("type", type).put("id", "9"));
            main.redirectFragment(f);
            list(page(main, f.getClass().getSimpleName()), END);
            scrollToEnd(f);   // the footer is the only row
            // Even a page holding only its footer must scroll when the screen is 200dp high.
            assertTrue(view(f, R.id.scrollView).getScrollY() > 0);
        }
    }
}
