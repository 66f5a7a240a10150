/*
 * Plays one chapter's video inside the main activity, then moves through the chapter playlist
 * shown beneath the player. onCreateView reads the arguments, stops the music service and calls
 * initData, whose response fills album, share, chapter and list and then runs initVideoList and
 * setAttr. setAttr either hands a format "3" chapter to AvAudioFragment, or refreshes the title,
 * buy label and collect icon and starts playback through setPlayInfo. A handler on the main looper
 * polls the position every 500 ms; each tick stores a progress string, may request the online-time
 * credit once, and enforces the free preview limit. When a video finishes, the next chapter is
 * chosen from list according to playWay, and clicks handle purchase, sharing, collecting,
 * restarting and the loop modes.
 */
package cn.com.torleren.xiaohe.AlbumFragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.arch.core.util.Function;

import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.Login.LoginActivity;
import cn.com.torleren.xiaohe.MainActivity;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.Util.MusicService;
import cn.com.torleren.xiaohe.View.AutoScrollTextView;
import cn.com.torleren.xiaohe.View.ShareView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.doikki.videocontroller.StandardVideoController;
import xyz.doikki.videoplayer.ijk.IjkPlayerFactory;
import xyz.doikki.videoplayer.player.BaseVideoView;
import xyz.doikki.videoplayer.player.VideoView;

