/*
 * Robolectric tests that drive MainActivity through the Home and Play tabs. They cover the home
 * sections and their reload buttons, pull-to-refresh with the daily sign-in dialog, the update
 * prompt and the user-centre button, resuming the last played item, and QR scanning with its
 * camera permission and link routing. Each test starts the app with AppRunner.start, reaches
 * Home's view through home, and waits on asynchronous work with AppRunner.waitFor before
 * asserting. State carried between steps lives in the app's preferences read through
 * AppRunner.prefs, chiefly homeConfig and avPlayInfo. The helpers id and args read a tagged
 * fragment's arguments once it exists, and scan turns a text into a picture that the capture
 * screen decodes before MainActivity gets the result.
 */
package cn.com.torleren.xiaohe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.torleren.xiaohe.Fragment.HomeFragment;
import cn.com.torleren.xiaohe.Login.LoginActivity;
import cn.com.torleren.xiaohe.View.SignDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the Home and Play tabs: browse, reload, refresh and sign-in, update, QR scan. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest {
    @Rule public final AppRunner.Windows windows = new AppRunner.Windows();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void videoLength() {
        // Gives ShadowMediaPlayer a known 60000 ms length, with no preparation delay, for the
        // chapter video on AppRunner.SERVER, so a player given that source has media info to work
        // with.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppRunner.SERVER + "static/ch801.mp4"), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Checks the banner and the category labels, then taps every section's reload button in turn
     * and requires each tap to record its page before the next one starts.
     */
    @Test
    public void homeShowsItsSectionsAndEachReloadBringsTheNextPage() throws Exception {
        MainActivity main = AppRunner.start();
        View home = home(main);
        LinearLayout newLayout = home.findViewById(R.id.newLayout);
        // Home fills its sections asynchronously, and the newest section stays hidden until its
        // data has arrived, so nothing is read before then.
        AppRunner.waitFor(() -> newLayout.getVisibility() == View.VISIBLE);
        AppRunner.click(((ViewGroup) home.findViewById(R.id.banner)).getChildAt(0));
        assertEquals("2", id(main, "AlbumDetailFragment"));
        // Back leaves the album detail and returns to Home, so Home's views can be read again.
        main.onBackPressed();
        assertEquals(Arrays.asList("故事", "国学", "科普"), AppRunner.texts(home.findViewById(R.id.categoryLayout)));
        // loops and pages are parallel arrays. The reload button at index i stores pages[i] and
        // pages[i] + "Time" in the homeConfig JSON; for example, index 0 taps newLayoutLoop and
        // then waits for "newPageTime".
        int[] loops = {R.id.newLayoutLoop, R.id.albumLayoutLoop, R.id.hotLayoutLoop, R.id.writerLayoutLoop, R.id.audioLayoutLoop, R.id.randLayoutLoop};
        String[] pages = {"newPage", "albumPage", "hotPage", "writerPage", "audioPage", "linkInfoPage"};
        for (int i = 0; i < loops.length; i++) {
            // The key is copied into an effectively final local because the lambda cannot capture
            // the changing loop index.
            String key = pages[i] + "Time";
            AppRunner.click(home.findViewById(loops[i]));
            AppRunner.waitFor(() -> AppRunner.prefs().getString("homeConfig", "").contains(key));
        }
        // newPage holds the page to fetch next. After the single reload the section shows page 2,
        // so the stored value is already "3".
        assertEquals("3", new JSONObject(AppRunner.prefs().getString("homeConfig", "")).getString("newPage"));
        assertEquals("儿歌联唱", AppRunner.texts(newLayout).get(0));  // page 2 of the newest
        AppRunner.click(home.findViewById(R.id.englishCourse));
        Activity web = AppRunner.next(main, WebActivity.class);
        // The English course button opens WebActivity on the course page rather than a fragment
        // inside MainActivity.
        assertEquals("https://app.example/App/Webview/course", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        // The first item of the reloaded newest section belongs to album 5, which proves the list
        // now holds page 2.
        AppRunner.click(newLayout.getChildAt(0));
        assertEquals("5", id(main, "AlbumDetailFragment"));
    }

    /**
     * A user logged in after Home has loaded pulls the refresh layout; the reload must end with
     * the sign-in dialog showing and the spinner stopped.
     */
    @Test
    public void pullToRefreshLoadsAgainAndShowsTheDailySignIn() throws Exception {
        MainActivity main = AppRunner.start();
        View home = home(main);
        AppRunner.waitFor(() -> home.findViewById(R.id.newLayout).getVisibility() == View.VISIBLE);
        // A fresh user is logged in, so the sign-in dialog reports one consecutive day and a
        // five-point reward.
        AppRunner.loginNewUser(main);
        SwipeRefreshLayout refresh = home.findViewById(R.id.refreshLayout);
        pull(refresh);
        AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SignDialog);
        assertEquals(Arrays.asList("签到成功", "5", "积分", "连续登录1天", "关闭"), AppRunner.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        // The refresh indicator must already be off by the time the dialog is shown.
        assertFalse(refresh.isRefreshing());
    }

    /**
     * Simulates a finger dragging down the middle of the layout and lifting. Every event shares
     * down time t and has an event time that grows with y, so the gesture reads as one ordered
     * stream.
     */
    private static void pull(SwipeRefreshLayout v) throws Exception {
        long t = SystemClock.uptimeMillis();
        int x = v.getWidth() / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // The moves run at y = 60, 110, … 960, which is 19 events in 50-pixel steps, and the lift
        // comes at 1000. The drag goes well past the start at 10, so releasing it starts a
        // refresh.
        for (int y = 60; y <= 1000; y += 50) v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, 1000, 0));
        // its spinner animation, not run here, would end by calling the listener
        assertTrue(v.isRefreshing());
        // The listener is taken from the private mListener field by reflection and called
        // directly, standing in for the end of the animation. This breaks if the library renames
        // that field.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(v)).onRefresh();
    }

    /**
     * Lowers the installed version code before start-up so the update dialog appears, and checks
     * that accepting it opens the apk link. It then checks the user-centre button before and after
     * login.
     */
    @Test
    public void updateAndUserCentreFromTheHeader() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(1202);
        MainActivity main = AppRunner.start();
        // The update prompt is an androidx AlertDialog, so it is taken from ShadowDialog's latest
        // dialog and cast, rather than fetched through ShadowAlertDialog.
        AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        AppRunner.click(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // The positive button starts an activity whose data is the apk file on AppRunner.SERVER.
        assertEquals(AppRunner.SERVER + "static/xiaohe.apk", shadowOf(main).getNextStartedActivity().getDataString());

        View home = home(main);
        // While logged out, the user-centre button only leads to LoginActivity; after login the
        // same button shows UserFragment.
        AppRunner.click(home.findViewById(R.id.userCenter));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        AppRunner.login(main);
        AppRunner.click(home.findViewById(R.id.userCenter));
        AppRunner.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("UserFragment") != null);
    }

    /**
     * The Play tab reopens the item saved in avPlayInfo, but only if the tab is still selected a
     * second after the tap. A music-notification start opens the same item straight away.
     */
    @Test
    public void playTabAndMusicNotificationResumeTheLastItem() {
        MainActivity main = AppRunner.start();
        AppRunner.click(main.findViewById(R.id.activity_play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With nothing saved yet, a second on Play shows the first child of playTip instead of
        // opening a player.
        assertEquals(View.VISIBLE, ((LinearLayout) main.findViewById(R.id.playTip)).getChildAt(0).getVisibility());

        // The asserted arguments show how avPlayInfo is read: "2,201,3,5,…" gives avId 201 from
        // the second field, aId 2 from the first and avDuration 5 from the fourth. The from value
        // is always "play", whatever the last field says.
        AppRunner.prefs().edit().putString("avPlayInfo", "2,201,3,5," + AppRunner.SERVER + "static/c.png,").commit();
        // left for the next tab within the second: nothing opens
        AppRunner.click(main.findViewById(R.id.activity_home));
        AppRunner.click(main.findViewById(R.id.activity_play));
        AppRunner.click(main.findViewById(R.id.activity_album));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("AvAudioFragment"));
        // Staying on Play for the full second opens the saved item.
        AppRunner.click(main.findViewById(R.id.activity_play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("201 2 5 play", args(main, "AvAudioFragment"));
        main.onBackPressed();
        // Back closes the player and shows the view pager again, with Home as the selected tab.
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewPager).getVisibility());
        assertTrue(main.findViewById(R.id.activity_home).isSelected());

        // The third field picks the player: 3 led to AvAudioFragment above, and 4 leads to
        // AvVideoFragment here.
        AppRunner.prefs().edit().putString("avPlayInfo", "8,801,4,7,x.png,qrcode").commit();
        Intent tap = new Intent(app, MainActivity.class).putExtra("from", "music");
        // A notification tap is modelled as a new MainActivity started with from=music. It opens
        // the saved item directly, without passing through the Play tab.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("801 8 7 play", args(again, "AvVideoFragment"));
    }

    /**
     * Covers the camera permission path first, then scans codes of every kind and checks where
     * each one leads.
     */
    @Test
    public void scanAsksForTheCameraAndRoutesEachKindOfCode() throws Exception {
        MainActivity main = AppRunner.start();
        View home = home(main);
        // camera refused: the way to the app's settings
        AppRunner.click(home.findViewById(R.id.scanning_qr));
        // The first dialog's positive button asks for the CAMERA permission.
        AppRunner.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // A denial, delivered with request code 1014, brings up a second dialog whose positive
        // button opens the app-details settings screen.
        main.onRequestPermissionsResult(1014, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AppRunner.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // From here on the permission is granted, so each scan goes straight to the capture
        // screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        String site = "https://xiaohe.torleren.com.cn";
        // A link to any other site is opened in a web page exactly as scanned, query included.
        scan(main, "https://example.com/a?b=1");
        assertEquals("https://example.com/a?b=1", url(main));
        // The welfare page on the app's own site needs a login. While logged out, a dialog's
        // positive button leads to LoginActivity.
        scan(main, site + "/home/welfare/index?id=3");
        AppRunner.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        AppRunner.login(main);
        scan(main, site + "/home/welfare/index?id=3");
        // Once logged in, the welfare link is rewritten to the webview welfare path, keeping id=3
        // and appending the logged-in user's id, 1.
        assertEquals(site + "/app/webview/welfare?id=3&userId=1", url(main));
        // The path is matched without regard to case, so the capitalised form gets the same
        // rewrite.
        scan(main, site + "/Home/Welfare/Index?id=3");
        assertEquals(site + "/app/webview/welfare?id=3&userId=1", url(main));
        // Any other path on the site opens unchanged.
        scan(main, site + "/about");
        assertEquals(site + "/about", url(main));
        // An albuminfo path carrying /id/2 opens album 2 inside the app instead of a web page.
        scan(main, site + "/App/Webview/albuminfo/id/2");
        assertEquals("2", id(main, "AlbumDetailFragment"));
        main.onBackPressed();
        scan(main, site + "/App/Webview/play?avid=801&aid=8&from=qrcode");
        AppRunner.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("AvVideoFragment") != null);
        // The play link fills avId 801 and aId 8 from the query, sets duration "0" and carries
        // from=qrcode through.
        assertEquals("801 8 0 qrcode", args(main, "AvVideoFragment"));
        main.onBackPressed();
        scan(main, site + "/App/Webview/play?avid=999&aid=8&from=qrcode");
        // For a chapter id the app can't find, the scan ends in a toast and no player opens.
        AppRunner.waitFor(() -> "章节不存在".equals(ShadowToast.getTextOfLatestToast()));
        scan(main, "xiaohe");
        // Text that isn't a link is simply shown back as a toast.
        assertEquals("xiaohe", ShadowToast.getTextOfLatestToast());
        scan(main, null);
        // A blank picture has no code to decode, so the failure toast is shown.
        assertEquals("解码失败", ShadowToast.getTextOfLatestToast());
    }

    /** Scans a picture of text (a blank picture for null) through Home's scan button and the capture screen. */
    private static void scan(MainActivity main, String text) throws Exception {
        // The canvas starts all white, so only the code's dark modules are drawn onto it.
        Bitmap b = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        if (text != null) {
            // Encoding at 240 by 240 yields a matrix of the canvas's exact size, quiet zone
            // included, so each matrix cell maps to exactly one pixel.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) if (m.get(x, y)) b.setPixel(x, y, Color.BLACK);
        }
        File f = File.createTempFile("scan", ".png");
        f.deleteOnExit();
        // PNG at quality 100 is lossless, so the saved picture keeps the pixels exactly as drawn.
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        // The temp file's path is put in the zxing.image system property for the capture screen
        // built below.
        System.setProperty("zxing.image", f.getPath());
        AppRunner.click(home(main).findViewById(R.id.scanning_qr));
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // The requested intent must resolve through the package manager. Otherwise, building the
        // activity directly would hide a missing manifest entry.
        assertNotNull(main.getPackageManager().resolveActivity(asked.intent, 0));   // declared in the manifest
        // The capture screen is built from the very intent MainActivity asked for. Its result code
        // and data are then delivered back to MainActivity, just as a finished child activity's
        // would be.
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, asked.intent).setup().get();
        shadowOf(main).receiveResult(asked.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        AppRunner.waitFor(() -> true);
    }

    static View home(MainActivity main) {
        // Returns the view of the first HomeFragment MainActivity holds, failing the test outright
        // when there is none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof HomeFragment) return f.getView();
        throw new AssertionError("no Home tab");
    }

    private static String url(MainActivity main) {
        // getNextStartedActivity removes the intent it returns, so each call reads the next
        // activity started after the previous check.
        return shadowOf(main).getNextStartedActivity().getStringExtra("url");
    }

    static String args(MainActivity main, String tag) {
        // The tagged fragment is waited for because it is added asynchronously.
        AppRunner.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Bundle a = main.getSupportFragmentManager().findFragmentByTag(tag).getArguments();
        // The four arguments are joined with single spaces. A missing value becomes "null", and an
        // empty from leaves a trailing space, as in "302 3 0 ".
        return a.getString("avId") + " " + a.getString("aId") + " " + a.getString("avDuration") + " " + a.getString("from");
    }

    static String id(MainActivity main, String tag) {
        AppRunner.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // Waits for the tagged fragment, then returns its "id" argument.
        return main.getSupportFragmentManager().findFragmentByTag(tag).getArguments().getString("id");
    }
}
