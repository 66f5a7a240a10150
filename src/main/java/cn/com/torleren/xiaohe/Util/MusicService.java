/*
 * Runs a foreground service that plays an album's audio chapters with MediaPlayer and reports its
 * state through "operator.receiver.callback" broadcasts. onStartCommand receives the album, the
 * chapter list as JSON and the user, then loads a chapter. Loading runs setPlayChapter, then
 * start, then ready (prepareAsync), then onPrepared, then startCallBack, which begins a 500 ms
 * tick in MyHandle. Each tick saves progress, enforces the free-preview limit and the sleep timer,
 * and may request online credit. "operator.receiver" broadcasts carry later commands. On
 * completion, afterCompletionListener picks what follows from the play action stored in
 * SharedPreferences.
 */
package cn.com.torleren.xiaohe.Util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.com.torleren.xiaohe.MainActivity;
import cn.com.torleren.xiaohe.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicService extends Service {
    /**
     * Counts wall-clock milliseconds of playback since the last setPlayAction; the tick compares
     * it with the 30 or 60 minute sleep timer and with onlineTime.
     */
    private int playTotalTime = 0; //毫秒
    public MediaPlayer mediaPlayer;//播放器
    private String path = "";//音乐地址
    /**
     * Wall-clock time of the previous tick; startCallBack and setPlayAction reset it, so time
     * spent paused is never added to playTotalTime.
     */
    private Long playBeginTime;//本次开始计时的时间
    public String userFrom = "";//从哪来听书的

    private int albumId = 0;//属于哪个专辑
    private String chapterId = "0";//属于哪个章节
    /**
     * When false, the tick stops playback once the position reaches freeTime seconds.
     */
    private Boolean isFree = true;//表示是否免费
    private Boolean canPlayAlbum = false;//是否已经购买专辑
    /**
     * Chapter list parsed from the "list" extra and indexed by chapterIndex; entries supply
     * av_format, av_id, av_audio_video_path, isCanPlay, pay_price, freeTime and audio_image.
     */
    private JSONArray chapters = new JSONArray(); //所有章节信息
    private int chapterIndex = 0; //当前播放章节
    private int freeTime = 0; //免费时间（秒）

    /**
     * Message code for the progress tick; network replies arrive on the same handler with code 1.
     */
    private int MSG_PLAYING = 30;
    /**
     * Base value for relative speed changes made in PLAY_SPEED.
     */
    private float playSpeed = 1; //播放速度

    private String userId = "";//用户id
    /**
     * Credit threshold in milliseconds (the extra is given in seconds); 0 means nothing pending,
     * and it is set to 0 once a request is sent or is not needed.
     */
    private int onlineTime = 0; //在线领积分逻辑

    /**
     * Position in seconds that startCallBack seeks to once and then clears.
     */
    private int beginPlayTime = 0;  //记录的上次播放时间
    /**
     * The same id creates the channel and is set on the notification, so the two must match.
     */
    private String notificationId = "channelId";
    private String notificationName = "channelName";
    private NotificationManager notificationManager;    //系统通知
    private OperatorReceiver operatorReceiver;  //广播接收器
    private AudioManager audioManager = null;
    private AudioFocusRequest audioFocusRequest = null;
    /**
     * Seconds saved by PAUSE_THEN_WAIT_TO_PLAY; 0 means nothing saved, and PLAY_WAIT_TIME then
     * does nothing.
     */
    private int pausedTime = 0; //暂时停止时的播放位置（秒）


    /**
     * Receives "operator.receiver" broadcasts and dispatches on the int extra "cmd" using
     * MusicStatus codes; a missing cmd (-1) or an unknown one is ignored.
     */
    public class OperatorReceiver extends BroadcastReceiver {

        @SuppressLint("WrongConstant")
        @Override
        public void onReceive(Context context, Intent intent) {
            int cmd = intent.getIntExtra("cmd", -1);
            switch (cmd) {
                case MusicStatus.PLAY:
                    //播放
                    if (mediaPlayer != null) {
                        resume();
                    }
                    break;
                case MusicStatus.PAUSE://暂停
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        pause();
                    }
                    break;
                case MusicStatus.STOP://停止
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        // Only acts while playing; stopSelf leads to onDestroy, which releases the
                        // player and the receiver.
                        stopSelf();
                    }
                    break;
                case MusicStatus.PLAY_CHANGE://切换章节
                    int index = intent.getIntExtra("chapterIndex", -1);
                    // A missing or negative chapterIndex is ignored.
                    if (index < 0) return;
                    setPlayChapter(index);
                    break;
                case MusicStatus.PLAY_ACTION://播放行为
                    int action = intent.getIntExtra("action", 0);
                    // Action -1 is a query answered with a PLAY_ACTION broadcast; any other value
                    // restarts the timer accounting, and the action itself is read later through
                    // getPlayAction.
                    if (action == -1) { //获取当前的播放行为
                        sendReceiverMsg(MusicStatus.PLAY_ACTION);
                    } else {
                        setPlayAction(action);
                    }
                    break;
                case MusicStatus.PLAY_SEEK://播放移动
                    if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                        resume();
                    }
                    // Type 0 treats "position" as seconds, while types 1 and 2 treat it as a
                    // millisecond offset; the default is the current position.
                    int curPosition = mediaPlayer.getCurrentPosition();
                    int position = intent.getIntExtra("position", curPosition);
                    int seekType = intent.getIntExtra("type", 0); //0跳到指定秒数 1向前 2向后

                    // Example: at 50000 ms, type 1 with 15000 gives 35000, and with 60000 it
                    // clamps to 0; type 2 clamps to the duration; type 0 with 90 gives 90000.
                    if (seekType == 1) {
                        position = (curPosition - position) >= 0 ? curPosition - position : 0;
                    } else if (seekType == 2) {
                        int duration = mediaPlayer.getDuration();
                        position = (curPosition + position) <= duration ? curPosition + position : duration;
                    } else if (seekType == 0) {
                        position = position * 1000;
                    }
                    mediaPlayer.seekTo(position);
                    break;
                case MusicStatus.PLAY_SPEED: //变速
                    if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                        resume();
                    }
                    // Types 1 and 2 are relative to playSpeed, and type 0 sets the value directly;
                    // e.g. 1.0 plus 0.25 gives 1.25, while 0.5 minus 0.25 gives 0.25, which is
                    // below 0.4 and is dropped.
                    float speed = intent.getFloatExtra("speed", 1.0f);
                    int speedType = intent.getIntExtra("type", 0); //0不处理 1减速 2加速
                    if (speedType == 1) {
                        speed = playSpeed - speed;
                        if (speed < 0.4) return;
                    } else if (speedType == 2) {
                        speed = playSpeed + speed;
                        if (speed > 2.1) return;
                    }
                    setSpeed(speed);
                    sendReceiverMsg(MusicStatus.PLAY_SPEED);
                    break;
                case MusicStatus.PLAY_PAUSE_OR_START://播放或停止
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        pause();
                    } else {
                        resume();
                    }
                    break;
                case MusicStatus.PAUSE_THEN_WAIT_TO_PLAY://暂时停止
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        // Stored in seconds so that PLAY_WAIT_TIME can hand it to beginPlayTime.
                        pausedTime = mediaPlayer.getCurrentPosition() / 1000;   //记录暂时停止的时间
                        pause();
                    }
                    break;
                case MusicStatus.PLAY_WAIT_TIME://继续播放
                    if (mediaPlayer != null && !mediaPlayer.isPlaying() && pausedTime > 0) {
                        // startCallBack, run by resume, seeks to this second, so playback
                        // continues from the saved spot.
                        beginPlayTime = pausedTime;    //指定继续播放时间
                        resume();
                        pausedTime = 0;
                    }
            }
        }
    }

    /**
     * Handles two kinds of message on one handler: the MSG_PLAYING tick and replies (code 1) from
     * the RequestThread calls.
     */
    private class MyHandle extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_PLAYING) {
                // No new tick is scheduled once paused or released, so the chain of ticks ends
                // here until startCallBack starts it again.
                if (mediaPlayer == null || !mediaPlayer.isPlaying()) return;
                // Holds the current position in whole seconds, despite its name.
                int duration = mediaPlayer.getCurrentPosition() / 1000;

                // Overwrites "avPlayInfo" on every tick with albumId, chapterId, a fixed 3, the
                // seconds, the chapter image and userFrom, joined by commas.
                setMusicPlayValue(albumId + "," + chapterId + "," + "3," + duration + "," + getAudioImage() + "," + userFrom);

                // Rescheduling stops in the last 500 ms, and the completion listener handles the
                // end of the track.
                if (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() > 500) {
                    handler.sendEmptyMessageDelayed(MSG_PLAYING, 500);
                }

                if (!isFree) { //非免费
                    // Example: with freeTime 60, the tick at second 60 pauses, seeks back to 60000
                    // ms and reports NEED_BUY; the return skips the time accounting.
                    if (!(duration < freeTime)) { //超过免费时间
                        pause();
                        mediaPlayer.seekTo(freeTime * 1000);
                        sendReceiverMsg(MusicStatus.NEED_BUY);
                        return;
                    }
                }

                Long playEndTime = new Date().getTime();
                // Adds real elapsed time rather than media time, so at 1.5x speed the timer still
                // counts 30 wall-clock minutes.
                playTotalTime += (int) (playEndTime - playBeginTime);
                playBeginTime = playEndTime;
                int action = getPlayAction();
                //3播放30分钟后停止 4播放60分钟停止
                if ((action == 3 && playTotalTime >= 30 * 60 * 1000) || (action == 4 && playTotalTime >= 60 * 60 * 1000)) {
                    pause(); //定时关闭音频
                    sendReceiverMsg(MusicStatus.END_TO_TIMER);
                    sendPlayOnBroadcastMessage(103);
                    return;
                } else {
                    // Stays true only until sendOnlineCredit clears onlineTime.
                    if (onlineTime > 0 && playTotalTime > onlineTime) { //需要获取积分
                        sendOnlineCredit();
                    }

                    sendReceiverMsg(MusicStatus.PLAYING);
                }
            } else {//网络响应回来
                if (msg.what == 1) {
                    // Each reply carries a "data" string in its bundle, parsed as JSON with a
                    // nested "data" object.
                    String responseStr = msg.getData().getString("data");
                    try {
                        JSONObject response = new JSONObject(Objects.requireNonNull(responseStr));
                        JSONObject data = response.getJSONObject("data");
                        // An "onlinetime" reply clears the threshold so that no later tick sends
                        // the request again.
                        if (data.has("action") && data.getString("action").equals("onlinetime")) {
                            onlineTime = 0; //发激励积分后，防止第二次发
                        }

                        // On success, today's date is saved for this user, which makes
                        // needSendCredit false for the rest of the day, and "info" is forwarded to
                        // the UI.
                        if (data.has("info") && data.getString("msg").equals("ok")) { //激励积分成功
                            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            String date = sdf.format(new Date());
                            setSendCreditValue(date);
                            Intent intent = new Intent("operator.receiver.callback");
                            intent.putExtra("status", MusicStatus.PLAY_SEND_CREDIT);
                            intent.putExtra("info", data.getString("info"));
                            sendBroadcast(intent);
                        }
                    } catch (JSONException e) {
                        // A malformed reply is only logged, and playback state is left as it was.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Created without a Looper argument, so it uses the service's main thread, and ticks, commands
     * and replies all run there in turn.
     */
    private Handler handler = new MyHandle();

    @Override
    public void onCreate() {
        super.onCreate();

        if (operatorReceiver == null) {
            operatorReceiver = new OperatorReceiver();
            IntentFilter filter = new IntentFilter("operator.receiver");
            registerReceiver(operatorReceiver, filter);
        }

        mediaPlayer = new MediaPlayer();

        startForegroundService();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        initAudioFocus();
    }

    /**
     * notificationManager doubles as the foreground flag: pause sets it to null, so the next start
     * or resume creates the channel again and calls startForeground with id 100.
     */
    private void startForegroundService() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel(notificationId, notificationName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("小荷听书播放器");
            notificationManager.createNotificationChannel(notificationChannel);

            startForeground(100, getNotification());
        }
    }

    //初始化音频焦点
    @SuppressLint("WrongConstant")
    private void initAudioFocus() {
        // Requests full focus for media playback; resume requests it again, because a pause caused
        // by focus loss gives it up.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setOnAudioFocusChangeListener(mAudioFocusListener)
                .build();
        audioManager.requestAudioFocus(audioFocusRequest);
    }

    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // Both permanent and transient loss only pause; a later gain resumes whether or
                // not audio was playing before.
                case AudioManager.AUDIOFOCUS_LOSS://你已经长时间失去了音频焦点
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT://暂时失去音频焦点
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN://已经获得音频焦点

                    resume();
                    break;
            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (operatorReceiver != null) {
            unregisterReceiver(operatorReceiver);
            operatorReceiver = null;
        }

        if (notificationManager != null) {
            stopForeground(true);
            notificationManager = null;
        }

        audioManager.abandonAudioFocusRequest(audioFocusRequest);

        super.onDestroy();

        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart, changes nothing.
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        int index = intent.getIntExtra("currentIndex", 0); //当前播放的章节index

        String albumIdValue = intent.getStringExtra("albumId");
        // albumId arrives as a string, and the literal "null" counts as absent.
        if (albumIdValue == null || "null".equals(albumIdValue)) {
            return super.onStartCommand(intent, flags, startId);
        }

        int aId = Integer.parseInt(albumIdValue);
        if (aId < 0) return super.onStartCommand(intent, flags, startId);

        // While audio is playing and the album matches (or the album id is 0), the same chapter
        // keeps playing and is only reported; another chapter falls through to a reload, and
        // another album resets the player first.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            if (aId == albumId || aId == 0) {
                if (chapterIndex == index) {
                    sendReceiverMsg(MusicStatus.PLAY);
                    sendPlayOnBroadcastMessage(102);
                    return super.onStartCommand(intent, flags, startId);
                }
                sendReceiverMsg(MusicStatus.PLAY_CHANGE); //切换歌曲
                sendPlayOnBroadcastMessage(105);
            } else {
                mediaPlayer.reset();
            }
        }

        albumId = aId;
        chapterIndex = index;
        canPlayAlbum = intent.getBooleanExtra("buyAlbum", false);
        // Seconds, applied by startCallBack after the chapter starts.
        beginPlayTime = intent.getIntExtra("beginPlayTime", 0); //上次播放到的时间
        userId = intent.getStringExtra("userId");
        // Example: an extra of 600 gives 600000 ms, so credit is requested after ten minutes of
        // playback.
        onlineTime = intent.getIntExtra("onlineTime", 0) * 1000;
        userFrom = intent.getStringExtra("userFrom");

        String dataList = intent.getStringExtra("list");
        try {
            // An empty list keeps the chapters already loaded.
            if (dataList.length() > 0) chapters = new JSONArray(dataList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setPlayChapter(chapterIndex);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Without a path nothing is prepared, so a chapter with an empty path stays silent.
     */
    private void start() {   //播放逻辑
        if (path != null && !path.isEmpty()) {
            startForegroundService();   //播放新歌曲时重新调用系统通知
            ready();
        }
    }

    //开始播放后的回调
    private void startCallBack() {
        // Runs each time playback starts or resumes, so the seek happens only while beginPlayTime
        // is still set.
        if (beginPlayTime > 0) { //播放指定时间
            mediaPlayer.seekTo(beginPlayTime * 1000);
            beginPlayTime = 0;
        }

        // Resets the tick baseline so that time spent paused or loading is not counted.
        playBeginTime = new Date().getTime();
        handler.sendEmptyMessageDelayed(MSG_PLAYING, 0);
        sendReceiverMsg(MusicStatus.PLAY);
        sendPlayOnBroadcastMessage(102);

    }

    //恢复播放
    private void resume() {
        // With no player, reruns onCreate and reloads the current path from its start, through
        // prepareAsync.
        if (mediaPlayer == null) { //第一次播放
            onCreate();
            ready();
        } else {
            startForegroundService();
            audioManager.requestAudioFocus(audioFocusRequest); //焦点失去后重新播放时再次申请
            mediaPlayer.start();
            startCallBack();
        }
    }

    //暂停播放
    private void pause() {
        // Besides pausing, leaves the foreground and removes the notification, so the next
        // playback has to enter the foreground again.
        if (mediaPlayer == null) return;
        mediaPlayer.pause();
        sendReceiverMsg(MusicStatus.PAUSE);
        sendPlayOnBroadcastMessage(103);

        if (notificationManager != null) {
            stopForeground(true);
            notificationManager = null;
        }
    }

    //设置歌曲加载
    private void ready() {
        // The reset is needed before setDataSource can be called on a player that was already
        // used; a path that cannot be opened reports STOP.
        if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
        else mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();     //异步准备

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    startCallBack();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) { //播放完毕
                    afterCompletionListener();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            sendReceiverMsg(MusicStatus.STOP); //音频地址无法播放
        }
    }

    //播完歌后自动播放
    private void afterCompletionListener() {
        // Action 0 is the default when the "Play" preferences hold no value.
        int playAction = getPlayAction();

        //0/2/6播放完后自动播放下一集 1单曲播完后停止 5单曲循环
        if (playAction == 1) {
            sendReceiverMsg(MusicStatus.END_TO_SINGLE);
            sendPlayOnBroadcastMessage(103);
        } else if (playAction == 2 || playAction == 0 || playAction == 6) {
            // Example with 5 chapters at index 4: action 6 gives (4+1)%5 = 0 and returns to the
            // first chapter, while actions 0 and 2 give 5, which ends the album and stops the
            // service.
            int nextIndex = playAction == 6 ? (chapterIndex + 1) % chapters.length() : chapterIndex + 1; //默认播放完自动下一集，6专辑循环回到第一集
            if (nextIndex >= chapters.length()) { //播完了
                sendReceiverMsg(MusicStatus.END_TO_ALBUM);
                sendPlayOnBroadcastMessage(103);
                stopSelf();
                return;
            }
            setPlayChapter(nextIndex);
        } else if (playAction == 5) {
            // After completion, start in resume plays the same chapter again from its beginning.
            resume();
        } else {
            // Any other value, including the timer actions 3 and 4, stops after the chapter.
            sendReceiverMsg(MusicStatus.STOP);
            sendPlayOnBroadcastMessage(104);
        }
    }

    private void setPlayAction(int action) {
        // Resetting the total makes the sleep timer count from the moment the action changes.
        playTotalTime = 0;
        playBeginTime = new Date().getTime();
    }

    private int getPlayAction() {
        // Read on every call, so a value written elsewhere applies at the next tick or completion.
        SharedPreferences shared = getApplicationContext().getSharedPreferences("Play", MODE_PRIVATE);
        return shared.getInt("AvAudioPlayAction", 0);
    }

    //设置变速
    private void setSpeed(float speed) {
        if (mediaPlayer == null) return;
        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
        playSpeed = speed;
        // A speed change always leaves audio playing, because a paused player is resumed.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            resume();
        }
    }

    //切换章节(逻辑章节)
    private void setPlayChapter(int index) {
        // Pauses the current audio before the next chapter is looked up.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }

        chapterIndex = index;
        try {
            JSONObject json = chapters.getJSONObject(index);
            // Any av_format other than "3" counts as non-audio: the service pauses and sends
            // REDIRECT_TO_VIDEO with that chapter's id.
            if (!json.getString("av_format").equals("3")) { //非音频
                chapterId = json.getString("av_id");
                pause();
                sendReceiverMsg(MusicStatus.REDIRECT_TO_VIDEO);
                return;
            }
            path = json.getString("av_audio_video_path");
            // Example: pay_price 2.0 with isCanPlay false and no album purchase gives false, so
            // the tick limits playback to freeTime.
            isFree = canPlayAlbum || json.getBoolean("isCanPlay") || !(json.getDouble("pay_price") > 0);
            freeTime = json.getInt("freeTime");
            chapterId = json.getString("av_id");
            requestPlayLog(chapterId);
            sendReceiverMsg(MusicStatus.PLAY_CHANGE);
            sendPlayOnBroadcastMessage(105);
            start();
        } catch (JSONException e) {
            // An index outside chapters or a missing key ends up here, with chapterIndex already
            // changed but nothing loaded.
            e.printStackTrace();
        }
    }

    /**
     * Sends at most one request per user per day; with an empty userId it returns without clearing
     * onlineTime, so later ticks call it again.
     */
    private void sendOnlineCredit() { //发送激励积分请求
        if ((userId.isEmpty())) return;
        if (!needSendCredit()) {
            onlineTime = 0;
            return;
        }

        try {
            JSONObject params = new JSONObject();
            params.put("userId", userId);
            // Passing handler routes the reply back to MyHandle.
            new RequestThread("Chapter/onlinetime", handler, params).start();
            onlineTime = 0; //已发送，下一次计时不再重发
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    //记录上次发送激励积分的时间
    public void setSendCreditValue(String value) {
        SharedPreferences settings = getSharedPreferences("common", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The key includes userId, so each user's last credit date in yyyy-MM-dd form is kept
        // separately.
        editor.putString("creditOnLineTime" + this.userId, value);
        editor.apply();
    }

    //记录播放的声音信息
    public void setMusicPlayValue(String value) {
        SharedPreferences settings = getSharedPreferences("common", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("avPlayInfo", value);
        editor.apply();
    }

    //判断当天是否发送过激励积分接口
    public Boolean needSendCredit() {
        SharedPreferences settings = getSharedPreferences("common", MODE_PRIVATE);
        String lastTime = settings.getString("creditOnLineTime" + this.userId, "");
        if (lastTime.isEmpty()) return true;

        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        String date = sdf.format(new Date());
        return !date.equals(lastTime);
    }

    private void requestPlayLog(String avId) {
        // Play logs are sent only for users who are logged in.
        if ((userId.isEmpty())) return;

        try {
            JSONObject params = new JSONObject();
            params.put("avid", avId);
            params.put("userId", userId);
            new RequestThread("Chapter/playlog", handler, params).start();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("MissingPermission")
    private void sendReceiverMsg(int status) {
        Intent intent = new Intent("operator.receiver.callback");
        intent.putExtra("status", status);

        if (status == MusicStatus.PLAYING) { //返回播放时间
            intent.putExtra("position", mediaPlayer.getCurrentPosition() / 1000);
        } else if (status == MusicStatus.PLAY_CHANGE) { //切换播放歌曲时 返回当前播放歌曲的index
            intent.putExtra("chapterIndex", chapterIndex);
        } else if (status == MusicStatus.PLAY_SPEED) { //返回播放速度
            intent.putExtra("speed", playSpeed);
        } else if (status == MusicStatus.REDIRECT_TO_VIDEO) { //音频变视频跳转
            intent.putExtra("chapterId", chapterId);
        }
        sendBroadcast(intent);
    }

    public void sendPlayOnBroadcastMessage(int id) {

    }

    private Notification getNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("from", "music");  //跳什么地方
        @SuppressLint({"UnspecifiedImmutableFlag", "LaunchActivityFromNotification"}) PendingIntent pendingIntent = null;
        // From Android 12 (S), a PendingIntent must declare whether it can be changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentTitle("小荷听书正在播放音频")
                .setContentText("点击进入播放页面");

        // From Android 8 (O), a notification must name an existing channel to be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(notificationId);
        }
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        return notification;
    }

    /**
     * Called on every tick; it returns an empty string when the index or key is missing.
     */
    private String getAudioImage() {
        String image = "";
        try {
            image = chapters.getJSONObject(chapterIndex).getString("audio_image");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return image;
    }
}
