/*
 * Robolectric tests that start MainActivity, open the Activity tab and follow each kind of row
 * into the pages it pushes, checking what the app loads and what it sends back. The helpers find
 * pushed fragments by their tag and call the WebView's registered "android" interface by
 * reflection, just as the page script would. They then read the app's answer from the last URL
 * loaded into that WebView, which is usually a javascript: call. Music commands are counted from
 * every "operator.receiver" broadcast the application has sent since the test began, so counts
 * grow across a whole test. Several steps must come in order: a vote or join first hits the login
 * screen, and AppRunner.loginNewUser must run before it counts.
 */
package cn.com.torleren.xiaohe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.Adapter.ActivityAdapter;
import cn.com.torleren.xiaohe.Fragment.ActivityFragment;
import cn.com.torleren.xiaohe.Login.LoginActivity;
import cn.com.torleren.xiaohe.Util.CropImage.CropImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Issue 11: the Activity tab, the activity, entrant and article pages (web pages driven through
 * their JS bridge as the page script would), and the sign-up with its picture, recording and mix.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    /**
     * Each test method gets a fresh instance of this rule, because JUnit creates a new test object
     * per test.
     */
    @Rule public final AppRunner.Windows windows = new AppRunner.Windows();
    /**
     * Bridge payloads used more than once: a vote for log id "1", and a sign-up request with no
     * further fields.
     */
    static final String VOTE = "{\"action\":\"vote\",\"logid\":\"1\"}", JOIN = "{\"action\":\"joinUp\"}";

    /** Opens the Activity tab; returns its view once the first page has arrived. */
    static View activityTab(MainActivity main) {
        // The row lookups below need the tab's fragment view, which exists only after the tab
        // button has been clicked.
        AppRunner.click(main.findViewById(R.id.activity_activity));
        View tab = null;
        // If several ActivityFragment instances were present, the last one found would win; tab
        // stays null if there are none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof ActivityFragment) tab = f.getView();
        RecyclerView list = tab.findViewById(R.id.recycler);
        // More than one child means at least one item row besides the footer, so the first page
        // has been bound.
        AppRunner.waitFor(() -> list.getChildCount() > 1);
        return tab;
    }

    static void clickRow(View tab, int i) {
        // findViewHolderForAdapterPosition returns a holder only for a row that is laid out, so
        // the row must already be on screen.
        AppRunner.click(((RecyclerView) tab.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(i).itemView);
    }

    /** The pushed page of that name (MainActivity.redirectFragment tags it so), once resumed. */
    static Fragment page(MainActivity main, String tag) {
        // Waiting for isResumed, not only for the fragment to exist, lets the caller use its view
        // and its WebView.
        AppRunner.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).isResumed());
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static WebView web(MainActivity main, String tag) {
        return page(main, tag).getView().findViewById(R.id.webView);
    }

    /** The page's own title, as the WebView hands it to its WebChromeClient, shows in the header. */
    static void titled(MainActivity main, String tag) {
        WebView w = web(main, tag);
        // The title is fed to the chrome client directly, the way a page load would; the tag
        // itself is the title, so the header should show the same string.
        w.getWebChromeClient().onReceivedTitle(w, tag);
        assertEquals(tag, text(page(main, tag).getView(), R.id.appTitle));
    }

    static String url(WebView w) {
        // The shadow keeps only the latest URL, so a check reads whatever the app loaded last,
        // whether a page or a javascript: call.
        return shadowOf(w).getLastLoadedUrl();
    }

    /** The page's script calling window.android.returnAndroid(json). */
    static void js(WebView w, String json) throws Exception {
        Object bridge = shadowOf(w).getJavascriptInterface("android");
        java.lang.reflect.Method m = bridge.getClass().getMethod("returnAndroid", String.class);
        // The bridge object's class may not be public, and reflective invoke would then fail with
        // IllegalAccessException without this.
        m.setAccessible(true);
        m.invoke(bridge, json);
        // The condition is always true, so this call adds no wait of its own beyond what waitFor
        // does before it checks.
        AppRunner.waitFor(() -> true);
    }

    /** The cmds sent so far on "operator.receiver" (the music service's commands). */
    static List<Integer> cmds() {
        List<Integer> out = new ArrayList<>();
        // getBroadcastIntents returns every broadcast since the test started, so the list keeps
        // growing; a missing cmd extra is read as -1.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (i.getAction().equals("operator.receiver")) out.add(i.getIntExtra("cmd", -1));
        }
        return out;
    }

    /** The screen comes to the front again (the activity started over it has finished). */
    static void comeBack(ActivityController<MainActivity> c) {
        // Pausing and resuming runs onResume again, which is where a screen sees that a launched
        // screen such as login has returned.
        c.pause().resume();
        AppRunner.waitFor(() -> true);
    }

    static PopupWindow popup() {
        // Only the most recently shown popup is returned, so a call made after a new popup opens
        // no longer sees the old one.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static String started(Activity a) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call reports
        // a different, later start.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** A small window (split screen): the tab scrolls on its footer row before the first page comes. */
    @Test
    @Config(qualifiers = "h240dp")
    public void scrollingTheActivityTabBeforeItsRowsCome() {
        // The tab is clicked directly, not through activityTab, so the test can scroll before the
        // first page has been waited for.
        MainActivity main = AppRunner.start();
        main.findViewById(R.id.activity_activity).performClick();
        View tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof ActivityFragment) tab = f.getView();
        View d = main.getWindow().getDecorView();   // laid out as the next frame would, the reply not yet handled
        // The measure specs reuse the window's current size exactly, so layout gives the scroll
        // view a real content height.
        d.measure(View.MeasureSpec.makeMeasureSpec(d.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(d.getHeight(), View.MeasureSpec.EXACTLY));
        d.layout(0, 0, d.getWidth(), d.getHeight());
        NestedScrollView scroll = tab.findViewById(R.id.scrollView);
        // NestedScrollView clamps scrollTo to its content range, so scrollY stays 0 unless the
        // footer row is taller than the 240dp window.
        scroll.scrollTo(0, 100);
        assertTrue(scroll.getScrollY() > 0);
        RecyclerView list = tab.findViewById(R.id.recycler);
        // The reply is handled only after the scroll, which covers scrolling before any item rows
        // exist.
        AppRunner.waitFor(() -> list.getChildCount() > 1);
    }

    @Test
    public void activityTabPagesAndOpensEachKindOfItem() {
        MainActivity main = AppRunner.start();
        View tab = activityTab(main);
        RecyclerView list = tab.findViewById(R.id.recycler);
        List<String> t = AppRunner.texts(list);
        // Eleven children are ten item rows plus the loading footer.
        assertEquals(11, list.getChildCount());
        assertEquals("亲子朗读大赛", t.get(0));
        assertEquals("数据加载中", t.get(t.size() - 1));
        // scrolling near the bottom loads page 2, the last one
        NestedScrollView scroll = tab.findViewById(R.id.scrollView);
        // Scrolling to the full height of the content child is what the tab treats as near the
        // bottom.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        // Page 2 adds two rows: 12 items plus the footer make 13, and the footer now shows the end
        // text.
        AppRunner.waitFor(() -> list.getChildCount() == 13);
        t = AppRunner.texts(list);
        assertEquals("没有更多了", t.get(t.size() - 1));
        // leaving the tab and coming back loads no page again (its rows would be appended twice)
        AppRunner.click(main.findViewById(R.id.activity_home));
        AppRunner.click(main.findViewById(R.id.activity_activity));
        // Waiting two seconds of wall time gives any reload the time to arrive; a reload would
        // push the count past 13.
        long end = System.currentTimeMillis() + 2000;
        AppRunner.waitFor(() -> System.currentTimeMillis() > end);
        // The adapter count includes the footer row, as the 13 children above do.
        assertEquals(13, list.getAdapter().getItemCount());

        // the banner routes its url object, an item its param, an article by id, a bare url opens WebActivity
        AppRunner.click(((ViewGroup) tab.findViewById(R.id.banner)).getChildAt(0));
        // The banner and row 1 both open ActivityDetailFragment, but for activity ids 1 and 2,
        // which tells the two routes apart.
        assertEquals("https://portal.example/App/Webview/activity/id/1?v=222", url(web(main, "ActivityDetailFragment")));
        main.onBackPressed();
        clickRow(tab, 1);
        assertEquals("https://portal.example/App/Webview/activity/id/2?v=222", url(web(main, "ActivityDetailFragment")));
        titled(main, "ActivityDetailFragment");
        main.onBackPressed();
        clickRow(tab, 2);
        assertEquals("https://portal.example/App/Webview/content/id/3", url(web(main, "ArticleFragment")));
        titled(main, "ArticleFragment");
        main.onBackPressed();
        // Row 4 starts WebActivity with the url extra instead of pushing a fragment, so the check
        // reads the started intent.
        clickRow(tab, 4);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://app.example/news/5.html", web.getStringExtra("url"));
    }

    @Test
    public void activityPageSharesPlaysVotesAndOpensEntrant() throws Exception {
        MainActivity main = AppRunner.start();
        clickRow(activityTab(main), 0);
        WebView w = web(main, "ActivityDetailFragment");
        // The loading dialog is already showing while the page loads, and the page's share call is
        // what hides it.
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(loading.isShowing());
        js(w, "{\"action\":\"share\",\"share\":{\"title\":\"亲子朗读大赛\"}}");
        assertFalse(loading.isShowing());
        // After the share call the app asks the page to show the vote info.
        assertEquals("javascript:showVoteInfo()", url(w));
        AppRunner.click(page(main, "ActivityDetailFragment").getView().findViewById(R.id.shareBtn));
        assertTrue(popup().isShowing());
        popup().dismiss();
        js(w, "{\"action\":\"playMusic\"}");
        assertEquals("javascript:triggerPlayCallBack()", url(w));
        js(w, "{\"action\":\"stopMusic\"}");
        assertEquals("javascript:triggerStopCallBack()", url(w));
        // Play and stop each send the same cmd value 14, one broadcast per call.
        assertEquals(Arrays.asList(14, 14), cmds());

        // logged out, a vote asks for login; then it counts and a dialog tells the result and what is left
        js(w, VOTE);
        // A vote while logged out starts LoginActivity and does not vote.
        assertEquals(LoginActivity.class.getName(), started(main));
        AppRunner.loginNewUser(main);
        // The dialog shown before this vote is saved so the wait below can tell when a new one
        // replaces it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        js(w, VOTE);
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog voted = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("投票成功", shadowOf(voted).getMessage());
        assertEquals("继续投票", voted.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The page is told the vote count; the regex accepts any number of digits inside the
        // brackets.
        assertTrue(url(w).matches("javascript:afterVote\\('已投票（\\d+）'\\)"));
        AppRunner.click(voted.getButton(AlertDialog.BUTTON_NEGATIVE));

        // an entrant opens the entrant page; the music left on is stopped on leaving
        js(w, "{\"action\":\"playMusic\"}");
        // Music is playing when the entrant page is pushed, so leaving the detail page must send
        // one stop.
        js(w, "{\"action\":\"user\",\"voteId\":1}");
        WebView entrant = web(main, "ActivityUserFragment");
        assertEquals("https://portal.example/App/Webview/user/id/1/vote/1", url(entrant));
        titled(main, "ActivityUserFragment");
        // Four commands so far: the play and stop above, the second play, then the stop sent on
        // leaving.
        assertEquals(Arrays.asList(14, 14, 14, 14), cmds());
        assertEquals("javascript:triggerStopCallBack()", url(w));
        // music on the entrant page is stopped on leaving it too; each stop toggles it just once
        js(entrant, "{\"action\":\"playMusic\"}");
        js(entrant, JOIN);
        // joinUp from the entrant page passes the activity id "1" to the sign-up page.
        assertEquals("1", page(main, "ActivityJoinUpFragment").getArguments().getString("id"));
        main.onBackPressed();
        // doBack from the page script pops the entrant page, as the header's back button does on
        // the detail page below.
        js(web(main, "ActivityUserFragment"), "{\"action\":\"doBack\"}");
        AppRunner.click(page(main, "ActivityDetailFragment").getView().findViewById(R.id.historyBack));
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        // The count reaches six: four earlier, plus the play on the entrant page and its stop on
        // leaving; the detail page's music was already off, so leaving it sends nothing.
        assertEquals(6, java.util.Collections.frequency(cmds(), 14));
    }

    @Test
    public void votesRunOutForTheDayOnBothPages() throws Exception {
        MainActivity main = AppRunner.start();
        AppRunner.loginNewUser(main);
        clickRow(activityTab(main), 0);
        WebView w = web(main, "ActivityDetailFragment");
        // activity 1 allows 3 votes a day
        for (String close : new String[]{"继续投票", "继续投票", "关闭"}) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            js(w, VOTE);
            AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(close, d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
            AppRunner.click(d.getButton(AlertDialog.BUTTON_NEGATIVE));
        }
        // the entrant page's own dialog: none left, and the page is told nothing counted
        js(w, "{\"action\":\"user\",\"voteId\":1}");
        WebView entrant = web(main, "ActivityUserFragment");
        js(entrant, VOTE);
        // The entrant page shows an androidx AlertDialog, which is not an android.app.AlertDialog,
        // so ShadowAlertDialog cannot return it and ShadowDialog is used instead.
        AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The appcompat dialog's message is read from its android.R.id.message view in the window.
        assertEquals("今日投票次数已用完，明天再来吧", text(d.getWindow().getDecorView(), android.R.id.message));
        assertEquals("关闭", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // An empty string passed to afterVote tells the page that no vote counted.
        assertEquals("javascript:afterVote('')", url(entrant));
        // "随便逛逛" leaves for the Home tab
        AppRunner.click(d.getButton(AlertDialog.BUTTON_POSITIVE));
        // The positive button pops every pushed page, leaving the back stack empty.
        AppRunner.waitFor(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertTrue(main.findViewById(R.id.activity_home).isSelected());
    }

    @Test
    public void articlePagePlaysAndShares() throws Exception {
        // A controller is needed here so the test can pause and stop the activity as if the app
        // were left.
        ActivityController<MainActivity> c = AppRunner.startController();
        MainActivity main = c.get();
        clickRow(activityTab(main), 2);
        WebView w = web(main, "ArticleFragment");
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        js(w, "{\"action\":\"share\",\"share\":{\"title\":\"如何给孩子选绘本\"}}");
        assertFalse(loading.isShowing());
        AppRunner.click(page(main, "ArticleFragment").getView().findViewById(R.id.shareBtn));
        assertTrue(popup().isShowing());
        popup().dismiss();
        js(w, "{\"action\":\"playMusic\"}");
        js(w, "{\"action\":\"stopMusic\"}");
        js(w, "{\"action\":\"playMusic\"}");
        // Three calls give three cmd 14 broadcasts, and the music is left playing.
        assertEquals(Arrays.asList(14, 14, 14), cmds());
        // leaving the app with the music on stops it, once: back in it and leaving the page leaves it off
        c.pause().stop();
        AppRunner.waitFor(() -> cmds().size() == 4);
        assertEquals("javascript:triggerStopCallBack()", url(w));
        c.start().resume();
        main.onBackPressed();
        AppRunner.waitFor(() -> true);
        // After the page is left, the count is still 4: the music was already off, so no second
        // stop is sent.
        assertEquals(4, cmds().size());
    }

    /** What the microphone would have written: one second of 8 kHz 8-bit mono WAV. */
    static void record(Fragment join) throws Exception {
        // 44 bytes is the standard WAV header size; 8000 data bytes at 8000 bytes a second make
        // exactly one second.
        ByteBuffer b = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is everything after its first 8 bytes, 44 + 8000 - 8 = 36 + 8000; then fmt
        // size 16, PCM format 1, one channel, rate 8000, byte rate 8000, block align 1 and 8 bits.
        b.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(8000);
        // The bytes go to whatever path the fragment holds in recorderFilePath, so the fragment
        // later finds a one-second take there.
        Files.write(new File((String) ReflectionHelpers.getField(join, "recorderFilePath")).toPath(), b.array());
    }

    /** Row i of the accompaniment dialog, laid out so its buttons can be tapped. */
    static View accompaniment(int i) {
        View choose = popup().getContentView();
        // Measuring at 480 wide and at most 800 tall, then laying out, creates the list's row
        // views so getChildAt can find them.
        choose.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        choose.layout(0, 0, 480, choose.getMeasuredHeight());
        return ((ViewGroup) choose.findViewById(R.id.recycler)).getChildAt(i);
    }

    static byte[] fetch(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            // The stream is copied a byte at a time until read returns -1; a failed open or read
            // throws to the caller.
            for (int c = in.read(); c >= 0; c = in.read()) out.write(c);
        }
        return out.toByteArray();
    }

    @Test
    public void signUpWithPhotoRecordingAndMix() throws Exception {
        ActivityController<MainActivity> c = AppRunner.startController();
        MainActivity main = c.get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        List<String> played = new ArrayList<>();
        // Every MediaPlayer data source is recorded in order, and each reports a 1000 ms duration
        // with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ReflectionHelpers.getField(ds, "dataSource"));
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        clickRow(activityTab(main), 0);
        js(web(main, "ActivityDetailFragment"), JOIN);
        Fragment join = page(main, "ActivityJoinUpFragment");
        // Joining while logged out pushes the sign-up page and also starts the login screen.
        assertEquals(LoginActivity.class.getName(), started(main));
        AppRunner.loginNewUser(main);
        // Coming back logged in lets the sign-up page load its form, with the title and current
        // accompaniment below.
        comeBack(c);
        View v = join.getView();
        AppRunner.waitFor(() -> text(v, R.id.title).length() > 0);
        assertEquals("亲子朗读大赛", text(v, R.id.title));
        assertEquals("伴奏：轻音乐", text(v, R.id.accompanyText));

        // step 1: a photo from the camera, cropped square by CropImage, then the form
        AppRunner.click(v.findViewById(R.id.imageViewBtn));
        // The popup's first item opens the camera, whose intent carries the output URI the photo
        // must be written to.
        AppRunner.click(popup().getContentView().findViewById(R.id.firstItem));
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream o = main.getContentResolver().openOutputStream(out)) {
            // A 40 by 20 PNG is written to the camera's output URI, playing the part of the
            // camera's shot.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // An empty result intent is enough, because the picture is already at the output URI.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        // Robolectric does not launch the crop screen by itself, so it is built from the crop
        // intent and its result is handed back below.
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        AppRunner.click(cropper.findViewById(R.id.save));
        String pic = shadowOf(cropper).getResultIntent().getStringExtra("image-path");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pic, size);
        // Cropping a 40 by 20 picture square keeps the shorter side, giving 20 by 20; only the
        // bounds are decoded.
        assertEquals("20x20", size.outWidth + "x" + size.outHeight);
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        ((EditText) v.findViewById(R.id.name)).setText("小红");
        ((EditText) v.findViewById(R.id.telephone)).setText("13800001111");
        ((EditText) v.findViewById(R.id.work)).setText("春晓");
        AppRunner.click(v.findViewById(R.id.joinBtn));
        AppRunner.waitFor(() -> v.findViewById(R.id.secondView).getVisibility() == View.VISIBLE);
        // the picture reached the server as the cropped file
        JSONObject signed = new JSONObject(AppRunner.post("Activity/signupInfo",
                "userId=" + AppRunner.prefs().getString("userId", "") + "&id=1")).getJSONObject("data").getJSONObject("join");
        // The server's picture URL must serve exactly the bytes of the cropped file.
        assertArrayEquals(Files.readAllBytes(new File(pic).toPath()), fetch(signed.getString("pic")));

        // step 2: record, preview and choose the second accompaniment, set a volume, mix and play
        View recorder = v.findViewById(R.id.recorderBtn);
        AppRunner.click(recorder);
        assertEquals("点击结束录音", text(v, R.id.nextActionTip));
        // The take's path is kept so the test can check later that deleting the take removed this
        // file.
        String take = ReflectionHelpers.getField(join, "recorderFilePath");
        record(join);
        AppRunner.click(recorder);
        assertEquals("合成并播放", text(v, R.id.nextActionTip));
        AppRunner.click(v.findViewById(R.id.changeAccompany));
        View second = accompaniment(1);
        AppRunner.click(second.findViewById(R.id.playImage));
        // The first data source played is the preview of the second accompaniment.
        AppRunner.waitFor(() -> played.size() == 1);
        assertTrue(played.get(0).endsWith("/static/acc2.wav"));
        AppRunner.click(second.findViewById(R.id.confirmButton));
        assertEquals("伴奏：钢琴曲", text(v, R.id.accompanyText));
        SeekBar voice = v.findViewById(R.id.voiceSeekBar);
        voice.setProgress(80);
        // setProgress from code does not call onStopTrackingTouch, so the listener is called
        // directly to apply the new volume.
        shadowOf(voice).getOnSeekBarChangeListener().onStopTrackingTouch(voice);
        AppRunner.click(recorder);
        AppRunner.waitFor(() -> text(v, R.id.nextActionTip).equals("点击暂停录音"));
        String work = ReflectionHelpers.getField(join, "workPath");
        // The second source played is the mixed work, its path followed by a "?v=" query.
        assertTrue(played.get(1).startsWith(work + "?v="));
        // The end time shows 00:01 because the media info provider reports 1000 ms.
        assertEquals("00:01", text(v, R.id.endTime));
        // the dialog cancelled while the work plays leaves it paused, to be played again
        AppRunner.click(v.findViewById(R.id.changeAccompany));
        AppRunner.click(popup().getContentView().findViewById(R.id.cancel));
        assertEquals("点击播放作品", text(v, R.id.nextActionTip));
        // previewing the first accompaniment and choosing it asks for a new mix
        AppRunner.click(v.findViewById(R.id.changeAccompany));
        AppRunner.click(accompaniment(0).findViewById(R.id.playImage));
        // Three sources now: the preview of the second accompaniment, the mix, and the preview of
        // the first accompaniment.
        AppRunner.waitFor(() -> played.size() == 3);
        AppRunner.click(accompaniment(0).findViewById(R.id.confirmButton));
        // Changing to a different accompaniment asks for a new mix before playing.
        assertEquals("合成并播放", text(v, R.id.nextActionTip));

        // delete the take: gone here and on the server
        AppRunner.click(v.findViewById(R.id.removeRecord));
        // The dialog's negative button is the one that confirms the delete.
        AppRunner.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("点击开始录音", text(v, R.id.nextActionTip));
        assertFalse(new File(take).exists());
        // HttpURLConnection throws FileNotFoundException for a 404, so this waits until the server
        // no longer serves the mixed work; other errors keep it waiting.
        AppRunner.waitFor(() -> {
            try { fetch(work); return false; } catch (Exception e) { return e instanceof FileNotFoundException; }
        });

        // a new take, still mixed after choosing the same accompaniment, and uploaded
        AppRunner.click(recorder);
        record(join);
        AppRunner.click(recorder);
        AppRunner.click(v.findViewById(R.id.changeAccompany));
        // The same accompaniment as before is chosen again, and the new take must still be mixed,
        // as the next lines check.
        AppRunner.click(accompaniment(0).findViewById(R.id.confirmButton));
        AppRunner.click(recorder);
        AppRunner.waitFor(() -> text(v, R.id.nextActionTip).equals("点击暂停录音"));
        // The newest source is an http URL, so the new mix was played from the server.
        assertTrue(played.get(played.size() - 1).startsWith("http"));
        AppRunner.click(v.findViewById(R.id.uploadRecord));
        AppRunner.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        // The fourth view shows only once the upload has finished.
        AppRunner.waitFor(() -> v.findViewById(R.id.fourView).getVisibility() == View.VISIBLE);

        // now shown, joining again opens the entrant page
        main.onBackPressed();
        js(web(main, "ActivityDetailFragment"), JOIN);
        // After signing up, the entrant page opens for the server's sign-up id in place of the
        // sign-up form.
        assertEquals("https://portal.example/App/Webview/user/id/1/vote/" + signed.getString("id"), url(web(main, "ActivityUserFragment")));
    }

    @Test
    public void signUpLeavesWithoutLoginAndChecksAGalleryPictureAndTheForm() throws Exception {
        ActivityController<MainActivity> c = AppRunner.startController();
        MainActivity main = c.get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        clickRow(activityTab(main), 1);
        js(web(main, "ActivityDetailFragment"), JOIN);
        page(main, "ActivityJoinUpFragment");
        assertEquals(LoginActivity.class.getName(), started(main));
        // back from the login screen still logged out: the sign-up closes
        comeBack(c);
        // Returning without logging in pops the sign-up page and leaves only the detail page on
        // the back stack.
        AppRunner.waitFor(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 1);
        AppRunner.loginNewUser(main);
        js(web(main, "ActivityDetailFragment"), JOIN);
        View v = page(main, "ActivityJoinUpFragment").getView();
        AppRunner.waitFor(() -> text(v, R.id.title).length() > 0);
        // activity 2 has no accompaniment: no picker, no accompaniment volume
        assertEquals("儿歌演唱会", text(v, R.id.title));
        assertEquals(View.GONE, v.findViewById(R.id.changeAccompany).getVisibility());
        assertEquals(View.GONE, ((View) v.findViewById(R.id.accompanySeekBar).getParent()).getVisibility());

        ((EditText) v.findViewById(R.id.name)).setText("小红");
        ((EditText) v.findViewById(R.id.telephone)).setText("1380000111");
        ((EditText) v.findViewById(R.id.work)).setText("两只老虎");
        // a camera left without a shot gives no picture
        AppRunner.click(v.findViewById(R.id.imageViewBtn));
        AppRunner.click(popup().getContentView().findViewById(R.id.firstItem));
        // A cancelled camera result stores no picture, so joining is refused with the upload
        // toast.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
        AppRunner.click(v.findViewById(R.id.joinBtn));
        assertEquals("请先上传图片", ShadowToast.getTextOfLatestToast());
        // a picture from the gallery is copied into the app's files for the crop screen
        AppRunner.click(v.findViewById(R.id.imageViewBtn));
        // The popup's second item opens the gallery picker.
        AppRunner.click(popup().getContentView().findViewById(R.id.secondItem));
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The bytes are only compared after the copy, never decoded as an image.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        // The shadow resolver serves these bytes for the picked URI, so the app has something to
        // copy.
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The next started intent is the crop screen, and its image-path names the copy.
        File copy = new File(shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("image-path"));
        assertEquals(main.getFilesDir(), copy.getParentFile());
        assertArrayEquals(png, Files.readAllBytes(copy.toPath()));
        // the phone is checked before anything is sent
        AppRunner.click(v.findViewById(R.id.joinBtn));
        // The phone check comes before any request is sent, so the form stays on its first step.
        assertEquals("手机格式不正确", ShadowToast.getTextOfLatestToast());
        ((EditText) v.findViewById(R.id.telephone)).setText("13800001111");
        AppRunner.click(v.findViewById(R.id.joinBtn));
        AppRunner.waitFor(() -> v.findViewById(R.id.secondView).getVisibility() == View.VISIBLE);
    }

    /** A row's holder, reused for a row with a thumbnail, shows it. */
    @Test
    public void aReusedRowShowsItsThumbnail() throws Exception {
        View row = AppRunner.rebound(new ActivityAdapter(RuntimeEnvironment.getApplication(), new JSONArray(
                "[{title:a,description:'',add_time:'',thumbLen:0},{title:b,description:'',add_time:'',thumbLen:1,thumb:[x]}]")), 0, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.thumb).getVisibility());
    }
}
