/*
 * Fragment that plays an album's audio chapters. On creation it reads the chapter ids from its
 * arguments and asks the server for "Chapter/index". It fills the chapter and subtitle lists, then
 * starts MusicService as a foreground service with the whole list and the start index. From then
 * on it controls playback only by broadcasting commands on "operator.receiver". It redraws itself
 * from the statuses the service sends back, which FragmentReceiver handles. The shared state is
 * album, chapter, list, currentIndex and totalDuration: a chapter switch is sent to the service,
 * its reply replaces chapter from list, and loadChapterDetailInfo then adds that chapter's
 * subtitles. PLAYING positions move the seek bar and the highlighted subtitle line unless the user
 * is dragging the bar or touched the subtitles in the last five seconds.
 */
package cn.com.torleren.xiaohe.AlbumFragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.arch.core.util.Function;
import androidx.constraintlayout.widget.ConstraintLayout;

import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.Login.LoginActivity;
import cn.com.torleren.xiaohe.MainActivity;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.Util.MusicService;
import cn.com.torleren.xiaohe.Util.MusicStatus;
import cn.com.torleren.xiaohe.View.AutoScrollTextView;
import cn.com.torleren.xiaohe.View.PopUpWithChoiceView;
import cn.com.torleren.xiaohe.View.ShareView;
import cn.com.torleren.xiaohe.View.WebImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves every button that initView registers, dispatching on the view id, so a new
 * button needs both a setOnClickListener call there and a case here.
 */
public class AvAudioFragment extends BaseFragment implements View.OnClickListener {
    private LinearLayout subTitleList, chapterList, playCollect, subTitleBtn, followBtn;
    /**
     * currentIndex is the position of the shown chapter in list. totalDuration is in the same
     * units as the positions the service reports and is used to map them onto a 0..1000 seek-bar
     * scale. The minus and plus buttons keep fontSize within 12..18. initAvDuration comes from the
     * "avDuration" argument and is handed to the service as the start position.
     */
    private int currentIndex, totalDuration, fontSize = 14, initAvDuration;
    private AutoScrollTextView title;
    private ConstraintLayout dialogBg;
    private TextView beginTime, endTime, buy, playRateTip, playLoop, playLoopAlbum;
    private SeekBar processBar;
    private ProgressBar progressBar;
    private WebImageView backImg, playThumb;

    /**
     * resumeTag is the key under which putData/getData keep a return marker. It is cleared on each
     * view creation, and onResume acts only when it reads "callback".
     */
    private String avId, aId, from, resumeTag = "userCallbackResume";
    private JSONArray list;
    /**
     * All four objects come from the Chapter/index reply. After a PLAY_CHANGE, chapter is the same
     * object as one element of list, so writes to it also change that element.
     */
    private JSONObject album, chapter, share;
    private ImageView playPause;
    /**
     * subtitleScrolled false pauses automatic subtitle scrolling after a touch. autoProcess false
     * stops PLAYING updates from moving the seek bar while the user drags it.
     */
    private Boolean subtitleScrolled = true, autoProcess = true;

    /**
     * Request callbacks hand UI work to this main-looper handler, so it runs on the UI thread
     * whichever thread the reply came on. What 1 redraws the current chapter and reloads its
     * details; what 2 redraws the collect icon after a collect request. onDestroy sets the field
     * to null.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // 切换章节
                setAttr();
                loadChapterDetailInfo();
            } else if (msg.what == 2) {
                handlerCollectReturn();
            }
        }
    };

    /**
     * Posted 5 s after the last touch on the subtitle scroller, this lets position updates scroll
     * the subtitles again. The handler null check covers a run after onDestroy.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            subtitleScrolled = true;

            if (handler != null) {
                handler.removeCallbacks(runnable);
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.av_audio_fragment, container, false);
        MainActivity mainActivity = ((MainActivity) currentContext);
        // The cast assumes the fragment is hosted by MainActivity, which initTabActive(2) marks as
        // the active tab.
        mainActivity.initTabActive(2);

        Boolean isQr;
        Bundle bundle = getArguments();
        // Every argument is required. A missing bundle or "from" throws a NullPointerException
        // below, and a missing or non-numeric "avDuration" makes parseInt throw a
        // NumberFormatException.
        aId = bundle.getString("aId");
        avId = bundle.getString("avId");
        initAvDuration = Integer.parseInt(bundle.getString("avDuration"));
        from = bundle.getString("from");

        // Clears the marker so that a "callback" from an earlier page cannot trigger the isPay
        // check when this page resumes.
        putData(resumeTag, ""); // 重置返回标记
        isQr = from.equals("play_qrcode");
        // Pages opened as "play" or "play_qrcode" have no back button.
        if (from.equals("play") || isQr) {
            View view = currentView.findViewById(R.id.historyBack);
            view.setVisibility(View.GONE);
        }

        // After the button check, "play_qrcode" is sent as "qrcode", both to the server and to the
        // service as userFrom.
        if (isQr) {
            from = "qrcode";
        }

        View view = currentView.findViewById(R.id.shareBtn);
        view.setOnClickListener(this);

        // 界面初始化
        initView();

        // 获取相关数据
        loadData();

        // 滚动监听
        scrollListener();

        // Registered last: statuses can arrive at once and the receiver writes to the views that
        // initView has just looked up.
        registerServiceReceiver();

        return currentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A later callback can still reach currentContext after the view is gone, so a null
        // context is taken again from the activity.
        if (currentContext == null) {
            currentContext = getActivity();
        }
    }

    /**
     * The receiver registered for the current view. Replacing it and unregistering it both go
     * through this field.
     */
    private FragmentReceiver fReceiver;

