/*
 * Runs the audio player with its background MusicService, and the video player, end to end against
 * the test server, entering them through an album page's JavaScript bridge or
 * RedirectActivity.redirectToAv. Each test first registers media lengths with ShadowMediaPlayer,
 * then advances the main looper's clock with idle so that playback reaches known positions, while
 * AppRunner.waitFor covers network replies. service turns each start the player asks for into a
 * MusicService run, reusing one controller across restarts. serverHas polls the server until
 * effects such as play logs and collections show up, and SpeedShadow lets the speed controls read
 * back the params they set.
 */
package cn.com.torleren.xiaohe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.com.torleren.xiaohe.Buy.AvActivity;
import cn.com.torleren.xiaohe.Util.MusicService;
import cn.com.torleren.xiaohe.Util.RedirectActivity;

import java.lang.reflect.Method;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import xyz.doikki.videoplayer.player.VideoView;

/**
 * The audio player with its music service (issue 9, job 1) and the video player (job 2), reached
 * from an album page's "av" bridge call or redirectToAv as the app does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AvPlayerJobsTest.SpeedShadow.class)
public class AvPlayerJobsTest {
    /**
     * Closes every window after each test, so late replies cannot touch views in the next one.
     */
    @Rule public final AppRunner.Windows windows = new AppRunner.Windows();

    /** ShadowMediaPlayer keeps no playback params; the service reads and sets them for the speed. */
    @Implements(MediaPlayer.class)
    public static class SpeedShadow extends ShadowMediaPlayer {
        /**
         * Each shadowed player keeps whatever the last set call passed and returns it unchanged.
         */
        private PlaybackParams params = new PlaybackParams();
        @Implementation protected PlaybackParams getPlaybackParams() { return params; }
        @Implementation protected void setPlaybackParams(PlaybackParams p) { params = p; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** The media's length as the shadow player plays it. */
    static void media(String file, int seconds) {
        // Registered under the same URL the app builds from SERVER and "static/", with no
        // preparation delay; media("ch101.wav", 40) gives a 40000 ms length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppRunner.SERVER + "static/" + file), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
    }

    static void idle(int ms) {
        // Moves the looper's fake clock on by ms and runs everything that falls due, so playback
        // progress and timers advance without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static Fragment shown(MainActivity main, String tag) {
        // Waits until the fragment exists and its view has been created; the lookup is then
        // repeated because the lambda returns only a boolean.
        AppRunner.waitFor(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits until the stand-in server's reply to path holds every part. */
    static void serverHas(String path, String form, String... parts) {
        AppRunner.waitFor(() -> {
            try {
                // Posts again on every poll; all parts must appear in any order, and a failed
                // request aborts the wait instead of being retried.
                String reply = AppRunner.post(path, form);
                for (String p : parts) if (!reply.contains(p)) return false;
                return true;
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    /** The album page, then its bridge call "av" as the page's play button makes it. */
    static void playFromAlbumPage(MainActivity main, String aId, String format, String avId) throws Exception {
        // Opens the album page through MainActivity's redirect handling, as a link would.
        main.redirectFragment(RedirectActivity.redirect(new JSONObject().put("type", "albuminfo").put("id", aId)));
        WebView web = shown(main, "AlbumDetailFragment").getView().findViewById(R.id.webView);
        // The interface the page reaches as "android"; setAccessible allows the call even when its
        // class is not public.
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        Method m = bridge.getClass().getMethod("returnAndroid", String.class);
        m.setAccessible(true);
        m.invoke(bridge, new JSONObject().put("action", "redirect").put("redirect", "av").put("format", format).put("avId", avId).put("aId", aId).toString());
    }

    /** Runs the service the player started (or hands the new start to the running one). */
    ServiceController<MusicService> service(ServiceController<MusicService> running) {
        // Waits for a recorded service start and consumes it, so each start is handled exactly
        // once.
        AppRunner.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        // The first call builds and creates a new service; later calls hand the new intent to the
        // running controller, so the same MusicService instance and its player live on.
        ServiceController<MusicService> c = running == null ? Robolectric.buildService(MusicService.class, intent).create() : running.withIntent(intent);
        c.startCommand(0, 1);
        // Lets the work the service posted on starting run before the test goes on.
        idle(100);
        return c;
    }

    @Test
    public void audioPlayerPlaysAChapterWithItsControls() throws Exception {
        // Chapters 101, 102 and 103 last 40, 35 and 30 seconds.
        media("ch101.wav", 40); media("ch102.wav", 35); media("ch103.wav", 30);
        MainActivity main = AppRunner.start();
        String uid = AppRunner.loginNewUser(main);
        // The service counts its online time in wall-clock ms: 1 s stands in for the seed's 60 s.
        AppRunner.prefs().edit().putString("configs", new JSONObject(AppRunner.prefs().getString("configs", "")).put("ONLINE_TIME", "1").toString()).commit();
        playFromAlbumPage(main, "1", "3", "102");
        View v = shown(main, "AvAudioFragment").getView();
        MusicService s = service(null).get();
        // Eleven seconds into chapter 102 (35 s long), which the time labels below check.
        idle(11000);
        assertEquals("小兔子乖乖-第二集 妈妈回来了", ((TextView) v.findViewById(R.id.title)).getText().toString().trim());
        assertEquals("00:00:11 00:00:35", text(v, R.id.beginTime) + " " + text(v, R.id.endTime));
        assertEquals("妈妈没回来", ((TextView) v.findViewWithTag("subText")).getText());   // the line of 10-20 s
        // Real time, because the service measures online time with the wall clock; the idle
        // afterwards runs the credit it posts.
        Thread.sleep(1100);
        idle(500);
        AppRunner.waitFor(() -> ShadowToast.showedToast("在线收听奖励10积分"));

        // Plus, plus, minus goes 1.0, 1.2, 1.1, so each step is 0.1.
        for (int id : new int[]{R.id.playRatePlus, R.id.playRatePlus, R.id.playRateSub}) AppRunner.click(v.findViewById(id));
        assertEquals("速度 x1.1", text(v, R.id.playRateTip));
        AppRunner.click(v.findViewById(R.id.playRateRest));
        // Read through SpeedShadow, which keeps the params the reset wrote.
        assertEquals(1.0f, s.mediaPlayer.getPlaybackParams().getSpeed(), 0.001);
        int at = s.mediaPlayer.getCurrentPosition();
        AppRunner.click(v.findViewById(R.id.playNextQ));
        // Forward and back each move exactly 5000 ms from the same position.
        assertEquals(at + 5000, s.mediaPlayer.getCurrentPosition());
        AppRunner.click(v.findViewById(R.id.playPrevQ));
        assertEquals(at, s.mediaPlayer.getCurrentPosition());
        AppRunner.click(v.findViewById(R.id.playBegin));
        // Under a second of tolerance rather than exactly zero.
        assertTrue(s.mediaPlayer.getCurrentPosition() < 1000);
        AppRunner.click(v.findViewById(R.id.playPause));
        assertFalse(s.mediaPlayer.isPlaying());
        AppRunner.click(v.findViewById(R.id.playPause));
        assertTrue(s.mediaPlayer.isPlaying());

        AppRunner.click(v.findViewById(R.id.playNext));
        // once every reply is in, the one for the chapter left too, 103 shows no subtitles
        AppRunner.waitForReplies();
        AppRunner.waitFor(() -> v.findViewById(R.id.subTitleList).getVisibility() == View.GONE);
        assertTrue(((TextView) v.findViewById(R.id.title)).getText().toString().contains("第三集 晚安"));
        AppRunner.click(v.findViewById(R.id.playChapter));
        AppRunner.click(((ViewGroup) v.findViewById(R.id.chapterList)).getChildAt(0));
        AppRunner.waitFor(() -> AppRunner.texts(v).contains("把门儿开开"));
        // The stored position starts with album 1, chapter 101 and format 3, the values the album
        // page passed.
        AppRunner.waitFor(() -> AppRunner.prefs().getString("avPlayInfo", "").startsWith("1,101,3,"));
        // All three chapters played appear in the new user's play log.
        serverHas("user/playlog", "userId=" + uid, "\"101\"", "\"102\"", "\"103\"");
        AppRunner.click(v.findViewById(R.id.subTitle));
        // Switching subtitles once shows playThumb; the second click switches back before the font
        // step.
        assertEquals(View.VISIBLE, v.findViewById(R.id.playThumb).getVisibility());
        AppRunner.click(v.findViewById(R.id.subTitle));
        AppRunner.click(v.findViewById(R.id.fontSizePlus));
        // One font step gives the first subtitle row a 15 px size.
        assertEquals(15f, ((TextView) ((ViewGroup) v.findViewById(R.id.subTitleList)).getChildAt(0)).getTextSize(), 0.1);
        AppRunner.click(v.findViewById(R.id.playCollect));
        // The collect click only counts once the server reports the chapter as collected.
        serverHas("Chapter/detail", "avid=101&userId=" + uid, "\"isCollect\":1");

        // The notification's tap opens the player again on the chapter playing (as NotificationActivity hands on).
        Notification n = shadowOf(s).getLastForegroundNotification();
        // The notification's tap carries from=music, and a MainActivity built from it opens the
        // player on chapter 101.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("music", tap.getStringExtra("from"));
        MainActivity again = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("101", shown(again, "AvAudioFragment").getArguments().getString("avId"));
        Activity note = Robolectric.buildActivity(NotificationActivity.class, new Intent().putExtra("from", "music")).setup().get();
        // NotificationActivity passes the from extra on in the activity it starts.
        assertEquals("music", shadowOf(note).getNextStartedActivity().getStringExtra("from"));

        // The follow-read popup: its list, then its recording screen.
        AppRunner.click(v.findViewById(R.id.followBtn));
        // firstItem of the follow popup opens the follow list for the same chapter.
        AppRunner.click(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.firstItem));
        assertEquals("101", shown(main, "FollowListFragment").getArguments().getString("avId"));
        // Going back makes the player's view again, which the receiver count below checks.
        main.onBackPressed();
        // the player's view made again listens to the service once
        Fragment player = shown(main, "AvAudioFragment");
        // this$0 is the outer instance of the receiver's inner class, so a count of exactly 1
        // shows the remade view registered with the service only once.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.intentFilter.hasAction("operator.receiver.callback")
                && ReflectionHelpers.getField(w.broadcastReceiver, "this$0") == player).count());
        AppRunner.click(shown(main, "AvAudioFragment").getView().findViewById(R.id.followBtn));
        // secondItem opens the follow-read screen for album 1.
        AppRunner.click(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.secondItem));
        assertEquals("1", shown(main, "FollowReadFragment").getArguments().getString("albumId"));
        main.onBackPressed();
        AppRunner.click(shown(main, "AvAudioFragment").getView().findViewById(R.id.backAlbum));
        // backAlbum replaces the player with album 1's page, leaving no player fragment behind.
        assertEquals("1", shown(main, "AlbumDetailFragment").getArguments().getString("id"));
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("AvAudioFragment"));
    }

    @Test
    public void loopsAndTimerDecideWhatPlaysAfterAChapter() throws Exception {
        media("ch101.wav", 40); media("ch102.wav", 35); media("ch103.wav", 30);
        MainActivity main = AppRunner.start();
        // Chapter 103 of album 1 in format 3, the last chapter, so loops decide what follows it.
        main.redirectFragment(RedirectActivity.redirectToAv("3", "103", "1", "0", "album"));
        View v = shown(main, "AvAudioFragment").getView();
        MusicService s = service(null).get();
        AppRunner.click(v.findViewById(R.id.playLoop));   // one chapter over again
        assertEquals("循环播放设置成功", ShadowToast.getTextOfLatestToast());
        // 31 s passes the end of the 30 s chapter 103, which plays again because of the
        // single-chapter loop.
        idle(31000);
        assertTrue(s.mediaPlayer.isPlaying() && AppRunner.prefs().getString("avPlayInfo", "").startsWith("1,103,3,"));
        AppRunner.click(v.findViewById(R.id.playLoopAlbum));   // the last chapter goes on to the first
        assertEquals("取消循环", text(v, R.id.playLoopAlbum));
        // With album looping, the end of the last chapter 103 goes on to the first, 101.
        idle(31000);
        assertTrue(s.mediaPlayer.isPlaying() && AppRunner.prefs().getString("avPlayInfo", "").startsWith("1,101,3,"));
        AppRunner.click(v.findViewById(R.id.playTimer));   // timer: stop after this chapter
        // The option tagged "1" in the timer dialog's third group stops playback after the current
        // chapter.
        AppRunner.click(((ViewGroup) ((ViewGroup) v.findViewById(R.id.dialogBg)).getChildAt(2)).findViewWithTag("1"));
        // 41 s passes the end of the 40 s chapter 101; playback stops there and does not move on.
        idle(41000);
        assertFalse(s.mediaPlayer.isPlaying());
        assertTrue(AppRunner.prefs().getString("avPlayInfo", "").startsWith("1,101,3,"));
        // played again, then the app left (its exit sends cmd 4): the service stops, not only its player
        AppRunner.click(v.findViewById(R.id.playPause));
        app.sendBroadcast(new Intent("operator.receiver").putExtra("cmd", 4));
        // idle(0) delivers the broadcast without moving the clock.
        idle(0);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void paidAudioChapterStopsAtItsFreeTimeUntilBought() throws Exception {
        media("ch203.wav", 50); media("ch703.wav", 40); media("ch702.mp4", 40);
        // The controller is kept so main can be paused for payment and then resumed.
        ActivityController<MainActivity> mc = AppRunner.startController();
        MainActivity main = mc.get();
        String uid = AppRunner.loginNewUser(main);
        main.redirectFragment(RedirectActivity.redirectToAv("3", "203", "2", "0", "album"));
        View v = shown(main, "AvAudioFragment").getView();
        ServiceController<MusicService> sc = service(null);
        MusicService s = sc.get();
        assertEquals("立即购买", text(v, R.id.buy));
        idle(16000);   // album 2 lets 15 s be heard free
        assertFalse(s.mediaPlayer.isPlaying());
        // Playback stops exactly at the free-time mark, not a tick later.
        assertEquals(15000, s.mediaPlayer.getCurrentPosition());
        assertEquals("00:00:15", text(v, R.id.beginTime));
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button buys the chapter and starts an activity for chapter 203.
        AppRunner.click(buy.getButton(AlertDialog.BUTTON_NEUTRAL));   // 购买章节
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("203", intent.getStringExtra("avId"));
        // Pausing main lets the later resume make the player check again whether the chapter is
        // paid.
        mc.pause();
        AvActivity pay = Robolectric.buildActivity(AvActivity.class, intent).setup().get();
        AppRunner.click(pay.findViewById(R.id.cmbBank));
        AppRunner.click(pay.findViewById(R.id.buyButton));
        // The app stores "callback" once the payment flow has been entered, which this wait
        // watches for.
        AppRunner.waitFor(() -> AppRunner.prefs().getString("userCallbackResume", "").equals("callback"));
        // Marks the chapter paid on the server directly, since no real payment runs here.
        AppRunner.post("__test__/pay", "userId=" + uid + "&avId=203");
        pay.finish();
        mc.resume();   // Chapter/isPay says paid: the player reloads and plays on past the free time
        // The reload asks for the service again, and it goes to the running controller so s is
        // still the player being checked.
        service(sc);
        // 20 s more takes playback past the 15 s free time, and the buy button now offers the
        // album.
        idle(20000);
        assertTrue(s.mediaPlayer.isPlaying());
        assertEquals("购买专辑", text(v, R.id.buy));

        // A video chapter in the list switches to the video player.
        AppRunner.click(v.findViewById(R.id.historyBack));
        // Chapter 703 of album 7, whose previous chapter 702 is a video.
        main.redirectFragment(RedirectActivity.redirectToAv("3", "703", "7", "0", "album"));
        View v7 = shown(main, "AvAudioFragment").getView();
        service(sc);
        AppRunner.click(v7.findViewById(R.id.playPrev));
        // Going back from 703 reaches 702, an mp4, which opens the video player instead.
        assertEquals("702", shown(main, "AvVideoFragment").getArguments().getString("avId"));
    }

    @Test
    public void videoPlayerPlaysTheAlbumsVideos() throws Exception {
        media("ch801.mp4", 90); media("ch802.mp4", 30); media("ch702.mp4", 40);
        MainActivity main = AppRunner.start();
        String uid = AppRunner.loginNewUser(main);
        playFromAlbumPage(main, "8", "4", "801");
        View v = shown(main, "AvVideoFragment").getView();
        // Opening the video player stops the music service first.
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        AppRunner.waitFor(() -> text(v, R.id.title).contains("亡羊补牢"));
        VideoView player = v.findViewById(R.id.videoPlayer);
        // 100 ms lets the video start before it is checked.
        idle(100);
        assertTrue(player.isPlaying());
        idle(61000);   // the online credit after ONLINE_TIME (60) seconds of play
        AppRunner.waitFor(() -> ShadowToast.showedToast("在线收听奖励10积分"));
        serverHas("user/playlog", "userId=" + uid, "\"801\"");
        AppRunner.click(v.findViewById(R.id.playList));
        assertEquals("列表循环设置成功", ShadowToast.getTextOfLatestToast());
        // About 61 s into the 90 s video 801, 30 s more ends it, so the list goes on to 802.
        idle(30000);
        assertTrue(text(v, R.id.title).contains("狐假虎威"));
        // 31 s passes the end of the 30 s video 802, the last in the list, so play wraps to 801.
        idle(31000);   // the list wraps round
        assertTrue(text(v, R.id.title).contains("亡羊补牢"));
        AppRunner.click(v.findViewById(R.id.playSingle));
        // 91 s passes the end of the 90 s video 801, and single looping plays it again.
        idle(91000);
        assertTrue(text(v, R.id.title).contains("亡羊补牢"));
        AppRunner.click(v.findViewById(R.id.playBegin));
        assertTrue(player.getCurrentPosition() < 1000);
        AppRunner.click(v.findViewById(R.id.playCollect));
        serverHas("Chapter/detail", "avid=801&userId=" + uid, "\"isCollect\":1");
        AppRunner.click(v.findViewById(R.id.shareBtn));
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        // Dismissed so the later steps run with no share popup left open.
        shadowOf(app).getLatestPopupWindow().dismiss();
        AppRunner.click(v.findViewById(R.id.backAlbum));
        assertEquals("8", shown(main, "AlbumDetailFragment").getArguments().getString("id"));

        // A paid video stops at its free time (10 s) with the purchase dialog.
        main.redirectFragment(RedirectActivity.redirectToAv("4", "702", "7", "0", "album"));
        View v7 = shown(main, "AvVideoFragment").getView();
        VideoView paid = v7.findViewById(R.id.videoPlayer);
        AppRunner.waitFor(() -> text(v7, R.id.title).contains("Colors"));
        // 11 s passes the 10 s free time; the player stops exactly at 10000 ms and shows the
        // purchase dialog.
        idle(11000);
        assertFalse(paid.isPlaying());
        assertEquals(10000, paid.getCurrentPosition());
        assertEquals("您可以选择购买该专辑或开通VIP会员", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The third row of the list is the audio chapter 703, so tapping it switches to the audio
        // player.
        AppRunner.click(((ViewGroup) v7.findViewById(R.id.videoList)).getChildAt(2));   // an audio chapter
        assertEquals("703", shown(main, "AvAudioFragment").getArguments().getString("avId"));
    }
}