public class AvVideoFragment extends BaseFragment implements View.OnClickListener{
    private LinearLayout backAlbum;// 返回专辑详情
    private JSONObject chapter;             // 当前播放或点击进入的章节信息
    private AutoScrollTextView title;
    private LinearLayout videoList;     // 播放列表容器，用于显示整个播放列表章节
    private JSONObject album;               // 该音视频所属专辑
    private JSONObject share;               // 分享信息
    private MainActivity mActivity;
    private JSONArray list;                     // 播放列表，需要通过接口加载获取
    /**
     * onCreateView clears this key, so only a value stored after this fragment was created can
     * trigger onResume's payment re-check, which compares it against "callback".
     */
    private String resumeTag = "userCallbackResume";        // 从本地读取该标识的值，判断是否从登录页回来（reume 钩子事件）
    private VideoView player;                      // 播放器
    private TextView buy;                   // 购买按钮
    private TextView playBegin;             // 从头播放
    private LinearLayout playCollect;       // 点击收藏
    private LinearLayout playList;          // 列表循环
    private LinearLayout playSingle;        // 单曲循环
    /**
     * Index of chapter in list and also of its row in videoList, because initVideoList adds one
     * row per list entry in order; auto-advance and row clicks rely on this to recolour rows.
     */
    private int currentIndex;
    /**
     * What-code for the position poll; handleMessage also treats what 2 as a collect icon refresh,
     * so the two values must stay different.
     */
    private int UPDATE_PLAY_POSITION = 1;
    private int playWay = 0;                // 播放方式 0为顺序播放 1为列表循环 2为单曲循环
    private String aId;
    private String avId;                    // 一级页面传递进来的章节 id
    /**
     * Used once: the first poll tick seeks to this many seconds (times 1000 for milliseconds) and
     * then sets it to 0, so later ticks never seek again.
     */
    private int initAvDuration;                    // 第一次从专辑详页携带进来的时间节点时长 单位：s 秒
    private String from;                    // 从哪一个入口进来的
    /**
     * Once true, sendOnlineCredit is not called again, and for playable chapters the poll stops
     * rescheduling itself; it is also set when no user id exists, so logged-out users never send
     * the credit request.
     */
    private Boolean isSendCredit = false;   // 是否已执行赠送添加时间广播请求

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // currentView must be assigned before initView, which finds every child view through it.
        currentView = inflater.inflate(R.layout.av_video_fragment, container, false);
        currentView.findViewById(R.id.shareBtn).setOnClickListener(this);
        // mActivity must be set before initView, which reads display metrics from the activity's
        // window manager.
        mActivity = ((MainActivity) getActivity());
        mActivity.initTabActive(2);
        // Resets the loop mode to sequential whenever the view is built, before initPlayText
        // labels the loop buttons.
        playWay = 0;
        initView();
        // 默认重置 resume 钩子事件标识
        putData(resumeTag, "");
        Bundle bundle = this.getArguments();
        aId = bundle.getString("aId");
        avId = bundle.getString("avId");
        // 从一级专辑详页带入的时长，只在第一次时才有效，其他来源默认为 0 ，无需进入跳转进度
        initAvDuration = Integer.parseInt(bundle.getString("avDuration"));
        from = bundle.getString("from");
        // from must be non-null, since equals is called on it here and again below.
        Boolean fromPlayQrcode = from.equals("play_qrcode");    // 收藏入口直接播放收藏项进入 qrcode
        if (from.equals("play") || fromPlayQrcode) {
            // 来自播放页或收藏入口时隐藏返回按钮
            currentView.findViewById(R.id.historyBack).setVisibility(View.GONE);
        }
        // After this, both QR entry values become "qrcode", and this rewritten value is what every
        // request and the stored progress string send.
        if (fromPlayQrcode || from.equals("qrcode")) {
            // 将收藏进入 或 扫码播放 都统一视为扫码进入的
            from = "qrcode";
        }
        // 先停掉音乐播放
        Intent intent = new Intent(currentContext, MusicService.class);
        currentContext.stopService(intent);
        // 加载章节数据
        initData();
        // The listener is registered once per view and serves every chapter later loaded into this
        // same VideoView through setPlayInfo.
        playerEvent();
        return currentView;
    }

    // 注册播放器监听事件
    private void playerEvent() {
        player.addOnStateChangeListener(new BaseVideoView.OnStateChangeListener() {
            @Override
            public void onPlayStateChanged(int playState) {
                // Restores the context from the activity when it has been cleared, since the toast
                // and colour lookups below need it.
                if (currentContext == null) currentContext = getActivity();
                if (VideoView.STATE_PLAYING == playState) {
                    // Playing starts the position poll and records a play log for the current
                    // chapter. A poll already pending is dropped, so only one chain runs.
                    handler.removeMessages(UPDATE_PLAY_POSITION);
                    handler.sendEmptyMessage(UPDATE_PLAY_POSITION);
                    // 添加播放记录
                    ArrayList<List<String>> addParam = new ArrayList<List<String>>();
                    try {
                        // If av_id is missing, getString throws and the playlog request is
                        // skipped, but the poll started above keeps running.
                        addParam.add(new ArrayList<String>(){{add("avid");add(chapter.getString("av_id"));}});
                        addParam.add(new ArrayList<String>(){{add("userId");add(getUserId());}});
                        request("Chapter/playlog", addParam, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (VideoView.STATE_PAUSED == playState) {
                    // Pausing ends the poll chain; the next STATE_PLAYING starts it again.
                    handler.removeMessages(UPDATE_PLAY_POSITION);
                } else if (VideoView.STATE_PLAYBACK_COMPLETED == playState) {
                    // Single loop replays the same chapter, so currentIndex, chapter and row
                    // colours stay unchanged.
                    if (playWay == 2) {
                        // 单曲循环
                        player.replay(true);
                    } else {
                        try {
                            handler.removeMessages(UPDATE_PLAY_POSITION);
                            int listLen = list.length();

                            // Sequential mode stops at the last entry: with 5 entries and
                            // currentIndex 4, 5 - 4 == 1, so the toast shows and nothing further
                            // plays.
                            if (playWay == 0 && (listLen - currentIndex == 1)) {
                                // 提示说到底了
                                toast(getActivity(), "没有更多了");
                                return;
                            }

                            // The current row is read before currentIndex moves so its highlight
                            // can be cleared afterwards.
                            TextView previousRow = (TextView) videoList.getChildAt(currentIndex);
                            // 列表循环
                            boolean endChild = (listLen - 1 <= currentIndex);
                            if (endChild){
                                currentIndex = 0;
                            } else {
                                currentIndex ++;
                            }
                            // 接下来
                            chapter = list.getJSONObject(currentIndex);
                            if (chapter == null) return;
                            String avFormat = chapter.getString("av_format");
                            // Rows are recoloured only when the next chapter's format is "4"; for
                            // format "3", setAttr replaces this fragment with the audio one.
                            if (avFormat.equals("4")) {
                                // 视频列表高亮显示
                                TextView currentRow = (TextView) videoList.getChildAt(currentIndex);
                                if (currentContext == null) currentContext = getContext();
                                if (previousRow != null && currentContext != null) {
                                    previousRow.setTextColor(currentContext.getColor(R.color.textColor));
                                }
                                if (currentRow != null && currentContext != null) {
                                    currentRow.setTextColor(currentContext.getColor(R.color.colorPrimary));
                                }
                            }
                            // setAttr releases the old media and starts the new chapter, and
                            // getShareData then fetches its share settings.
                            setAttr();
                            // 获取最新分享配置信息
                            getShareData();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onPlayerStateChanged(int playerState) {

            }
        });
    }

    // 重新获取章节详情，请求成功后更新分享信息
    private void getShareData() {
        // If album lacks aid or chapter lacks av_id, getString throws before the request is sent,
        // and share keeps its previous value.
        try {
            // 调取详情接口
            ArrayList<List<String>> addParam = new ArrayList<List<String>>();
            addParam.add(new ArrayList<String>(){{add("aid");add(album.getString("aid"));}});
            addParam.add(new ArrayList<String>(){{add("avid");add(chapter.getString("av_id"));}});
            addParam.add(new ArrayList<String>(){{add("userId");add(getUserId());}});
            addParam.add(new ArrayList<String>(){{add("from");add(from);}});
            request("Chapter/detail", addParam, new Function<Object, Object>() {
                @Override
                public Object apply(Object o) {
                    JSONObject response = (JSONObject) o;
                    try {
                        // This local chapter shadows the field; only share is taken from the
                        // detail response, and the field still refers to the list entry.
                        JSONObject chapter = response.getJSONObject("chapter");
                        share = chapter.getJSONObject("share");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 发送赠送请求
    private void sendOnlineCredit() {
        // An empty id counts as logged out: the credit is marked as sent without any request, so
        // later poll ticks stop calling this.
        String userId = getUserId();
        if (userId.equals("")) {
            isSendCredit = true;
            return;
        }
        // 调取在线时长赠送接口
        ArrayList<List<String>> addParam = new ArrayList<List<String>>();
        addParam.add(new ArrayList<String>(){{add("userId");add(userId);}});
        request("Chapter/onlinetime", addParam, new Function<Object, Object>() {
            @Override
            public Object apply(Object o) {
                JSONObject response = (JSONObject) o;
                try {
                    // msg 为 ok 时标记已赠送，info 有值则提示
                    String msg = response.getString("msg");
                    // Only an "ok" reply marks the credit as sent; after any other reply, later
                    // poll ticks past the threshold call this again.
                    if (msg.equals("ok")) {
                        isSendCredit = true;
                        // isSendCredit is already true here, so a reply missing info throws
                        // without causing the request to be resent.
                        String info = response.getString("info");
                        if (info.length() > 0) {
                            toast(mActivity, info);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * Requires mActivity to be set, and must run before playerEvent and initData, which use the
     * views found here.
     */
    private void initView(){
        ((TextView)currentView.findViewById(R.id.appTitle)).setText("章节");
        currentView.findViewById(R.id.historyBack).setOnClickListener(this);

        title = currentView.findViewById(R.id.title);
        videoList = currentView.findViewById(R.id.videoList);
        buy = currentView.findViewById(R.id.buy);
        playBegin = currentView.findViewById(R.id.playBegin);
        backAlbum = currentView.findViewById(R.id.backAlbum);
        playCollect = currentView.findViewById(R.id.playCollect);
        playList = currentView.findViewById(R.id.playList);
        playSingle = currentView.findViewById(R.id.playSingle);
        player = currentView.findViewById(R.id.videoPlayer);

        LinearLayout.LayoutParams playerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        // Sizes the player to 16:9 of the screen width. For example, 1080 px wide gives 9 * 1080 /
        // 16 = 9720 / 16 = 607 after integer division; multiplying first keeps the precision.
        playerParams.height = 9 * metrics.widthPixels / 16;
        player.setLayoutParams(playerParams);

        buy.setOnClickListener(this);
        playBegin.setOnClickListener(this);
        backAlbum.setOnClickListener(this);
        playCollect.setOnClickListener(this);
        playList.setOnClickListener(this);
        playSingle.setOnClickListener(this);

        // Relies on playSingle and playList each having a TextView as their second child.
        initPlayText();
    }

    // 初始化播放方式文字内容
    private void initPlayText() {
        ((TextView) playSingle.getChildAt(1)).setText(playWay == 2 ? "取消循环" : "单曲循环");
        ((TextView) playList.getChildAt(1)).setText(playWay == 1 ? "取消循环" : "列表循环");
    }

    /**
     * Runs from onCreateView and again from onResume after a purchase is confirmed. The response
     * replaces album, share, chapter and list, and aId takes the server's aid; any missing key
     * throws and skips the rest of the callback.
     */
    private void initData(){
        // 通过id获取详情信息
        ArrayList<List<String>> addParam = new ArrayList<List<String>>();
        addParam.add(new ArrayList<String>(){{add("aid");add(aId);}});
        addParam.add(new ArrayList<String>(){{add("avid");add(avId);}});
        addParam.add(new ArrayList<String>(){{add("userId");add(getUserId());}});
        addParam.add(new ArrayList<String>(){{add("from");add(from + "");}});
        request("Chapter/index", addParam, new Function<Object, Object>() {
            @Override
            public Object apply(Object o) {
                try {
                    JSONObject response = (JSONObject) o;
                    album = response.getJSONObject("album");
                    share = response.getJSONObject("share");
                    chapter = response.getJSONObject("chapter");
                    list = response.getJSONArray("list");
                    aId = album.getString("aid");
                    // initVideoList sets currentIndex to the returned chapter's row before setAttr
                    // starts playback, so poll ticks read the correct poster through
                    // getAudioImage.
                    initVideoList();
                    setAttr();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    // 获取当前播放音视频需要加载的海报信息
    private String getAudioImage() {
        // Falls back to an empty string when the entry has no audio_image, so the progress string
        // still has six fields.
        String audioImage = "";
        try {
            audioImage = list.getJSONObject(currentIndex).getString("audio_image");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return audioImage;
    }

    /**
     * Central refresh for whatever chapter currently holds; it is called after initData, after a
     * row click and on auto-advance.
     */
    private void setAttr(){
        try {
            String currentAvFormat = chapter.getString("av_format");
            // Format "3" hands playback to AvAudioFragment with duration "0", so no resume seek
            // happens there, while aId and from carry over.
            if (currentAvFormat.equals("3")) {
                // 进入音频文件視圖
                AvAudioFragment fragment = new AvAudioFragment();
                Bundle bundle = new Bundle();
                bundle.putString("avId", chapter.getString("av_id"));
                bundle.putString("aId", aId);
                bundle.putString("avDuration", "0");
                bundle.putString("from", from);
                fragment.setArguments(bundle);
                redirectThenClose(fragment);
            } else {
                title.initScrollTextView(title.getMeasuredWidth(), album.getString("al_title") + "-" + chapter.getString("av_title"));
                title.startScroll();
                // 初始化当前视频收藏信息
                handlerCollectReturn();
                // The three buy labels match the three branches of onClick's buy case. For
                // example, not bought, isCanPlay false and pay_price 9.9 gives the per-chapter
                // purchase label; pay_price 0 gives the album purchase label. Missing flags count
                // as false, and a missing pay_price throws, which skips setPlayInfo.
                Boolean buyAlbum = album.has("buyAlbum") ? album.getBoolean("buyAlbum") : false;
                Boolean isCanPlay = chapter.has("isCanPlay") ? chapter.getBoolean("isCanPlay") : false;
                Double pay_price = chapter.getDouble("pay_price");
                // avId follows the current chapter, so the progress string, the isPay check and
                // the per-chapter purchase all use it.
                avId = chapter.getString("av_id");
                // 设置购买按钮文字
                if (buyAlbum) {
                    buy.setText("已购买");
                } else if (isCanPlay || !(pay_price > 0)) {
                    buy.setText("购买专辑");
                } else {
                    buy.setText("立即购买");
                }
                // Runs last, after the labels and icon are set, so a chapter whose fields fail to
                // parse is never started.
                setPlayInfo();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void setPlayInfo() {
        try {
            // 设置当前播放信息
            if (player.getCurrentPosition() > 0 || player.isPlaying() || player.getCurrentPlayState() > 0) {
                // Drops any earlier media whenever the player has a position, is playing or is in
                // a non-idle state, so the same view can load the next chapter's URL.
                player.release();
            }
            player.setUrl(chapter.getString("av_audio_video_path"));
            StandardVideoController controller = new StandardVideoController(mActivity);
            controller.addDefaultControlComponent(chapter.getString("av_title"), false);
            player.setVideoController(controller);
            // The player factory and controller are set before start so the new chapter uses them.
            player.setPlayerFactory(IjkPlayerFactory.create());
            // 率先开始播放
            player.start();
            // 需要付费时开始检查试看进度
            if (!isCanPlayVideo()) {
                // Restricted chapters start the poll 500 ms after start, without waiting for
                // STATE_PLAYING; removing pending messages first keeps a single chain. Free or
                // bought chapters start their poll only from STATE_PLAYING.
                handler.removeMessages(UPDATE_PLAY_POSITION);
                handler.sendEmptyMessageDelayed(UPDATE_PLAY_POSITION, 500);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 初始化视频列表
    private void initVideoList() throws JSONException {
        // When the fragment is detached or hidden, the existing rows and currentIndex are left as
        // they are.
        if (!isAdded() || isHidden()) return;
        String initAvId = chapter.getString("av_id");
        // An empty list or a missing context also leaves the old rows in place.
        if (list.length() > 0 && currentContext != null) {
            // 先清空容器所有子节点
            videoList.removeAllViews();
            for (int i = 0; i < list.length(); i++) {
                final JSONObject chapterData = list.getJSONObject(i);
                String av_id = chapterData.getString("av_id");
                TextView listText = new TextView(mActivity);
                listText.setText(chapterData.getString("av_title"));
                // The matching row sets currentIndex; if no entry matches the chapter's av_id,
                // currentIndex keeps its previous value.
                if (av_id.equals(initAvId)) {
                    // 设置为高亮显示
                    currentIndex = i;
                    if (currentContext == null) {
                        currentContext = getActivity();
                    }
                    if (currentContext != null) {
                        listText.setTextColor(currentContext.getColor(R.color.colorPrimary));
                    }
                }
                listText.setSingleLine(true);//仅仅显示一行
                listText.setEllipsize(TextUtils.TruncateAt.END);//如果内容大于宽度，则显示省略号
                listText.setBackgroundResource(R.drawable.border_bottom_light);
                // Padding values are in pixels.
                listText.setPadding(30, 25, 0, 25);
                videoList.addView(listText);
                // Copied into a final local so each row's listener keeps its own position.
                final int index = i;
                listText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // chapter now refers to this list entry itself, so later changes such as
                        // the isCollect toggle are made on that entry too.
                        chapter = chapterData;
                        if (currentContext == null) currentContext = getContext();
                        if (currentContext != null) {
                            // The old row is found through currentIndex before it is overwritten
                            // below.
                            TextView previousRow = (TextView) videoList.getChildAt(currentIndex);
                            if (previousRow != null) previousRow.setTextColor(currentContext.getColor(R.color.textColor));
                            TextView currentRow = (TextView) videoList.getChildAt(index);
                            if (currentRow != null) currentRow.setTextColor(currentContext.getColor(R.color.colorPrimary));
                        }
                        currentIndex = index;
                        setAttr();
                        getShareData();
                    }
                });
            }
        }
    }

    // 刷新当前视频的收藏按钮图标
    private void handlerCollectReturn() {
        try {
            ImageView collectImg = (ImageView) playCollect.getChildAt(0);
            // 0 shows the empty heart and any other value shows the filled one; a missing
            // isCollect throws and leaves the icon unchanged.
            collectImg.setImageResource(chapter.getInt("isCollect") == 0 ? R.mipmap.play_heart : R.mipmap.play_heart_on);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 是否可以看当前视频，若是免费则可以，若是整个专辑可以或者每个都可以则可以
    private Boolean isCanPlayVideo() {
        try {
            // A JSON failure returns false, so the chapter is treated as restricted and the
            // preview check keeps running.
            Boolean buyAlbum = album.has("buyAlbum") ? album.getBoolean("buyAlbum") : false;
            Double pay_price = chapter.getDouble("pay_price");
            Boolean isCanPlay = chapter.has("isCanPlay") ? chapter.getBoolean("isCanPlay") : false;
            // Any one condition allows full play; for example, pay_price 0 returns true even
            // without a purchase.
            return buyAlbum || isCanPlay || !(pay_price > 0);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs on the main looper, so the player and view calls below happen on the UI thread; what 1
     * is the poll and what 2 refreshes the collect icon.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == UPDATE_PLAY_POSITION) {
                try {
                    if (player == null) return;
                    // 先判断是否需要跳转节点
                    if (initAvDuration > 0) {
                        // Only the first tick after creation seeks, because initAvDuration is
                        // reset right after.
                        player.seekTo(initAvDuration * 1000);
                        initAvDuration = 0;
                    }
                    // Converts milliseconds to whole seconds; for example, 65400 ms becomes 65.
                    int time = (int) (player.getCurrentPosition() / 1000);
                    // 时间进度触发 存储全局属性 播放器读取
                    putData("avPlayInfo", aId + "," + avId + "," + 4 + "," + time + "," + getAudioImage() + "," + from);
                    // 读取在线时长赠送配置
                    int isOnlineWxConfig = Integer.parseInt(getConfig("IS_ONLINE"));
                    int onlineTime = Integer.parseInt(getConfig("ONLINE_TIME"));
                    // The threshold is strict: with ONLINE_TIME 60, the request goes out at 61 s
                    // but not at 60 s.
                    if (!isSendCredit && isOnlineWxConfig == 1 && onlineTime < time) {
                        // 发送广播赠送时间
                        sendOnlineCredit();
                    }
                    if (!isCanPlayVideo()) {
                        // 每隔 500 毫秒检查试看进度
                        int freeTime = chapter.getInt("freeTime");
                        // With freeTime 30, the tick at 30 s pauses, seeks to 30000 ms, opens the
                        // purchase dialog and ends the chain. Playing again fires STATE_PLAYING,
                        // which restarts the poll and hits the limit again.
                        if (time >= freeTime) {
                            // 需要付费所以禁止播放
                            player.pause();
                            player.seekTo(freeTime * 1000);
                            // 创建购买弹框
                            createPurchaseDialog(aId, avId);
                        } else {
                            handler.sendEmptyMessageDelayed(UPDATE_PLAY_POSITION, 500);
                        }
                    } else {
                        // 判断是否需要赠送广播事件
                        if (!isSendCredit && isOnlineWxConfig == 1) {
                            // For playable chapters the poll continues only while the credit is
                            // enabled and still pending; otherwise the chain ends until the next
                            // STATE_PLAYING.
                            handler.sendEmptyMessageDelayed(UPDATE_PLAY_POSITION, 500);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (msg.what == 2){
                handlerCollectReturn();
            }
        }
    };

    @Override
    public void onClick(View view){
        // Every branch below may toast or start activities, so clicks are ignored when no context
        // can be found.
        if (currentContext == null) currentContext = getActivity();
        if (currentContext == null) return;
        switch (view.getId()) {
            case R.id.historyBack:
                historyBack();
                break;
            case R.id.buy:
                // 获取是否已购买 （buyAlbum）
                try {
                    // Same decision as setAttr's label: bought does nothing, an album purchase
                    // passes an empty avId, and otherwise the current chapter is bought.
                    Boolean buyAlbum = album.has("buyAlbum") ? album.getBoolean("buyAlbum") : false;
                    Boolean isCanPlay = chapter.has("isCanPlay") ? chapter.getBoolean("isCanPlay") : false;
                    Double pay_price = chapter.getDouble("pay_price");
                    if (buyAlbum) {
                        return;
                    } else if (isCanPlay || !(pay_price > 0)) {
                        // 购买专辑
                        createPurchaseDialog(aId, "");
                    } else {
                        // 指定购买当前 av_id
                        createPurchaseDialog(aId, avId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.shareBtn:
                // share is whatever the last index, detail or collect response set; before
                // initData's reply arrives it is still unset.
                ShareView shareView = new ShareView(getActivity(), share);
                shareView.show();
                break;
            case R.id.backAlbum:
                // 没有专辑信息的话提示 没有所属专辑
                if (album == null || !album.has("aid")) {
                    toast(getActivity(), "暂无所属专辑");
                    return;
                }
                // This fragment is popped first, so the album page replaces it instead of stacking
                // above it.
                getFragmentManager().popBackStack();
                AlbumDetailFragment fragment = null;
                try {
                    fragment = new AlbumDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("id", album.getString("aid"));
                    fragment.setArguments(bundle);
                    redirect(fragment);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.playCollect:
                // 收藏/取消收藏
                doCollect();
                break;
            case R.id.playBegin:
                // Restarts the current chapter without changing chapter or currentIndex.
                player.seekTo(0);
                break;
            case R.id.playList:
                String playListMsg = playWay == 1 ? "列表循环取消成功" : "列表循环设置成功";
                toast(mActivity, playListMsg);
                // Toggles between list loop and sequential; from single loop (2) this switches
                // straight to list loop (1), because anything other than 1 becomes 1.
                playWay = playWay == 1 ? 0 : 1;
                initPlayText();
                break;
            case R.id.playSingle:
                String playSingleMsg = playWay == 2 ? "单曲循环取消成功" : "单曲循环设置成功";
                toast(mActivity, playSingleMsg);
                // Same toggle for single loop: 2 becomes 0, and 0 or 1 becomes 2.
                playWay = playWay == 2 ? 0 : 2;
                initPlayText();
                break;
        }
    }

    // 点击收藏事件
    private void doCollect() {
        if (currentContext == null) currentContext = getActivity();
        if (currentContext == null) return;
        String userId = getUserId();
        // A logged-out user is sent to login, and nothing is collected.
        if (userId.equals("")) {
            // 未登录则跳转登录页
            startActivity(new Intent(currentContext, LoginActivity.class));
        } else {
            // Guards against chapter still being unset before initData's response arrives.
            if (chapter == null || !chapter.has("av_id")) {
                toast(currentContext, "稍后再试");
                return;
            }
            try {
                ArrayList<List<String>> addParam = new ArrayList<List<String>>();
                addParam.add(new ArrayList<String>(){{add("avid");add(chapter.getString("av_id"));}});
                addParam.add(new ArrayList<String>(){{add("userId");add(userId);}});
                request("Chapter/collect", addParam, new Function<Object, Object>() {
                    @Override
                    public Object apply(Object o) {
                        try {
                            JSONObject response = (JSONObject) o;
                            // share is replaced before msg is checked, and a reply without share
                            // throws here, so the collect state is not toggled.
                            if (response == null || !response.has("msg")) {
                                toast(currentContext, "稍后再试");
                                return null;
                            }
                            // 刷新最新分享信息
                            share = response.getJSONObject("share");
                            String msg = response.getString("msg");
                            if (msg.equals("ok")) {
                                // 切换收藏状态并同步到播放列表
                                int chapterCollect = chapter.getInt("isCollect");
                                chapter.put("isCollect", chapterCollect == 0 ? 1 : 0);
                                // Writes chapter back into list at currentIndex, so the toggled
                                // flag stays in list.
                                list.put(currentIndex, chapter);
                                // The icon is refreshed through the handler's what 2 message, not
                                // by a direct call.
                                handler.sendEmptyMessage(2);
                            } else {
                                String info = response.getString("info");
                                toast(mActivity, info);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing triggers STATE_PAUSED, which also removes the pending poll.
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the field makes any poll tick still queued return early at its null check.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {
            player.resume();
        }
        mActivity.initTabActive(2);
        // getData must return a non-null string here, since equals is called on its result.
        Boolean isCallback = getData(resumeTag).equals("callback");
        // Only a logged-in user whose chapter the server reports as paid causes initData to
        // reload, which refreshes the purchase flags and restarts playback.
        if (isCallback && getUserId().length() > 0) {
            ArrayList<List<String>> addParam = new ArrayList<List<String>>();
            // avId is the chapter last set by setAttr, so the check covers the chapter now
            // showing.
            addParam.add(new ArrayList<String>(){{add("chapterId");add(avId + "");}});
            addParam.add(new ArrayList<String>(){{add("userId");add(getUserId());}});
            request("Chapter/isPay", addParam, new Function<Object, Object>() {
                @Override
                public Object apply(Object o) {
                    JSONObject response = (JSONObject) o;
                    try {
                        String msg = response.getString("msg");
                        if (msg.equals("ok") && response.has("isPay") && response.getBoolean("isPay")) {
                            initData();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        }
    }
}
