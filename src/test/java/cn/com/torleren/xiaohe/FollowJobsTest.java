/*
 * Exercises follow-reading under Robolectric with MediaPlayer shadowed: every source reports 10 s
 * unless a test replaces the provider. Tests reach screens as a user would, through the Home album
 * tile, the album page's JS bridge and the player's follow popup, or by handing a fragment
 * straight to MainActivity.redirectFragment; top waits until a fragment with a given tag has a
 * view. find and row locate views by their shown text, dialog finds alerts by title or message,
 * and musicCmds reads back the commands the app broadcast to the music service. upload posts works
 * through the app's own RequestThread, so the lists have server rows to page through and switch
 * between.
 */
package cn.com.torleren.xiaohe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.Adapter.FollowWorkAdapter;
import cn.com.torleren.xiaohe.AlbumFragment.FollowDetailFragment;
import cn.com.torleren.xiaohe.AlbumFragment.FollowReadFragment;
import cn.com.torleren.xiaohe.Login.LoginActivity;
import cn.com.torleren.xiaohe.Util.RequestThread;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Follow-reading: record and upload a take, the works list, a work's detail, my works. */
@RunWith(RobolectricTestRunner.class)
public class FollowJobsTest {
    @Rule public final AppRunner.Windows windows = new AppRunner.Windows();
    /**
     * The three permissions the follow-read screen asks for; the result arrays passed to
     * onRequestPermissionsResult line up with this order.
     */
    static final String[] PERMS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    /**
     * Each test sets this from AppRunner.start before calling top, player or follow, all of which
     * read it.
     */
    private MainActivity main;

    @Before
    public void media() {
        // every medium (the works, the take just recorded) plays 10 s here
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** The first visible view under v showing text s, or null. */
    static TextView find(View v, String s) {
        // An invisible view hides its whole subtree, so the search stops there; both GONE and
        // INVISIBLE count as hidden.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return (TextView) v;
        // The search is depth-first in child order, so the first match in layout order wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    Fragment top(String tag) {
        // Unlike BuyJobsTest.shown, this waits only for the view to exist, not for the fragment to
        // be resumed.
        AppRunner.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The Home album tile, then the album page's chapter link (its JS bridge): the audio player. */
    void player(String album, String aid, String avid) throws Exception {
        View root = main.getWindow().getDecorView();
        AppRunner.waitFor(() -> find(root, album) != null);
        View v = find(root, album);
        while (!v.isClickable()) v = (View) v.getParent();
        AppRunner.click(v);
        // Here the bridge is invoked directly on the test thread, not on a separate bridge thread
        // as in BuyJobsTest.page.
        Object js = shadowOf((WebView) top("AlbumDetailFragment").getView().findViewById(R.id.webView)).getJavascriptInterface("android");
        Method m = js.getClass().getMethod("returnAndroid", String.class);
        m.setAccessible(true);
        m.invoke(js, "{\"action\":\"redirect\",\"redirect\":\"av\",\"format\":\"3\",\"avId\":\"" + avid + "\",\"aId\":\"" + aid + "\"}");
    }

    /** The player's follow button, then an item of its popup. */
    View follow(int item) {
        View btn = top("AvAudioFragment").getView().findViewById(R.id.followBtn);
        AppRunner.waitFor(() -> btn.getVisibility() == View.VISIBLE);
        AppRunner.click(btn);
        AppRunner.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item));
        // firstItem leads to the works list and any other item leads to the follow-read screen,
        // which is why the awaited tag depends on item.
        return top(item == R.id.firstItem ? "FollowListFragment" : "FollowReadFragment").getView();
    }

    /** The follow-read screen of album 1's chapter avId, opened straight in main. */
    static FollowReadFragment followRead(MainActivity main, String avId) {
        Bundle args = new Bundle();
        // The album is always 1; only the chapter varies between callers.
        args.putString("albumId", "1");
        args.putString("avId", avId);
        FollowReadFragment f = new FollowReadFragment();
        f.setArguments(args);
        main.redirectFragment(f);
        return f;
    }