    private void registerServiceReceiver() {
        // The view is made again when the page comes back from the back stack: the receiver of the
        // earlier view goes, or each status would be handled twice.
        if (fReceiver != null) {
            currentContext.unregisterReceiver(fReceiver);
        }
        fReceiver = new FragmentReceiver();
        IntentFilter filter = new IntentFilter("operator.receiver.callback");
        // The service replies on "operator.receiver.callback"; commands go out on
        // "operator.receiver". From API 33, RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering to this receiver; older releases ignore the flag.
        currentContext.registerReceiver(fReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (currentContext == null) {
            currentContext = this.getActivity();
        }

        ((MainActivity) currentContext).initTabActive(2);

        // Only a resume marked "callback" by a logged-in user (a non-empty id) checks again
        // whether the chapter is paid for. getData must not return null for the key, since equals
        // is called on its result.
        Boolean isCallback = getData(resumeTag).equals("callback");
        String userId = getUserId();

        if (isCallback && userId.length() > 0) {
            ArrayList<ArrayList<String>> dataList = new ArrayList<>();
            dataList.add(new ArrayList<String>() {{
                add("chapterId");
                // The "" + form turns the id into a string; a null id is sent as the text "null".
                add("" + avId);
            }});
            dataList.add(new ArrayList<String>() {{
                add("userId");
                add(getUserId());
            }});

            request("Chapter/isPay", dataList, new Function() {
                @Override
                public Object apply(Object arg) {
                    JSONObject jsonObject = (JSONObject) arg;

                    try {
                        // On a reply of "ok" with isPay true, loadData fetches everything again
                        // and restarts the service with the new purchase state. Any other reply
                        // leaves the page as it is.
                        if (jsonObject.getString("msg").equals("ok")) {
                            if (jsonObject.getBoolean("isPay")) {
                                loadData();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return null;
                }
            });
        }
    }

    /**
     * Sends aid, avid, userId and from as name/value pairs. The reply is handled in a fixed order:
     * initChapterList sets currentIndex first, because setAttr colours that row and the service
     * intent carries it.
     */
    private void loadData() {
        ArrayList<ArrayList<String>> dataList = new ArrayList<>();
        dataList.add(new ArrayList<String>() {{
            add("aid");
            add("" + aId);
        }});
        dataList.add(new ArrayList<String>() {{
            add("avid");
            add("" + avId);
        }});
        dataList.add(new ArrayList<String>() {{
            add("userId");
            add(getUserId());
        }});
        dataList.add(new ArrayList<String>() {{
            add("from");
            add("" + from);
        }});

        request("Chapter/index", dataList, new Function() {
            @Override
            public Object apply(Object arg) {
                JSONObject data = (JSONObject) arg;

                try {
                    share = data.getJSONObject("share");
                    // The album is optional in the reply. A reply without one gets an empty
                    // object; setAttr's title read and the aid read below then throw
                    // JSONException, so in that case the service is not started.
                    album = data.has("album") ? data.getJSONObject("album") : new JSONObject();
                    chapter = data.getJSONObject("chapter");
                    list = data.getJSONArray("list");

                    // 填充音频列表
                    initChapterList();

                    // 设置默认字幕列表
                    setSubTitleList();

                    // 默认设置
                    setAttr();

                    // 执行播放
                    aId = album.getString("aid");
                    // The reply can arrive after the fragment has been detached. With no activity
                    // left, the service start is skipped.
                    if (currentContext == null) {
                        currentContext = getActivity();
                    }
                    if (currentContext != null) {
                        Intent intent = new Intent(currentContext, MusicService.class);
                        intent.putExtra("buyAlbum", album.getBoolean("buyAlbum"));
                        intent.putExtra("albumId", aId);
                        intent.putExtra("userFrom", from);
                        intent.putExtra("userId", getUserId());
                        intent.putExtra("list", list.toString());
                        // The service gets the full list as a JSON string plus the index, so it
                        // can step between chapters itself and later report the new index in
                        // PLAY_CHANGE.
                        intent.putExtra("currentIndex", currentIndex);
                        // onlineTime is ONLINE_TIME only when the IS_ONLINE config parses to 1,
                        // and 0 otherwise: IS_ONLINE "1" with ONLINE_TIME "30" sends 30. Both
                        // values must parse as integers.
                        int onlineTime = Integer.parseInt(getConfig("IS_ONLINE")) == 1 ?
                                Integer.parseInt(getConfig("ONLINE_TIME")) : 0;
                        intent.putExtra("onlineTime", onlineTime);
                        intent.putExtra("beginPlayTime", initAvDuration);
                        try {
                            currentContext.startForegroundService(intent);
                        }catch(IllegalArgumentException ex){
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
     * Builds one gray TextView per subtitle entry, in order, so that child i of subTitleList
     * always matches subtitle i. subtitleScrolling relies on this. The old lines are removed even
     * when the new chapter has no subtitles.
     */
    private void setSubTitleList() {
        try {
            subTitleList.removeAllViews();
            JSONArray subTitle = chapter.has("subTitle") ? chapter.getJSONArray("subTitle") : new JSONArray();
            int gray = Color.parseColor("#767676");

            if (subTitle.length() > 0 && currentContext != null) {
                for (int i = 0; i < subTitle.length(); i++) {
                    TextView textView = new TextView(currentContext);
                    textView.setTextSize(fontSize);
                    textView.setText(subTitle.getJSONObject(i).getString("title"));
                    textView.setPadding(10, 5, 0, 5);
                    textView.setTextColor(gray);
                    subTitleList.addView(textView);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws everything that depends on chapter and album. It returns early while chapter is
     * null, and any missing JSON field ends the redraw at that field. It only colours the new row;
     * the PLAY_CHANGE handler resets the colour of the old one.
     */
    private void setAttr() {
        try {
            if (chapter == null) {
                return;
            }

            // 设置标记音频
            TextView chapterRow = (TextView) chapterList.getChildAt(currentIndex);
            if (chapterRow != null) {
                chapterRow.setTextColor(currentContext.getColor(R.color.colorPrimary));
            }

            // 设置标题
            title.initScrollTextView(title.getMeasuredWidth(),
                    album.getString("al_title") + "-" + chapter.getString("av_title"));
            title.startScroll();
            handlerCollectReturn();

            // 设置背景
            String backImgUrl = chapter.getString("av_thumbnails");
            if (!backImgUrl.equals("")) {
                backImg.setImageURL(backImgUrl);
            }

            // 设置封面
            String thumbUrl = chapter.getString("audio_image");
            if (!thumbUrl.equals("")) {
                playThumb.setImageURL(thumbUrl);
            }

            // 设置字幕
            hideOrShowSubTitle(chapter.getInt("lrc_type") != 2);

            // 关注按钮
            followBtn.setVisibility(chapter.getInt("is_follow") == 1 ? View.VISIBLE : View.GONE);

            Boolean buyAlbum = album.getBoolean("buyAlbum");
            Boolean isCanPlay = chapter.getBoolean("isCanPlay");
            Double payPrice = chapter.getDouble("pay_price");

            // The label follows the same rule as the buy case in onClick: if the album is bought,
            // play for free; if the chapter cannot be played and costs more than 0, buy the
            // chapter; otherwise, buy the album.
            if (buyAlbum) {
                buy.setText("免费播放");
            } else {
                if (!isCanPlay && payPrice > 0) {
                    buy.setText("立即购买");
                } else {
                    buy.setText("购买专辑");
                }
            }

            // A new chapter starts with an empty bar and the pause icon. totalDuration is taken
            // from av_duration, which must not be 0 for the seek mapping to move.
            processBar.setProgress(0);
            playPause.setImageResource(R.mipmap.play_pause);
            totalDuration = chapter.getInt("av_duration");
            endTime.setText(formatTime(totalDuration));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the chapter rows and sets currentIndex to the row whose av_id matches chapter. If
     * nothing matches, currentIndex keeps its earlier value (0 at first). An empty list leaves the
     * old rows and index in place. JSON errors go to the caller's catch.
     */
    private void initChapterList() throws JSONException {
        String id = chapter.getString("av_id");

        // 填充音频列表
        if (list.length() > 0 && currentContext != null) {
            chapterList.removeAllViews();

            for (int i = 0; i < list.length(); i++) {
                final JSONObject obj = list.getJSONObject(i);
                String oId = obj.getString("av_id");
                TextView textView = new TextView(currentContext);
                textView.setText(obj.getString("av_title"));

                if (oId.equals(id)) {
                    currentIndex = i;
                    textView.setTextColor(currentContext.getColor(R.color.colorPrimary));
                }
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setPadding(25, 12, 0, 12);
                chapterList.addView(textView);

                // Each row keeps its own final index, so a click asks for that position rather
                // than for whatever i is at the time of the click.
                final int j = i;
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeDialog();
                        selfChangeChapter(j);
                    }
                });
            }
        }
    }

    private void scrollListener() {
        ScrollView scrollView = (ScrollView) subTitleList.getParent();
        // Returning false lets the ScrollView still handle the touch. Each touch restarts the 5 s
        // wait, so auto-scroll resumes only after the touching stops.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                subtitleScrolled = false;
                handler.removeCallbacks(runnable); // 清空之前的回调；
                handler.postDelayed(runnable, 5000);  // 延时5s触发
                return false;
            }
        });

        processBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags send a seek, so the setProgress calls made on PLAYING updates do
                // not loop back into the service. Progress is on a 0..1000 scale: 250 of a 200000
                // duration seeks to 50000. The long cast keeps progress times duration from
                // overflowing an int.
                if (fromUser) {
                    setPlaySeek((int) ((long) progress * totalDuration / 1000), 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                autoProcess = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                autoProcess = true;
            }
        });
    }

    /**
     * Sends a seek to the service. Type 0 is used with absolute positions (the bar, and playBegin
     * with 0); the rewind and forward buttons send 5000 with types 1 and 2.
     */
    private void setPlaySeek(int position, int type) {
        Intent intent = new Intent("operator.receiver");
        intent.putExtra("cmd", MusicStatus.PLAY_SEEK);
        intent.putExtra("position", position);
        intent.putExtra("type", type);
        currentContext.sendBroadcast(intent);
    }

    /**
     * Sends the play action to the service and saves it in the "Play" preferences. getPlayAction
     * reads it back from there, so the choice survives across views.
     */
    private void setPlayAction(int action) {
        Intent intent = new Intent("operator.receiver");
        intent.putExtra("cmd", MusicStatus.PLAY_ACTION);
        intent.putExtra("action", action);
        currentContext.sendBroadcast(intent);

        SharedPreferences sp = currentContext.getSharedPreferences("Play", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putInt("AvAudioPlayAction", action).apply();

        setPlayActionText();
    }

    /**
     * Both labels are reset first, and then only the one matching the stored action offers to
     * cancel: 5 flips playLoop, 6 flips playLoopAlbum, and any other value leaves both saying
     * loop.
     */
    private void setPlayActionText() {
        int action = getPlayAction();

        playLoop.setText("循环播放");
        playLoopAlbum.setText("循环播放");
        if (action == 5) {
            playLoop.setText("取消循环");
        } else if (action == 6) {
            playLoopAlbum.setText("取消循环");
        }
    }

    private int getPlayAction() {
        if (currentContext == null) {
            currentContext = getActivity();
        }

        // Returns 0 when no action has been saved yet.
        SharedPreferences sp = currentContext.getSharedPreferences("Play", Context.MODE_PRIVATE);
        return sp.getInt("AvAudioPlayAction", 0);
    }

    /**
     * The plus and minus buttons send a 0.1 step with type 2 for up and 1 for down; reset sends
     * 1.0 with type 0. The label changes only when the service echoes PLAY_SPEED with the
     * resulting speed.
     */
    private void setPlaySpeed(float speed, int type) {
        Intent intent = new Intent("operator.receiver");
        intent.putExtra("cmd", MusicStatus.PLAY_SPEED);
        intent.putExtra("speed", speed);
        intent.putExtra("type", type);
        currentContext.sendBroadcast(intent);
    }

    private void selfChangeChapter(int position) {
        Intent intent = new Intent("operator.receiver");
        intent.putExtra("cmd", MusicStatus.PLAY_CHANGE);
        // Only asks the service to switch. chapter and currentIndex change when the service
        // answers with status 10. The spinner stays up until status 2, or one that stops play,
        // hides it.
        intent.putExtra("chapterIndex", position);

        // The play button is hidden so it cannot be pressed during the switch.
        progressBar.setVisibility(View.VISIBLE);
        playPause.setVisibility(View.GONE);
        currentContext.sendBroadcast(intent);

        // Redraws and reloads details for whatever chapter is current when the message is handled.
        handler.sendEmptyMessage(1);
    }
    private void hideOrShowSubTitle(Boolean show) {
        // A null argument toggles the current visibility; true or false sets it. The subtitle list
        // and the cover thumbnail are never shown together, and the first child of the subtitle
        // button shows the state.
        if (show == null) {
            show = !(subTitleList.getVisibility() == View.VISIBLE);
        } else {
            show = show.booleanValue();
        }

        subTitleList.setVisibility(show ? View.VISIBLE : View.GONE);
        playThumb.setVisibility(show == true ? View.GONE : View.VISIBLE);
        ImageView icon = (ImageView) subTitleBtn.getChildAt(0);
        icon.setImageResource(show ? R.mipmap.play_subtitle_on : R.mipmap.play_subtitle);
    }

    @Override
    public void onClick(View v) {
        // Clicks can arrive after the context was cleared. Without an activity there is nothing to
        // send broadcasts through, so the click is dropped.
        if (currentContext == null) {
            currentContext = getActivity();
        }

        if (currentContext == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.closeTimerDialog:
            case R.id.closeDialog:
            case R.id.dialogShadow:
                closeDialog();
                break;
            case R.id.historyBack:
                historyBack();
                break;
            case R.id.backToAlbum:
            case R.id.backAlbum:
                // This page is popped before the album detail page is opened, so going back from
                // the album does not return here.
                if (album != null && album.has("aid")) {
                    getFragmentManager().popBackStack();

                    try {
                        AlbumDetailFragment fragment = new AlbumDetailFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("id", album.getString("aid"));
                        fragment.setArguments(bundle);

                        redirect(fragment);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    toast(currentContext, "暂未有所属专辑");
                }
                break;
            case R.id.fontSizeSub:
                // Steps the subtitle size by one within 12..18: 13 goes to 12, and 12 stays at 12.
                fontSize = fontSize >= 13 ? --fontSize : fontSize;
                setTextSize();
                break;
            case R.id.fontSizePlus:
                fontSize = fontSize <= 17 ? ++fontSize : fontSize;
                setTextSize();
                break;
            case R.id.buy:
                try {
                    // Missing data counts as not bought, not playable and free. With those
                    // defaults the album purchase dialog opens.
                    Boolean buyAlbum = album != null && album.has("buyAlbum") ? album.getBoolean("buyAlbum") : false;
                    Boolean isCanPlay = chapter != null && chapter.has("isCanPlay") ? chapter.getBoolean("isCanPlay") : false;
                    Double payPrice = chapter != null && chapter.has("pay_price") ? chapter.getDouble("pay_price") : 0;

                    if (buyAlbum) {
                        // 已购买
                    } else {
                        if (!isCanPlay && payPrice > 0) {
                            // Passing the chapter id asks to buy the single chapter; an empty id
                            // asks to buy the album.
                            createPurchaseDialog(aId + "", avId + "");
                        } else {
                            createPurchaseDialog(aId + "", "");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.playTimer:
                // In dialogBg, child 1 is the panel that playChapter opens and child 2 the panel
                // that playTimer opens, whose rows set play actions. Only one of them is visible
                // at a time.
                View alert = dialogBg.getChildAt(1);
                alert.setVisibility(View.GONE);
                alert = dialogBg.getChildAt(2);
                alert.setVisibility(View.VISIBLE);

                ConstraintLayout dialog = currentView.findViewById(R.id.dialogBg);
                dialog.setVisibility(View.VISIBLE);
                break;
            case R.id.playChapter:
                View alertPlay = dialogBg.getChildAt(1);
                alertPlay.setVisibility(View.VISIBLE);
                alertPlay = dialogBg.getChildAt(2);
                alertPlay.setVisibility(View.GONE);

                ConstraintLayout dialogPlay = currentView.findViewById(R.id.dialogBg);
                dialogPlay.setVisibility(View.VISIBLE);
                break;
            case R.id.subTitle:
                hideOrShowSubTitle(null);
                break;
            case R.id.playBegin:
                setPlaySeek(0, 0);
                break;
            case R.id.playPrev:
                // Index 0 is the first chapter, so there is no earlier one to switch to.
                if (currentIndex == 0) {
                    toast(currentContext, "没有上一首了");
                } else {
                    selfChangeChapter(currentIndex - 1);
                }
                break;
            case R.id.playPrevQ:
                setPlaySeek(5000, 1);
                break;
            case R.id.playPause:
                Intent intent = new Intent("operator.receiver");
                intent.putExtra("cmd", MusicStatus.PLAY_PAUSE_OR_START);
                currentContext.sendBroadcast(intent);
                break;
            case R.id.playNext:
                // list stays null until Chapter/index has answered.
                if (list == null) {
                    toast(currentContext, "没有下一首了");
                    return;
                }

                int len = list.length();
                int next = currentIndex + 1;
                if (next >= len) {
                    toast(currentContext, "没有下一首了");
                } else {
                    selfChangeChapter(next);
                }
                break;
            case R.id.playNextQ:
                setPlaySeek(5000, 2);
                break;
            case R.id.playRatePlus:
            case R.id.playRateSub:
                setPlaySpeed(0.1f, v.getId() == R.id.playRatePlus ? 2 : 1);
                break;
            case R.id.playRateRest:
                setPlaySpeed(1.0f, 0);
                break;
            case R.id.playCollect:
                doCollect();
                break;
            case R.id.playLoop:
                // Toggles single-chapter looping: stored 5 becomes 0, anything else becomes 5.
                Boolean checkedLoop = getPlayAction() == 5;
                setPlayAction(!checkedLoop ? 5 : 0);
                toast(currentContext, "循环播放" + (!checkedLoop ? "设置" : "取消") + "成功");
                setPlayActionText();
                break;
            case R.id.playLoopAlbum:
                // Same toggle for album looping with action 6, which also replaces a stored 5.
                Boolean checkedLoopAlbum = getPlayAction() == 6;
                setPlayAction(!checkedLoopAlbum ? 6 : 0);
                toast(currentContext, "循环播放" + (!checkedLoopAlbum ? "设置" : "取消") + "成功");
                setPlayActionText();
                break;
            case R.id.followBtn:
                // The visible spinner means a chapter switch is still waiting for the service, and
                // aId or avId may be about to change.
                if (progressBar.getVisibility() == View.VISIBLE) {
                    toast(getActivity(), "音频预加载中");
                    return;
                }
                makeFollowChoiceDialog();
                break;
            case R.id.shareBtn:
                new ShareView(getActivity(), share).show();
                break;
        }
    }

    private void makeFollowChoiceDialog() {
        if (currentContext == null) {
            currentContext = getContext();
        }

        // The popup reports "firstItem" or "secondItem". Both open a follow page for the current
        // album and chapter ids, and any other value does nothing.
        new PopUpWithChoiceView(currentContext,
                R.layout.av_follow_choice, new PopUpWithChoiceView.OnPopViewItemClicked() {
            @Override
            public void clickedCallback(String which) {
                Bundle bundle = new Bundle();
                bundle.putString("albumId", aId);
                bundle.putString("avId", avId);

                if (which.equals("firstItem")) {
                    FollowListFragment fragment = new FollowListFragment();
                    fragment.setArguments(bundle);
                    redirect(fragment);
                } else if (which.equals("secondItem")) {
                    FollowReadFragment fragment = new FollowReadFragment();
                    fragment.setArguments(bundle);
                    redirect(fragment);
                }
            }
        }).show();
    }

    /**
     * Lines created later get fontSize in setSubTitleList; this applies it to the lines already
     * shown.
     */
    private void setTextSize() {
        int cCount = subTitleList.getChildCount();
        for (int i = 0; i < cCount; i++) {
            TextView view = (TextView) subTitleList.getChildAt(i);
            view.setTextSize(fontSize);
        }
    }

    private void doCollect() {
        if (currentContext == null) {
            currentContext = this.getActivity();
        }

        if (currentContext == null) {
            return;
        }

        // An empty user id means nobody is logged in, so the login screen opens and no request is
        // sent.
        String userId = getUserId();
        if (userId.equals("")) {
            startActivity(new Intent(currentContext, LoginActivity.class));
        } else if (chapter != null && chapter.has("av_id")) {
            try {
                ArrayList<ArrayList<String>> dataList = new ArrayList<>();
                dataList.add(new ArrayList<String>() {{
                    add("avid");
                    add("" + chapter.getString("av_id"));
                }});
                dataList.add(new ArrayList<String>() {{
                    add("userId");
                    add("" + userId);
                }});

                request("Chapter/collect", dataList, new Function() {
                    @Override
                    public Object apply(Object arg) {
                        try {
                            JSONObject jsonObject = (JSONObject) arg;

                            if (jsonObject != null && jsonObject.has("msg")) {
                                if (jsonObject.getString("msg").equals("ok")) {
                                    // After an "ok" reply the local flag is flipped (0 becomes 1,
                                    // anything else becomes 0). chapter is then written back at
                                    // currentIndex so that list, which the service also received,
                                    // holds the same state. Message 2 redraws the icon on the UI
                                    // thread.
                                    chapter.put("isCollect", chapter.getInt("isCollect") == 0 ? 1 : 0);
                                    list.put(currentIndex, chapter);
                                    handler.sendEmptyMessage(2);
                                } else {
                                    // The server's info text is shown when present, and a generic
                                    // retry message otherwise.
                                    toast(currentContext, jsonObject.has("info") ?
                                            jsonObject.getString("info") : "稍后再试");
                                }
                            } else {
                                toast(currentContext, "稍后再试");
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
        } else {
            toast(currentContext, "稍后再试");
        }
    }

    /**
     * Hides the overlay and both of its panels.
     */
    public void closeDialog() {
        dialogBg.setVisibility(View.GONE);
    }

    /**
     * Must run before loadData and scrollListener, which use the views it stores in fields.
     */
    private void initView() {
        TextView appTitle = currentView.findViewById(R.id.appTitle);
        appTitle.setText("章节");

        View view = currentView.findViewById(R.id.historyBack);
        view.setOnClickListener(this);

        subTitleList = currentView.findViewById(R.id.subTitleList);
        chapterList = currentView.findViewById(R.id.chapterList);
        title = currentView.findViewById(R.id.title);
        beginTime = currentView.findViewById(R.id.beginTime);
        endTime = currentView.findViewById(R.id.endTime);
        buy = currentView.findViewById(R.id.buy);
        playRateTip = currentView.findViewById(R.id.playRateTip);
        processBar = currentView.findViewById(R.id.processBar);
        playPause = currentView.findViewById(R.id.playPause);
        playThumb = currentView.findViewById(R.id.playThumb);
        progressBar = currentView.findViewById(R.id.progressBar);
        backImg = currentView.findViewById(R.id.backImg);
        playCollect = currentView.findViewById(R.id.playCollect);
        dialogBg = currentView.findViewById(R.id.dialogBg);
        subTitleBtn = currentView.findViewById(R.id.subTitle);
        followBtn = currentView.findViewById(R.id.followBtn);
        playLoop = currentView.findViewById(R.id.playLoop);
        playLoopAlbum = currentView.findViewById(R.id.playLoopAlbum);

        buy.setOnClickListener(this);
        playPause.setOnClickListener(this);
        playCollect.setOnClickListener(this);
        subTitleBtn.setOnClickListener(this);
        playLoop.setOnClickListener(this);
        playLoopAlbum.setOnClickListener(this);
        followBtn.setOnClickListener(this);

        view = currentView.findViewById(R.id.playChapter);
        view.setOnClickListener(this);
        view = currentView.findViewById(R.id.playTimer);
        view.setOnClickListener(this);
        view = currentView.findViewById(R.id.backAlbum);
        view.setOnClickListener(this);

        view = currentView.findViewById(R.id.fontSizePlus);
        view.setOnClickListener(this);
        view = currentView.findViewById(R.id.fontSizeSub);
        view.setOnClickListener(this);

        view = currentView.findViewById(R.id.playBegin);
        view.setOnClickListener(this);
        view = currentView.findViewById(R.id.playRateRest);
        view.setOnClickListener(this);

        ImageView iconView = currentView.findViewById(R.id.playPrev);
        iconView.setOnClickListener(this);
        iconView = currentView.findViewById(R.id.playPrevQ);
        iconView.setOnClickListener(this);
        iconView = currentView.findViewById(R.id.playNextQ);
        iconView.setOnClickListener(this);
        iconView = currentView.findViewById(R.id.playNext);
        iconView.setOnClickListener(this);
        iconView = currentView.findViewById(R.id.playRateSub);
        iconView.setOnClickListener(this);
        iconView = currentView.findViewById(R.id.playRatePlus);
        iconView.setOnClickListener(this);

        view = currentView.findViewById(R.id.backToAlbum);
        view.setOnClickListener(this);

        view = currentView.findViewById(R.id.closeDialog);
        view.setOnClickListener(this);
        view = currentView.findViewById(R.id.closeTimerDialog);
        view.setOnClickListener(this);
        view = currentView.findViewById(R.id.dialogShadow);
        view.setOnClickListener(this);

        // 循环方式
        LinearLayout childNode = (LinearLayout) dialogBg.getChildAt(2);
        int cNum = childNode.getChildCount();

        // Child 0 of the loop panel gets no listener. Each later row carries its action number as
        // a string tag, and its child 1 is the check image.
        for(int i = 1; i < cNum; i++) {
            childNode.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vi) {
                    Integer action = Integer.parseInt((String) vi.getTag());
                    setPlayAction(action);

                    // Assumes exactly one check image in the panel carries the "selected" tag; the
                    // layout has to provide the first one. The tag then moves to the clicked row.
                    ImageView old = childNode.findViewWithTag("selected");
                    old.setImageResource(R.mipmap.check);
                    old.setTag("");

                    LinearLayout parent = (LinearLayout) vi;
                    ImageView newView = (ImageView) parent.getChildAt(1);
                    newView.setImageResource(R.mipmap.checked);
                    newView.setTag("selected");
                    closeDialog();
                }
            });
        }

        // Labels start from the stored action, so a loop chosen on an earlier view shows at once.
        setPlayActionText();
    }

    private void handlerCollectReturn() {
        try {
            ImageView icon = (ImageView) playCollect.getChildAt(0);
            // isCollect 0 shows the plain heart; any other value shows the filled one.
            icon.setImageResource(chapter.getInt("isCollect") == 0 ?
                    R.mipmap.play_heart :
                    R.mipmap.play_heart_on);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadChapterDetailInfo() {
        try {
            if (chapter == null) {
                return;
            }

            // avId follows the shown chapter, so purchase dialogs and follow pages use its id
            // after a switch.
            avId = chapter.getString("av_id");
            // A reply that comes after another chapter is shown still fills the chapter it is for.
            final JSONObject requested = chapter;

            ArrayList<ArrayList<String>> dataList = new ArrayList<>();
            dataList.add(new ArrayList<String>() {{
                add("aid");
                add("" + aId);
            }});
            dataList.add(new ArrayList<String>() {{
                add("avid");
                add("" + avId);
            }});
            dataList.add(new ArrayList<String>() {{
                add("from");
                add("" + from);
            }});
            dataList.add(new ArrayList<String>() {{
                add("userId");
                add(getUserId());
            }});

            // Fetches the chapter's detail and copies only its subtitle fields onto the stored
            // chapter object. It then redraws the subtitles and attributes from the chapter that
            // is current at that moment.
            request("Chapter/detail", dataList, new Function() {
                @Override
                public Object apply(Object arg) {
                    try {
                        JSONObject data = (JSONObject) arg;
                        JSONObject chapterNew = data.getJSONObject("chapter");

                        // 只有三个字段有用
                        requested.put("lrc_type", chapterNew.getString("lrc_type"));
                        requested.put("subTitle", chapterNew.getJSONArray("subTitle"));
                        // The share stays the shown chapter's when the reply is for one left since.
                        if (requested == chapter) share = chapterNew.getJSONObject("share");

                        setSubTitleList();
                        setAttr();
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

    @Override
    public void onDestroy() {
        // Unregisters the receiver, then clears the context and handler. Later callbacks test for
        // both being null.
        if (fReceiver != null) {
            currentContext.unregisterReceiver(fReceiver);
        }

        currentContext = null;
        handler = null;

        super.onDestroy();
    }

    /**
     * Turns service statuses into UI changes. Each broadcast carries an int "status", and -1 when
     * none is given, which falls to the default and does nothing.
     */
    class FragmentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (currentContext == null) {
                currentContext = getActivity();
            }
            if (currentContext == null) {
                return;
            }
            int status = intent.getIntExtra("status", -1);

            switch (status) {
                case 7:
                    // Status 7 acts only on a chapter with a freeTime field. It shows that time as
                    // the elapsed time and opens the chapter purchase dialog.
                    if (chapter == null || !chapter.has("freeTime")) {
                        break;
                    }

                    // 显示购买
                    int freeTime = 0;
                    try {
                        freeTime = chapter.getInt("freeTime");
                        beginTime.setText(formatTime(freeTime));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    createPurchaseDialog(aId + "", avId + "");
                    break;
                case MusicStatus.PAUSE:
                case MusicStatus.STOP:
                case MusicStatus.END_TO_SINGLE:
                case MusicStatus.END_TO_TIMER:
                case MusicStatus.END_TO_ALBUM:
                    // Nothing plays now, so a spinner left by a chapter change gives way to play.
                    progressBar.setVisibility(View.GONE);
                    playPause.setVisibility(View.VISIBLE);
                    playPause.setImageResource(R.mipmap.play_btn);
                    break;
                case MusicStatus.PLAY:
                    // Once playback has started, the spinner gives way to the pause icon.
                    progressBar.setVisibility(View.GONE);
                    playPause.setVisibility(View.VISIBLE);
                    playPause.setImageResource(R.mipmap.play_pause);
                    break;
                case MusicStatus.PLAY_CHANGE:
                    if (currentContext == null) {
                        return;
                    }

                    try {
                        // 修改默认样式
                        TextView chapterRow = (TextView) chapterList.getChildAt(currentIndex);
                        if(chapterRow != null) {
                            chapterRow.setTextColor(currentContext.getColor(R.color.textColor));
                        }

                        // Keeps the old index when the extra is absent and stops on a negative
                        // one. An index past the end of list sets chapter to null and stops before
                        // anything is redrawn.
                        currentIndex = intent.getIntExtra("chapterIndex", currentIndex);
                        if(currentIndex < 0) {
                            return;
                        }
                        // 更改默认章节
                        chapter = list != null && list.length() > currentIndex ? list.getJSONObject(currentIndex) : null;
                        if(chapter == null) {
                            return;
                        }
                        // 设置章节
                        setAttr();

                        loadChapterDetailInfo();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case MusicStatus.PLAYING:
                    // A missing position (-1) is ignored.
                    int position = intent.getIntExtra("position", -1);
                    if (position < 0) {
                        return;
                    }

                    beginTime.setText(formatTime(position));
                    if (autoProcess) {
                        int barWidth = 0;
                        if (totalDuration > 0) {
                            // Maps the position onto the bar's 0..1000 scale: 30000 of a 120000
                            // duration gives 250. A duration of 0 leaves the bar at 0 instead of
                            // dividing by zero.
                            barWidth = (int) (((long) position * 1000) / totalDuration);
                        }

                        processBar.setProgress(barWidth);
                    }

                    try {
                        if (chapter != null && chapter.has("lrc_type")) {
                            int lrcType = chapter.has("lrc_type") ? chapter.getInt("lrc_type") : 0;
                            // Only timed subtitles (lrc_type 1) scroll, only after the start, and
                            // only when no touch happened in the last 5 s.
                            if (subtitleScrolled && lrcType == 1 && position > 0) {
                                subtitleScrolling(position);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case MusicStatus.LOOP_TO_SINGLE:
                    // Looping one chapter starts it over, so the bar goes back to 0.
                    processBar.setProgress(0);
                    break;
                case MusicStatus.PLAY_SEND_CREDIT:
                    toast(currentContext, intent.getStringExtra("info"));
                    break;
                case MusicStatus.PLAY_SPEED:
                    float speed = intent.getFloatExtra("speed", 1.0f);
                    // Shows one decimal: a speed of 1.1f, stored as 1.10000002, prints as "速度
                    // x1.1".
                    playRateTip.setText("速度 x" + new DecimalFormat("0.0").format(speed));
                    break;
                case MusicStatus.REDIRECT_TO_VIDEO:
                    // 视频章节播放, 跳转视频播放
                    String avId = intent.getStringExtra("chapterId");

                    AvVideoFragment fragment;
                    Bundle bundle;
                    fragment = new AvVideoFragment();
                    bundle = new Bundle();
                    bundle.putString("aId", aId);
                    bundle.putString("avId", avId);
                    bundle.putString("avDuration", "0");
                    bundle.putString("from", from);
                    fragment.setArguments(bundle);

                    redirectThenClose(fragment);
                    break;
                default:
            }
        }
    }

    /**
     * Walks the subtitles in order and adds up the measured height of each line before the one
     * whose range holds the position. That line is coloured and tagged "subText", and the
     * previously tagged line goes gray again. The scroll then puts the line's top at 40% of the
     * scroller's height.
     */
    private void subtitleScrolling(int position) {
        try {
            // getResources below needs an attached fragment, and a broadcast can arrive after it
            // is detached.
            if (!isAdded()) {
                return;
            }

            JSONArray subTitle = chapter.has("subTitle") ? chapter.getJSONArray("subTitle") : new JSONArray();
            if(subTitle.length() > 0) {
                int offsetHeight = 0;
                int i = 0;

                int gray = Color.parseColor("#767676");

                for (; i < subTitle.length(); i++) {
                    JSONObject subItem = subTitle.getJSONObject(i);
                    if (subItem == null) {
                        if (subTitleList.getChildAt(i) == null) {
                            continue;
                        }
                        offsetHeight += subTitleList.getChildAt(i).getMeasuredHeight();
                        continue;
                    }

                    Double lineBeginTime = subItem.getDouble("beginTime");
                    Double lineEndTime = subItem.getDouble("endTime");
                    if (lineBeginTime != null && lineEndTime != null) {
                        // A line matches when beginTime <= position < endTime; an endTime of 0
                        // means the line has no end. With begin 10000 and end 15000, position
                        // 12000 matches and 15000 does not. Lines that do not match go gray and
                        // add their height.
                        if (position < lineBeginTime || (lineEndTime <= position && lineEndTime != 0)) {
                            TextView text = (TextView) subTitleList.getChildAt(i);
                            if(text != null) {
                                text.setTextColor(gray);
                            }

                            if (subTitleList.getChildAt(i) == null) {
                                continue;
                            }
                            offsetHeight += subTitleList.getChildAt(i).getMeasuredHeight();
                            continue;
                        }

                        TextView child = (TextView) subTitleList.findViewWithTag("subText");
                        if(child != null && child.getText().length() > 0) {
                            child.setTextColor(gray);
                            child.setTag("");
                        }

                        child = (TextView) subTitleList.getChildAt(i);
                        if (child != null && isAdded()) {
                            child.setTextColor(getResources().getColor(R.color.colorPrimary, null));
                            child.setTag("subText");
                        }
                        // 当前字幕之前的高度即为滚动距离
                        break;
                    } else {
                        TextView text = (TextView) subTitleList.getChildAt(i);
                        if(text != null) {
                            text.setTextColor(gray);
                        }
                    }

                    if (subTitleList.getChildAt(i) == null) {
                        continue;
                    }
                    offsetHeight += subTitleList.getChildAt(i).getMeasuredHeight();
                }

                // 向下位移scroll
                ScrollView scroll = (ScrollView) subTitleList.getParent();
                // With 600 px of lines above and a 1000 px scroller, this scrolls to 600 - 400 =
                // 200. Negative results are clamped to 0. If no line matches, the sum covers every
                // line and the view scrolls toward the end.
                int offset = (int) (offsetHeight - (scroll.getMeasuredHeight() * 0.4));
                scroll.scrollTo(0, offset <= 0 ? 0 : offset);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
