/*
 * Drives the launch path through SplashActivity and the tab shell of MainActivity under
 * Robolectric. It covers first-run consent through AgreeDialog and its document links, the
 * notification prompt's three answers on later runs, tab selection by tap, swipe and back, the
 * exit on a second back, and the error screen after a failed request. Shared preferences read
 * through AppRunner.prefs carry state between steps: authAgreement decides whether consent is
 * asked, and noNotification is checked after the prompt's answers. Steps end by taking the
 * activity a screen started through AppRunner.next, and the result is used as that activity.
 */
package cn.com.torleren.xiaohe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cn.com.torleren.xiaohe.AlbumFragment.FollowReadFragment;
import cn.com.torleren.xiaohe.View.AgreeDialog;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs of the start: first-run consent, the notification prompt, the tab shell, the error screen. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    @Rule public final AppRunner.Windows windows = new AppRunner.Windows();
    /**
     * Fetched once per test instance; the tests toggle its enabled flag through the shadow and
     * query the local_push channel on this same manager.
     */
    private final NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    @Test
    public void firstRunAsksForConsentAndShowsTheDocuments() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits until the configs preference contains CREDIT_NAME before delivering the permission
        // result, so the splash screen's next step runs with configs already stored.
        AppRunner.waitFor(() -> AppRunner.prefs().getString("configs", "").contains("CREDIT_NAME"));
        // Request code 3 with empty arrays is the answer to the splash screen's permission
        // request; with no authAgreement yet it leads to the consent dialog.
        splash.onRequestPermissionsResult(3, new String[0], new int[0]);
        AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AgreeDialog dialog = (AgreeDialog) ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(R.id.webViewText);
        // The dialog text carries clickable spans: index 0 opens the agreement page and index 1
        // the privacy page, each checked through the WebActivity it starts.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        links[0].onClick(text);
        assertEquals("https://app.example/App/Webview/agreement", loadedUrl(splash));
        links[1].onClick(text);
        assertEquals("https://app.example/apk/xieyi.html?v=1", loadedUrl(splash));
        // Following the links leaves the dialog open and creates no local_push channel; the
        // later-run test, with authAgreement already yes, finds the channel right after setup.
        assertTrue(dialog.isShowing());
        assertNull(nm.getNotificationChannel("local_push"));

        AppRunner.click(dialog.findViewById(R.id.agree));
        assertEquals("yes", AppRunner.prefs().getString("authAgreement", ""));
        // Agreeing stores authAgreement=yes, then the splash screen starts MainActivity and
        // finishes itself.
        MainActivity main = (MainActivity) AppRunner.next(splash, MainActivity.class);
        assertTrue(splash.isFinishing());

        // this run starts no push service, and a follow-read upload still goes through
        ReflectionHelpers.setStaticField(PushServiceFactory.class, "application", null);  // as in a new process
        // The follow-read steps reuse FollowJobsTest helpers: open chapter 101, dismiss the
        // permission reminder, grant FollowJobsTest.PERMS and answer request 1013 with all three
        // granted.
        String userId = AppRunner.loginNewUser(main);
        FollowReadFragment f = FollowJobsTest.followRead(main, "101");
        AppRunner.waitFor(() -> FollowJobsTest.find(f.getView(), "快点儿开开") != null);
        FollowJobsTest.confirm("授权提醒");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FollowJobsTest.PERMS);
        main.onRequestPermissionsResult(1013, FollowJobsTest.PERMS, new int[]{0, 0, 0});
        // Every data source gets a 10000 ms duration and no preparation delay, so the recording
        // plays back with a length before it is uploaded.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        FollowJobsTest.record(f);
        AppRunner.click(f.getView().findViewById(R.id.uploadBtn));
        FollowJobsTest.confirm("您确定要上传您的录音文件吗？");
        AppRunner.waitFor(() -> FollowJobsTest.dialog("您的作品已上传成功，审核通过后将会显示。") != null);
        // The server's follow list for this user, read as data.data in the JSON reply, must then
        // hold exactly one work.
        assertEquals(1, new JSONObject(AppRunner.post("user/follow", "userId=" + userId)).getJSONObject("data").getJSONArray("data").length());
    }

    /**
     * Takes the WebActivity the splash screen started and returns the last URL its WebView was
     * asked to load.
     */
    private static String loadedUrl(SplashActivity splash) {
        WebActivity web = (WebActivity) AppRunner.next(splash, WebActivity.class);
        return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void laterRunAsksToTurnNotificationsOnWithThreeAnswers() {
        // Consent already given, so no agreement dialog; notifications off make the splash screen
        // ask about them.
        AppRunner.prefs().edit().putString("authAgreement", "yes").commit();
        shadowOf(nm).setNotificationsEnabled(false);
        // 确定: the system's notification settings, then on once they are on
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        assertNotNull(nm.getNotificationChannel("local_push"));
        // The positive answer opens the app's notification settings; MainActivity follows only
        // after notifications are on and the activity has paused and resumed.
        SplashActivity splash = answer(c, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
        shadowOf(nm).setNotificationsEnabled(true);
        c.pause().resume();
        AppRunner.next(splash, MainActivity.class);
        // 取消: on, and asked again next time
        shadowOf(nm).setNotificationsEnabled(false);
        // The negative answer goes on to MainActivity and writes nothing to noNotification, so the
        // next launch asks again.
        AppRunner.next(answer(Robolectric.buildActivity(SplashActivity.class).setup(), AlertDialog.BUTTON_NEGATIVE), MainActivity.class);
        assertEquals("", AppRunner.prefs().getString("noNotification", ""));
        // 不再显示: on, and never asked again
        AppRunner.next(answer(Robolectric.buildActivity(SplashActivity.class).setup(), AlertDialog.BUTTON_NEUTRAL), MainActivity.class);
        // After the neutral answer, a fresh splash with notifications still off goes straight to
        // MainActivity and no dialog is answered on this run.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onRequestPermissionsResult(3, new String[0], new int[0]);
        AppRunner.next(splash, MainActivity.class);
    }

    /**
     * Clears recorded alert dialogs first, so getLatestAlertDialog can only return the prompt
     * raised by this permission result, then presses the given button.
     */
    private static SplashActivity answer(ActivityController<SplashActivity> c, int button) {
        ShadowAlertDialog.reset();
        c.get().onRequestPermissionsResult(3, new String[0], new int[0]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        AppRunner.waitFor(() -> true);
        return c.get();
    }

    @Test
    public void tabsSwitchByTapAndSwipeAndBackLeadsHomeThenOut() {
        MainActivity main = AppRunner.start();
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Tab ids in pager order: index i here is page i of the ViewPager, which selected relies
        // on.
        int[] tabs = {R.id.activity_home, R.id.activity_category, R.id.activity_play, R.id.activity_album, R.id.activity_activity};
        AppRunner.click(main.findViewById(R.id.activity_category));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, selected(main, tabs));
        // The tab bar must follow the page itself, not only taps on the tabs.
        pager.setCurrentItem(3);    // what a swipe ends in
        AppRunner.waitFor(() -> true);
        assertEquals(3, selected(main, tabs));
        // Back from a non-home page returns to page 0 instead of leaving.
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, selected(main, tabs));

        LinearLayout categories = main.findViewById(R.id.categoryLayout);
        AppRunner.waitFor(() -> categories.getChildCount() > 0);
        // The first cell of Home's category block opens AlbumCategoryFragment over the pager and
        // hides the pager.
        AppRunner.click(((LinearLayout) categories.getChildAt(0)).getChildAt(0));
        assertEquals(View.GONE, pager.getVisibility());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("AlbumCategoryFragment"));
        // Back pops that fragment: the pager shows again, the rootFragment container is hidden and
        // Home stays selected.
        main.onBackPressed();
        AppRunner.waitFor(() -> true);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rootFragment).getVisibility());
        assertEquals(0, selected(main, tabs));

        // On Home with nothing stacked, the first back only shows the exit toast and the second
        // finishes MainActivity.
        main.onBackPressed();
        assertEquals("再按一次将退出APP", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Finishing must send operator.receiver with cmd 4 as the very last broadcast, so only the
        // final list entry is checked.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent stop = sent.get(sent.size() - 1);
        assertEquals("operator.receiver", stop.getAction());
        assertEquals(4, stop.getIntExtra("cmd", 0));
    }

    /**
     * Returns the index of the one selected tab, or -1 when none is. If two are selected, e.g.
     * tabs 1 and 3, the assertion fails at i=3 because n is already 1.
     */
    private static int selected(MainActivity main, int[] tabs) {
        int n = -1;
        for (int i = 0; i < tabs.length; i++) {
            if (main.findViewById(tabs[i]).isSelected()) { assertEquals(-1, n); n = i; }
        }
        return n;
    }

    /** A request the server cannot answer (HTTP 404 for an endpoint it does not know) fails as a dead server would. */
    @Test
    public void aFailedRequestOpensTheErrorScreen() {
        MainActivity main = AppRunner.start();
        // The success callback throws, so any answer delivered fails the test; the failure must
        // instead start SystemError and finish MainActivity.
        main.request("Home/missing", new ArrayList(), o -> { throw new AssertionError("answered"); }, main);
        AppRunner.next(main, SystemError.class);
        assertTrue(main.isFinishing());
    }
}