    /** The list row showing text s. */
    static View row(View list, String s) {
        AppRunner.waitFor(() -> find(list, s) != null);
        View v = find(list, s);
        while (!(v instanceof RelativeLayout)) v = (View) v.getParent();
        return v;
    }

    /** The shown alert titled or saying s, or null. */
    static AlertDialog dialog(String s) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing are considered, and the match must be exact.
            // String.valueOf turns a missing title into the text null instead of throwing.
            if (d.isShowing() && d instanceof AlertDialog && (s.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
                    || s.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))) return (AlertDialog) d;
        }
        return null;
    }

    /**
     * If no matching alert is showing, dialog returns null and getButton throws a
     * NullPointerException.
     */
    static void confirm(String s) { AppRunner.click(dialog(s).getButton(AlertDialog.BUTTON_POSITIVE)); }

    /**
     * This advances the main looper's clock by ms and runs whatever falls due, so timers and
     * delayed posts fire without real waiting; idle(0) runs only what is already due.
     */
    static void idle(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /**
     * Progress runs out of 1000, so 100 is one tenth, which is 1 s of a 10 s medium.
     */
    static int progress(View v) { return ((SeekBar) v.findViewById(R.id.processBar)).getProgress(); }

    /** A user's drag of a seek bar to p (of 1000). */
    static void drag(View v, int p) {
        SeekBar bar = v.findViewById(R.id.processBar);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // The listener is called in the order a touch produces: start tracking, a change with
        // fromUser true, then stop. For example, p = 500 on a 10 s medium is 5 s, the 00:00:05 the
        // tests read next.
        l.onStartTrackingTouch(bar);
        bar.setProgress(p);
        l.onProgressChanged(bar, p, true);
        l.onStopTrackingTouch(bar);
        idle(0);
    }

    /** The commands sent to the music service (broadcast operator.receiver). */
    static List<Integer> musicCmds() {
        List<Integer> out = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Every broadcast since the test began is kept, so the list only grows and its last
            // element is the latest command; a broadcast without a cmd extra shows up as -1.
            if ("operator.receiver".equals(i.getAction())) out.add(i.getIntExtra("cmd", -1));
        }
        return out;
    }

    /** Records a take: start, pause, resume, about 1 s, finish; the file stands where the recorder writes it. */
    static void record(Fragment f) throws Exception {
        View v = f.getView();
        // Three taps on the recorder button mean start, pause and resume.
        for (int i = 0; i < 3; i++) AppRunner.click(v.findViewById(R.id.recorderBtn));
        Thread.sleep(1000);
        idle(200);
        assertEquals("00:00:01", text(v, R.id.beginTime));
        // One second of the 40 s chapter is 1000 × 1 / 40 = 25 on the seek bar.
        assertEquals(25, progress(v));
        // The fragment's filePath field gives the place where a take is expected; 64 zero bytes
        // are written there so finishing finds a file.
        try (FileOutputStream o = new FileOutputStream((String) ReflectionHelpers.getField(f, "filePath"))) { o.write(new byte[64]); }
        AppRunner.click(v.findViewById(R.id.finishBtn));
    }

    /** A work of userId's uploaded as the app uploads one. */
    static void upload(String userId, String albumId, String avId) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "take.aac");
        try (FileOutputStream o = new FileOutputStream(file)) { o.write(new byte[64]); }
        // The parameters mirror an app upload; UPLOAD_FILE names the local file to send, and
        // duration is given as 3.
        JSONObject p = new JSONObject().put("albumId", albumId).put("avId", avId).put("userId", userId).put("duration", "3").put("UPLOAD_FILE", file.getPath());
        boolean[] done = {false};
        // The handler on the main looper sets the flag for any reply, success or failure; a
        // one-element array lets the lambda change what the wait condition reads.
        new RequestThread("Chapter/followadd", new Handler(Looper.getMainLooper(), m -> done[0] = true), p).start();
        AppRunner.waitFor(() -> done[0]);
    }

    @Test
    public void recordsAndUploadsAFollowRead() throws Exception {
        main = AppRunner.start();
        // the start registered this device for push: the upload sends the id it was given
        assertEquals(PushServiceFactory.getCloudPushService().getDeviceId(), ShadowLog.getLogsForTag("MPS:register").get(0).msg);
        AppRunner.loginNewUser(main);
        player("小兔子乖乖", "1", "101");
        View v = follow(R.id.secondItem);
        Fragment f = top("FollowReadFragment");
        // Opening the follow-read screen has already broadcast command 18 to the music service.
        assertTrue(musicCmds().contains(18));
        // the permissions are asked; the user agrees and the system grants them
        confirm("授权提醒");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        // The request code 1013 is passed back with a grant result of 0 (PERMISSION_GRANTED) for
        // each entry of PERMS.
        main.onRequestPermissionsResult(1013, PERMS, new int[]{0, 0, 0});
        AppRunner.waitFor(() -> find(v, "快点儿开开") != null);
        // Before recording, the end time shows the chapter's 40 s length.
        assertEquals("00:00:40", text(v, R.id.endTime));
        record(f);
        // the take plays back with its seek bar
        assertEquals(View.VISIBLE, v.findViewById(R.id.step2LinearLayout).getVisibility());
        // After recording, the end time shows the take's 10 s from the media provider.
        assertEquals("00:00:10", text(v, R.id.endTime));
        AppRunner.click(v.findViewById(R.id.playerBtn));
        // After 1.2 s of playback the clock shows 1 s and the progress is 100 of 1000.
        idle(1200);
        assertEquals("00:00:01", text(v, R.id.beginTime));
        assertEquals(100, progress(v));
        // Dragging to 500 seeks to 5 s, and half a second later the clock still reads 5 s with the
        // progress at 500.
        drag(v, 500);
        idle(500);
        assertEquals("00:00:05", text(v, R.id.beginTime));
        assertEquals(500, progress(v));
        // record again, then upload
        AppRunner.click(v.findViewById(R.id.restartBtn));
        confirm("您确定要重新跟读吗？");
        // Confirming the restart returns the screen to its first step, ready for a new take.
        assertEquals(View.VISIBLE, v.findViewById(R.id.step1LinearLayout).getVisibility());
        record(f);
        AppRunner.click(v.findViewById(R.id.uploadBtn));
        confirm("您确定要上传您的录音文件吗？");
        AppRunner.waitFor(() -> dialog("您的作品已上传成功，审核通过后将会显示。") != null);
        // A second tap after a successful upload is refused with a toast instead of uploading
        // again.
        AppRunner.click(v.findViewById(R.id.uploadBtn));
        assertEquals("您已上传该作品", ShadowToast.getTextOfLatestToast());
        // the server keeps it: the chapter's works list shows it first
        AppRunner.click(v.findViewById(R.id.historyBack));
        // The chapter's row in the works list shows the 10 s duration of the uploaded take.
        assertEquals("00:00:10", text(row(follow(R.id.firstItem), "第一集 敲门"), R.id.endTime));
        // a take left while it records: its 200 ms timer ends with the screen
        FollowReadFragment g = followRead(main, "102");
        View w = top("FollowReadFragment").getView();
        AppRunner.click(w.findViewById(R.id.recorderBtn));
        AppRunner.click(w.findViewById(R.id.historyBack));
        // hasCallbacks checks that the fragment's status-timer runnable is no longer queued on its
        // handler after the screen is left.
        assertFalse(((Handler) ReflectionHelpers.getField(g, "mHandler")).hasCallbacks(ReflectionHelpers.getField(g, "mStatusTimer")));
    }

    @Test
    public void followReadRefusals() throws Exception {
        main = AppRunner.start();
        // Chapter 103 of album 1 is the one without subtitles.
        FollowReadFragment f = followRead(main, "103");
        // a chapter without subtitles cannot be followed; logged out, login is asked
        AppRunner.waitFor(() -> dialog("章节无字幕信息无法跟读") != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // the system's prompt cancelled (no results), or permissions refused: recording is blocked and says so
        confirm("授权提醒");
        // Empty arrays are what an interrupted system prompt delivers; the app answers with the
        // same refusal dialog as it does for an explicit denial.
        main.onRequestPermissionsResult(1013, new String[0], new int[0]);
        dialog("需要获取到录音权限才能继续操作！").dismiss();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMS);
        // A result of -1 is PERMISSION_DENIED for each entry of PERMS.
        main.onRequestPermissionsResult(1013, PERMS, new int[]{-1, -1, -1});
        assertTrue(dialog("需要获取到录音权限才能继续操作！") != null);
        AppRunner.click(f.getView().findViewById(R.id.recorderBtn));
        // With the permissions refused, the recorder button only shows a failure toast.
        assertEquals("录音失败，无法操作", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void worksListPlaysAndLikes() throws Exception {
        main = AppRunner.start();
        AppRunner.login(main);
        player("唐诗三百首", "2", "201");
        View list = follow(R.id.firstItem);
        View r = row(list, "静夜思");
        // The list's footer text appears only after every row has loaded.
        assertTrue(find(list, "没有更多了") != null);
        // zan, and zan again (the seed user liked it already)
        assertEquals("1", text(r, R.id.zanNum));
        AppRunner.click(r.findViewById(R.id.zanLine));
        AppRunner.waitFor(() -> text(r, R.id.zanNum).equals("0"));
        AppRunner.click(r.findViewById(R.id.zanLine));
        AppRunner.waitFor(() -> text(r, R.id.zanNum).equals("1"));
        // play in the row, the music service paused; seek, pause
        AppRunner.click(r.findViewById(R.id.playOrPause));
        // Playing in the row sends command 18 as the latest music-service broadcast.
        assertEquals(18, (int) musicCmds().get(musicCmds().size() - 1));
        idle(1200);
        assertEquals("00:00:01", text(r, R.id.beginTime));
        assertTrue(progress(r) >= 100);
        drag(r, 500);
        // One second after the drag to 5 s the clock reads 5 s. Pausing then leaves the progress
        // at 600 (6 s of 10), and it stays there another second later.
        idle(1000);
        assertEquals("00:00:05", text(r, R.id.beginTime));
        AppRunner.click(r.findViewById(R.id.playOrPause));
        idle(1000);
        assertEquals(600, progress(r));
        idle(1000);
        assertEquals(600, progress(r));
        // the row opens the detail; the music service stays paused while it shows
        AppRunner.click(r);
        top("FollowDetailFragment");
        // Opening the detail sends no newer command, so 18 is still the latest.
        assertEquals(18, (int) musicCmds().get(musicCmds().size() - 1));
    }

    @Test
    public void worksListPages() throws Exception {
        // pages of 10 rows: the works chapter 502 has on the server, 11 more, each page by scrolling
        int n = 11 + new JSONObject(AppRunner.post("follow/index", "avId=502&pageSize=1000")).getJSONObject("data").getJSONArray("data").length();
        for (int i = 0; i < 11; i++) upload("2", "5", "502");
        main = AppRunner.start();
        player("儿歌联唱", "5", "502");
        RecyclerView rv = follow(R.id.firstItem).findViewById(R.id.recycler);
        // The first page holds 10 works plus one footer row, hence 11 items.
        AppRunner.waitFor(() -> rv.getAdapter().getItemCount() == 11);
        for (int shown = 10; shown < n; shown += 10) {
            // Example with n = 23: the scrolls expect 21 items and then 24, since each page adds
            // up to 10 rows and the extra 1 is the footer.
            int rows = Math.min(n, shown + 10) + 1;
            // A scroll of 1 << 20 pixels goes far past the end, so one call reaches the last row
            // and asks for the next page.
            rv.scrollBy(0, 1 << 20);
            AppRunner.waitFor(() -> rv.getAdapter().getItemCount() == rows);
        }
        rv.scrollBy(0, 1 << 20);
        AppRunner.waitFor(() -> find(rv, "没有更多了") != null);
        // Once every page has loaded, the adapter holds all n works plus the footer row.
        assertEquals(n + 1, rv.getAdapter().getItemCount());
    }

    @Test
    public void worksListSwitchesWorksAndSkipsOneThatCannotLoad() throws Exception {
        // Three uploads guarantee that rows 0 to 2 exist for the taps below.
        for (int i = 0; i < 3; i++) upload("2", "5", "502");
        main = AppRunner.start();
        player("儿歌联唱", "5", "502");
        RecyclerView rv = follow(R.id.firstItem).findViewById(R.id.recycler);
        AppRunner.waitFor(() -> rv.getAdapter().getItemCount() > 3);
        Fragment f = top("FollowListFragment");
        // another work tapped: the first one's player is released
        AppRunner.click(rv.getChildAt(0).findViewById(R.id.playOrPause));
        // The field read after the first tap is the player created for row 0.
        MediaPlayer first = ReflectionHelpers.getField(f, "mediaPlayer");
        AppRunner.click(rv.getChildAt(1).findViewById(R.id.playOrPause));
        // END is the shadow player's state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // a work whose file cannot be loaded: nothing plays, its button stays at play
        JSONArray works = ReflectionHelpers.getField(rv.getAdapter(), "jsonArray");
        // addException makes the shadow player throw when that URL is set as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(works.getJSONObject(2).getString("fileUrl")), new IOException("offline"));
        ImageView third = rv.getChildAt(2).findViewById(R.id.playOrPause);
        AppRunner.click(third);
        // The button's drawable is still the play image, so nothing started.
        assertEquals(R.mipmap.play_btn, shadowOf(third.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void workDetailPlaysAndLikes() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 2000));   // 2 s to fetch
        main = AppRunner.start();
        player("唐诗三百首", "2", "201");
        View r = row(follow(R.id.firstItem), "静夜思");
        long at = SystemClock.uptimeMillis();
        AppRunner.click(r);
        View d = top("FollowDetailFragment").getView();
        AppRunner.waitFor(() -> find(d, "00:00:20") != null);
        // SystemClock follows the looper's clock here. Less than 2 s passing before 00:00:20
        // appears shows that the text, taken from the work's own data, did not wait out the 2 s
        // preparation.
        assertTrue(SystemClock.uptimeMillis() - at < 2000);   // the screen is not held while the work's file comes
        assertTrue(find(d, "“小明”上传于2024-05-20 19:30:00") != null && find(d, "章节：静夜思") != null);
        // 2 s of preparation plus 1.2 s of playback puts the clock at 1 s.
        idle(2000 + 1200);
        assertEquals("00:00:01", text(d, R.id.beginTime));
        drag(d, 500);
        idle(1000);
        assertEquals("00:00:05", text(d, R.id.beginTime));
        // The progress is above 500 because playback kept going for a second after the drag.
        assertTrue(progress(d) > 500);
        // logged out, zan asks for login
        AppRunner.click(d.findViewById(R.id.zanButton));
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        // Tapping zan while logged out also starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        AppRunner.login(main, "13900000000", "123456");
        AppRunner.click(d.findViewById(R.id.zanButton));
        AppRunner.waitFor(() -> text(d, R.id.zanButton).equals("已点赞"));
        AppRunner.click(d.findViewById(R.id.zanButton));
        AppRunner.waitFor(() -> text(d, R.id.zanButton).equals("点赞"));
        // the chapter title opens the player in place of the detail
        int resumed = Collections.frequency(musicCmds(), 19);
        AppRunner.click(d.findViewById(R.id.avTitle));
        top("AvAudioFragment");
        assertNull(main.getSupportFragmentManager().findFragmentByTag("FollowDetailFragment"));
        // Opening the player from the title broadcast at least one more command 19.
        assertTrue(Collections.frequency(musicCmds(), 19) > resumed);
        // a work no longer there: its detail has no chapter, and the title opens nothing
        Bundle args = new Bundle();
        // followId 0 names a work that the server does not have.
        args.putString("followId", "0");
        Fragment gone = new FollowDetailFragment();
        gone.setArguments(args);
        main.redirectFragment(gone);
        View g = top("FollowDetailFragment").getView();
        // The detail's requests must be answered before the tap; otherwise the title could still
        // be loading rather than empty.
        AppRunner.waitForReplies();
        AppRunner.click(g.findViewById(R.id.avTitle));
        // The same fragment stays on top because the title has no chapter to open.
        assertEquals(gone, top("FollowDetailFragment"));
    }

    @Test
    @Config(qualifiers = "h1500dp")
    public void myWorks() throws Exception {
        upload("1", "1", "102");   // a work of the seed user's to delete
        main = AppRunner.start();
        AppRunner.login(main);
        AppRunner.click(main.findViewById(R.id.userCenter));
        AppRunner.click(top("UserFragment").getView().findViewById(R.id.followWork));
        View list = top("FollowWorkFragment").getView();
        // a rejected work: its reason, and no detail
        View r = row(list, "两只老虎");
        // A rejected work shows its status text, and the info button opens its reason in a dialog.
        assertEquals("未通过", text(r, R.id.msgText));
        AppRunner.click(r.findViewById(R.id.msgInfo));
        assertTrue(dialog("录音太短") != null);
        AppRunner.click(r);
        // Tapping a rejected row gives a toast instead of opening a detail.
        assertEquals("作品未通过", ShadowToast.getTextOfLatestToast());
        // delete after the confirmation
        AppRunner.click(row(list, "第二集 妈妈回来了").findViewById(R.id.deleteFollow));
        confirm("删除提醒");
        // The row disappears only after the server confirms the delete, so the test waits for it
        // while the other chapter stays.
        AppRunner.waitFor(() -> find(list, "第二集 妈妈回来了") == null);
        assertTrue(find(list, "第一集 敲门") != null);
        AppRunner.click(list.findViewById(R.id.shareBtn));
        // The share button opens a popup that offers WeChat friends among its targets.
        assertTrue(find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "微信好友") != null);
    }

    /** A work row's holder, reused for a work with no message or like, shows neither; nor an old reason. */
    @Test
    public void reusedWorkRowsShowOnlyTheirOwnMessageAndLike() throws Exception {
        // Row 0 has a message and a like, row 1 has neither, and row 2 has showMsg set but an
        // empty reason.
        FollowWorkAdapter a = new FollowWorkAdapter(RuntimeEnvironment.getApplication(), new JSONArray("[{avTitle:a,endTime:'',image:x,readNum:'1',zanNum:'1',"
                + "showMsg:true,reason:r,display:d,isZan:true},{avTitle:b,endTime:'',image:x,readNum:'1',zanNum:'1'},"
                + "{avTitle:c,endTime:'',image:x,readNum:'1',zanNum:'1',showMsg:true,reason:'',display:d}]"));
        // A single holder is bound to row 0 and then bound again to row 1.
        View row = AppRunner.rebound(a, 0, 1);
        // For a work without showMsg, the parent of the message line is hidden.
        assertEquals(View.GONE, ((View) row.findViewById(R.id.msgInfo).getParent()).getVisibility());
        // follow_zan is what an unliked row shows, so the liked image from row 0 did not carry
        // over.
        assertEquals(R.mipmap.follow_zan, shadowOf(((ImageView) row.findViewById(R.id.zanImgView)).getDrawable()).getCreatedFromResId());
        // With an empty reason, row 2 hides the message icon even though its showMsg is true.
        assertEquals(View.GONE, AppRunner.rebound(a, 0, 2).findViewById(R.id.msgImgView).getVisibility());
    }
}
