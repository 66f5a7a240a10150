/*
 * Runs a read-along page: it loads subtitle lines and a reference length from the server, records
 * from the microphone into a local AAC file, plays the take back with seeking, and sends it to the
 * server. One integer, step, holds the flow state and gates every button: 0 moves to 1, 1 and 2
 * alternate on pause and resume, then 3 after finishing and 4 after a successful upload, with -1
 * after a denied permission or a failed start. One Runnable on the main-thread Handler reposts
 * itself every 200 ms to refresh the time label and seek bar while recording or playing. The
 * recorder, the player and the file path are shared fields, and each release method nulls its
 * object so later calls can test for null.
 */
package cn.com.torleren.xiaohe.AlbumFragment;

import android.Manifest;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.arch.core.util.Function;

import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.MainActivity;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.Util.FunctionCallback;
import cn.com.torleren.xiaohe.Util.MusicStatus;
import cn.com.torleren.xiaohe.View.AutoScrollTextView;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 跟读模块页面
 */
public class FollowReadFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Chapter ids read from the fragment arguments, sent both with the subtitle request and with
     * the upload.
     */
    private String albumId;
    private String avId;
    private AutoScrollTextView title; // 标题
    private SeekBar processBar; // 进度条
    private LinearLayout subTitleList;

    // 播放相关参数
    private ImageView recorderImgView; // 录音图标标识
    private MediaPlayer mediaPlayer; // 播放器
    /**
     * Gets a fresh timestamped name on every new take, and the previous file is deleted first;
     * onDetach deletes the last one.
     */
    private String filePath; // 当前录音或上传的文件地址
    private LinearLayout step1LinearLayout; // 第一步操作底部按钮容器
    private LinearLayout step2LinearLayout; // 第二步操作底部按钮容器
    private LinearLayout playerBtn; // 播放器按钮

    // 录音相关参数
    private MediaRecorder mMediaRecorder;
    /**
     * Seconds as read from the server's duration field, used as the full scale of the bar while
     * recording and as the end label on the recording row.
     */
    private int originalDuration = 0; // 原音频时长
    /**
     * Milliseconds of recorded sound, added to by mStatusTimer only while step is 1, so paused
     * spans are not counted.
     */
    private long recorderDuration = 0; // 录音时长
    private TextView beginTime; // 当前播放或录音时间
    private TextView endTime; // 播放音频时长
    private int step; // 流程：-1失败、0未开始、1录音中、2录音暂停、3录音完成、4已上传
    /**
     * Bound to the main looper so mStatusTimer runs on the UI thread and may touch the views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Boolean isProcess = false; // 是否在拖动
    private long recorderBeginTime; // 记录开始录音的时间戳

    /**
     * initView must run before loadData because the response callback writes into title,
     * subTitleList and endTime.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.follow_read_fragment, container, false);
        ((MainActivity) currentContext).initTabActive(3);
        TextView appTitle = currentView.findViewById(R.id.appTitle);
        appTitle.setText("跟读");
        View shareBtn = currentView.findViewById(R.id.shareBtn);
        shareBtn.setVisibility(View.GONE);
        Bundle bundle = this.getArguments();
        albumId = bundle.getString("albumId");
        avId = bundle.getString("avId");
        step = 0;
        // Paired with the PLAY_WAIT_TIME call in onDetach.
        playOrPauseMusic(MusicStatus.PAUSE_THEN_WAIT_TO_PLAY);
        setUpAudioRecorderConfig(); // 录音权限配置
        initView();
        loadData();
        return currentView;
    }

    /**
     * Every return to the page checks the login again; an empty user id sends the user to log in,
     * since both requests carry that id.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getUserId().length() == 0) {
            toast(getActivity(), "请先登录账户");
            doLogin();
        }
    }

    /**
     * releaseRecorder still sees the current step here, so a take left while recording is paused
     * before it is stopped; the cached file is then deleted.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // 关闭正在录音/编辑以及播放的功能
        releaseRecorder();
        releasePlayer();
        deleteFilePath();
        playOrPauseMusic(MusicStatus.PLAY_WAIT_TIME);
        // A take left while it records keeps step 1, and the timer would repost itself for ever.
        mHandler.removeCallbacks(mStatusTimer);
    }

    /**
     * Asks for microphone and storage access under request code 1013. A grant sets step to 0; a
     * denial sets -1, after which onClick rejects every tap.
     */
    private void setUpAudioRecorderConfig() {
        // 申请录音及文件存储权限
        String[] permission = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
        };
        requestPermissions(permission, 1013, "APP正在申请获取录音、文件存储的权限，以实现参与优秀作品的跟读活动，您可以点击“确定”按钮以便继续操作，或者“取消”按钮。", new FunctionCallback.onCallback() {
            @Override
            public void granted() {
                step = 0;
            }

            @Override
            public void denied() {
                step = -1;
                alertMessage("", "需要获取到录音权限才能继续操作！", "关闭", "", "", null);
            }
        });
    }

    /**
     * The seek bar starts disabled and at zero until a take is finished.
     */
    private void initView() {
        title = currentView.findViewById(R.id.title);
        View historyBack = currentView.findViewById(R.id.historyBack);
        historyBack.setOnClickListener(this);
        subTitleList = currentView.findViewById(R.id.subTitleList);
        step1LinearLayout = currentView.findViewById(R.id.step1LinearLayout);
        step2LinearLayout = currentView.findViewById(R.id.step2LinearLayout);
        playerBtn = currentView.findViewById(R.id.playerBtn);
        recorderImgView = currentView.findViewById(R.id.recorderImgView);
        beginTime = currentView.findViewById(R.id.beginTime);
        endTime = currentView.findViewById(R.id.endTime);
        processBar = currentView.findViewById(R.id.processBar);
        processBar.setOnSeekBarChangeListener(seekBarListener);
        setSeekBarClickable(false);
        LinearLayout mainBg = currentView.findViewById(R.id.mainBg);
        mainBg.setBackgroundResource(R.mipmap.follow_read);
        // Each id must be a LinearLayout in the layout, or the assignment in the loop fails.
        List<Integer> ids = new ArrayList<>(Arrays.asList(R.id.repeatBtn, R.id.recorderBtn, R.id.finishBtn, R.id.restartBtn, R.id.playerBtn, R.id.uploadBtn));
        for (int i = 0; i < ids.size(); i++) {
            LinearLayout linearLayout = currentView.findViewById(ids.get(i));
            linearLayout.setOnClickListener(this);
        }
    }

    private void loadData() {
        ArrayList<ArrayList<String>> params = new ArrayList<>();
        params.add(new ArrayList<String>() {{add("avid"); add(avId);}});
        params.add(new ArrayList<String>() {{add("aid"); add(albumId);}});
        params.add(new ArrayList<String>() {{add("userId"); add(getUserId());}});
        request("Chapter/followread", params, new Function<Object, Object>() {
            @Override
            public Object apply(Object input) {
                try {
                    JSONObject response = (JSONObject) input;
                    JSONObject data = response.getJSONObject("data");
                    // For lrc_type "2" the dialog is shown and nothing else is set, so
                    // originalDuration stays 0 and the bar never moves while recording.
                    if (data.getString("lrc_type").equals("2")) {
                        alertMessage("", "章节无字幕信息无法跟读", "关闭", "", "", null);
                        return null;
                    }
                    // 解析字幕列表
                    JSONArray subtitle = data.getJSONArray("subtitle");
                    int subtitleLength = subtitle.length();
                    if (subtitleLength > 0) {
                        // The callback can arrive while currentContext is null, so the fragment's
                        // own context is used to build the TextViews.
                        if (currentContext == null) {
                            currentContext = getContext();
                        }
                        int color = Color.parseColor("#555555");
                        // Each item's title becomes one centered grey line appended below the
                        // last; a JSONException partway keeps the lines already added.
                        for (int i = 0; i < subtitleLength; i++) {
                            JSONObject subItem = subtitle.getJSONObject(i);
                            TextView textView = new TextView(currentContext);
                            String subtitleItem = subItem.getString("title");
                            textView.setText(subtitleItem);
                            textView.setTextColor(color);
                            textView.setTextSize(14);
                            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            textView.setPadding(0, 20, 0, 20);
                            subTitleList.addView(textView);
                        }
                        subTitleList.setPadding(5, 0, 5, 0);
                    }
                    // Uses the width measured so far, which is 0 if the response arrives before
                    // the view has been laid out.
                    title.initScrollTextView(title.getMeasuredWidth(), data.getString("title"));
                    title.startScroll();
                    // Treated as seconds: it goes to formatTime directly and is compared with
                    // recorded seconds.
                    originalDuration = data.getInt("duration");
                    endTime.setText(formatTime(originalDuration));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The check runs before the switch, so after -1 no view works, historyBack included.
        if (step == -1) {
            toast(getActivity(), "录音失败，无法操作");
            return;
        }
        switch (view.getId()) {
            case R.id.historyBack:
                historyBack();
                break;
            case R.id.repeatBtn:
                repeatToRecorder(false);
                break;
            case R.id.recorderBtn:
                startOrPauseRecorder();
                break;
            case R.id.finishBtn:
                finishRecorder();
                break;
            case R.id.restartBtn:
                repeatToRecorder(true);
                break;
            case R.id.playerBtn:
                startOrPausePlayer();
                break;
            case R.id.uploadBtn:
                uploadRecorderSource();
                break;
        }
    }

    /**
     * Throws away the current take after confirmation and returns to step 0 with the recording
     * row. isFromSecondView is true from the playback row, where a player may exist and its icon
     * must be reset.
     */
    private void repeatToRecorder(Boolean isFromSecondView) {
        if (step == 0) {
            toast(getActivity(), "请先开始录音");
            return;
        }
        alertMessage("", "您确定要重新跟读吗？", "确定", "", "取消", new Function<Object, Object>() {
            @Override
            public Object apply(Object action) {
                // Only the "first" answer proceeds; any other leaves the take as it is.
                if (action.toString().equals("first")) {
                    editBottomButtonViews(false);
                    // step is 0 before releaseRecorder runs, so it skips both the pause and the -1
                    // branch and stops directly. The file stays until the next start deletes it.
                    step = 0;
                    if (isFromSecondView) {
                        releasePlayer();
                        ImageView btnImg = (ImageView) playerBtn.getChildAt(0);
                        btnImg.setImageResource(R.mipmap.recorder_play);
                    }
                    if (mMediaRecorder != null) {
                        releaseRecorder();
                    }
                    recorderDuration = 0;
                    recorderImgView.setImageResource(R.mipmap.recorder_on_play);
                }
                return null;
            }
        });
    }

    /**
     * Switches between the recording row and the playback row. The end label shows the original
     * length on the first row; on the second it shows the take's length, from the player if one
     * exists, else from recorderDuration.
     */
    private void editBottomButtonViews(Boolean showSecond) {
        step1LinearLayout.setVisibility(showSecond ? View.GONE : View.VISIBLE);
        step2LinearLayout.setVisibility(showSecond ? View.VISIBLE : View.GONE);
        setSeekBarClickable(showSecond);
        int duration = originalDuration;
        if (showSecond) {
            // The cast applies before the division, so a take of 12500 ms gives 12 seconds.
            duration = mediaPlayer != null ? mediaPlayer.getDuration() / 1000 : (int) recorderDuration / 1000;
        }
        endTime.setText(formatTime(duration));
    }

    /**
     * From 0 it opens a new take, from 2 it resumes, and from 1 it pauses; in steps 3 and 4 it
     * does nothing.
     */
    private void startOrPauseRecorder() {
        if ((step == 0 || step == 2)) { // 两种状态下可开启或重启录音
            if (currentContext == null) {
                currentContext = getActivity();
            }
            if (step == 0) {
                // Configured once per recorder; after releaseRecorder nulls it, a new one is built
                // for the next take.
                if (mMediaRecorder == null) {
                    mMediaRecorder = new MediaRecorder();
                    mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 设置从麦克风采集声音
                    mMediaRecorder.setAudioSamplingRate(44100);// 设置音频采样率
                    mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);// 设置音频编码
                    mMediaRecorder.setAudioChannels(1);// 设置声道数量
                }
                try {
                    // 创建缓存文件
                    deleteFilePath();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String fileName = dateFormat.format(new Date()) + ".aac";
                    File dir = new File(currentContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/follow/");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    filePath = dir.getAbsolutePath() + "/" + fileName;
                    mMediaRecorder.setOutputFile(filePath); // 缓存录音文件
                    // prepare needs the output file set, and start needs prepare. A failure sets
                    // -1, frees the recorder and deletes the file, which blocks every later tap.
                    mMediaRecorder.prepare();
                    mMediaRecorder.start();
                    recorderDuration = 0;
                } catch (IOException e) {
                    step = -1;
                    recorderDuration = 0;
                    releaseRecorder();
                    deleteFilePath();
                    toast(currentContext, "录音失败了");
                    return;
                }
            } else if (step == 2) {
                mMediaRecorder.resume();
            }
            step = 1; // 更新录音状态
            // Resetting the stamp here makes the first tick count only time since this start or
            // resume.
            recorderBeginTime = System.currentTimeMillis();
            recorderImgView.setImageResource(R.mipmap.recorder_on_pause);
            updateSeekBarValue();
        } else if (step == 1) {
            if (mMediaRecorder == null) {
                return;
            }
            // The pending tick then finds step 2 and does not repost, so the counted duration
            // freezes.
            mMediaRecorder.pause(); // 进入暂停状态
            step = 2; // 更新录音状态
            recorderImgView.setImageResource(R.mipmap.recorder_on_play);
        }
    }

    // 定义更新状态的任务
    private Runnable mStatusTimer = new Runnable() {
        // While recording it adds the time since the last stamp and moves the stamp on; a stamp of
        // 10000 and a now of 10200 add 200 ms. In steps 3 and 4 it only refreshes, and in any
        // other step it does nothing, which ends the chain.
        @Override
        public void run() {
            if (step == 1) { // 录音中
                recorderDuration = (System.currentTimeMillis() - recorderBeginTime) + recorderDuration;
                updateSeekBarValue();
                recorderBeginTime = System.currentTimeMillis();
            } else if (step == 3 || step == 4) { // 播放中或者已上传
                updateSeekBarValue();
            }
        }
    };

    /**
     * While recording, progress is the take's share of the original on a scale of 1000, the value
     * completion sets: 30 s of 120 s gives 250. Once the take reaches the original length the bar
     * stays put while the label keeps counting.
     */
    private void updateSeekBarValue() {
        if (step == 1) {
            int duration = (int) recorderDuration / 1000;
            beginTime.setText(formatTime(duration));
            if (duration < originalDuration) {
                processBar.setProgress(duration * 1000 / originalDuration);
            }
            mHandler.postDelayed(mStatusTimer, 200);
        } else if (step == 3 || step == 4) {
            // A drag in progress or a paused player ends the chain here; onStopTrackingTouch and
            // startOrPausePlayer start it again.
            if (mediaPlayer == null || isProcess) {return;}
            if (mediaPlayer.isPlaying()) {
                int currentPosition = mediaPlayer.getCurrentPosition() / 1000; // 转换为秒
                int duration = mediaPlayer.getDuration() / 1000; // 转换为秒
                beginTime.setText(formatTime(currentPosition));
                // 不足一秒的录音时长为0，不能作除数
                if (duration > 0) {
                    processBar.setProgress(currentPosition * 1000 / duration);
                }
                mHandler.postDelayed(mStatusTimer, 200);
            }
        }
    }

    /**
     * Allowed only from step 1 or 2 with a recorder or a path. step is 3 before releaseRecorder,
     * so it stops without pausing; the player is built before editBottomButtonViews so its
     * duration can be read.
     */
    private void finishRecorder() {
        if (!((step == 1 || step == 2) && (mMediaRecorder != null || filePath.length() != 0))) {
            toast(getActivity(), "请先开始录音");
            return;
        }
        this.step = 3;
        recorderImgView.setImageResource(R.mipmap.recorder_on_play);
        // 录音完成 可以播放
        releaseRecorder();
        initMediaPlayer();
        editBottomButtonViews(true);
    }

    // 关闭或重置录音器
    private void releaseRecorder() {
        if (mMediaRecorder == null) {
            return;
        }
        // A recording take is paused before it is stopped.
        if (step == 1) {
            mMediaRecorder.pause();
        }
        // Step -1 here is a take whose prepare failed: that recorder never started, so stop would
        // throw.
        if (step != -1) {
            mMediaRecorder.stop();
        }
        mMediaRecorder.release();
        mMediaRecorder = null;
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (mediaPlayer == null) {
                return;
            }
            // progress is on a scale of 1000 of the length in ms: 500 of a 40000 ms take gives
            // 20000 ms, shown as 20 s. It also runs for progress set in code.
            int currentPosition = (seekBar.getProgress() * mediaPlayer.getDuration() / 1000);
            beginTime.setText(formatTime(currentPosition / 1000));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isProcess = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mediaPlayer == null) {
                return;
            }
            // The state is read before start, so a paused take plays from the dropped point with
            // the pause icon shown; isProcess is cleared before updateSeekBarValue so the ticks
            // resume.
            Boolean isPlaying = mediaPlayer.isPlaying();
            int position = (seekBar.getProgress() * mediaPlayer.getDuration() / 1000);
            isProcess = false;
            if (!isPlaying) {
                mediaPlayer.start();
                updatePlayView(false);
            }
            mediaPlayer.seekTo(position);
            beginTime.setText(formatTime(position / 1000));
            updateSeekBarValue();
        }
    };

    private void deleteFilePath() {
        // filePath keeps its value after the delete.
        if (filePath == null) {return;}
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Every call also resets the bar and the label to zero, so either row starts from the
     * beginning.
     */
    private void setSeekBarClickable(Boolean clickable) {
        processBar.setClickable(clickable);
        processBar.setEnabled(clickable);
        processBar.setSelected(clickable);
        processBar.setFocusable(clickable);
        processBar.setProgress(0);
        beginTime.setText("00:00:00");
    }

    /**
     * Works only after a take is finished. The player is built here when missing, because upload
     * and restart release it. updatePlayView gets the state from before the toggle, so a take that
     * was playing now shows the play icon.
     */
    private void startOrPausePlayer() {
        if (!(step == 3 || step == 4)) {return;}
        if (mediaPlayer == null) {
            initMediaPlayer();
        }
        // 播放器初始化失败时不再继续
        if (mediaPlayer == null) {
            return;
        }
        Boolean isPlaying = mediaPlayer.isPlaying();
        if (isPlaying) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.start();
        }
        updatePlayView(isPlaying);
        updateSeekBarValue();
    }

    /**
     * Does nothing if a player exists. It prepares from filePath synchronously; on IOException the
     * player is released and stays null, which startOrPausePlayer checks.
     */
    private void initMediaPlayer() {
        if (mediaPlayer != null) {return;}
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // At the end it shows the play icon, fills the bar to 1000 and sets the label
                    // to the full length.
                    updatePlayView(true);
                    processBar.setProgress(1000);
                    if (mediaPlayer != null) {
                        beginTime.setText(formatTime(mediaPlayer.getDuration()/1000));
                    }
                }
            });
        } catch (IOException e) {
            releasePlayer();
            e.printStackTrace();
        }
    }

    private void updatePlayView(Boolean isPause) {
        // Expects playerBtn's first child to be the icon and the second its label; true shows the
        // play state.
        ImageView btnImg = (ImageView) playerBtn.getChildAt(0);
        btnImg.setImageResource(isPause ? R.mipmap.recorder_play : R.mipmap.recorder_pause);
        TextView btnText = (TextView) playerBtn.getChildAt(1);
        btnText.setText(isPause ? "播放" : "暂停");
    }

    /**
     * Refused once step is 4; otherwise it uploads after confirmation.
     */
    private void uploadRecorderSource() {
        if (step == 4) {
            toast(getActivity(), "您已上传该作品");
            return;
        }
        alertMessage("", "您确定要上传您的录音文件吗？", "确定", "", "再等等", new Function<Object, Object>() {
            @Override
            public Object apply(Object action) {
                if (action.toString().equals("first")) {
                    // 上传文件
                    int duration = (mediaPlayer != null ? mediaPlayer.getDuration() : (int) recorderDuration) / 1000;
                    releasePlayer();
                    updatePlayView(true);
                    processBar.setProgress(0);
                    beginTime.setText("00:00:00");
                    ArrayList<ArrayList<String>> params = new ArrayList<>();
                    params.add(new ArrayList<String>() {{add("albumId"); add(albumId);}});
                    params.add(new ArrayList<String>() {{add("avId"); add(avId);}});
                    params.add(new ArrayList<String>() {{add("userId"); add(getUserId());}});
                    params.add(new ArrayList<String>() {{add("UPLOAD_FILE"); add(filePath);}});
                    params.add(new ArrayList<String>() {{add("duration"); add("" + duration);}});
                    // The push service's device id is sent along with the file path under
                    // UPLOAD_FILE.
                    params.add(new ArrayList<String>() {{add("device"); add(PushServiceFactory.getCloudPushService().getDeviceId());}});
                    request("Chapter/followadd", params, new Function<Object, Object>() {
                        @Override
                        public Object apply(Object input) {
                            try {
                                JSONObject res = (JSONObject) input;
                                String info = "您的作品已上传成功，审核通过后将会显示。";
                                // Only success moves to step 4, which blocks another upload until
                                // a restart sets step to 0; otherwise the server's info is shown
                                // and the user can try again.
                                if (res.getString("status").equals("success")) {
                                    step = 4;
                                } else {
                                    info = res.getString("info");
                                }
                                alertMessage("", info, "关闭", "", "", null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    });
                }
                return null;
            }
        });
    }

    private void releasePlayer() {
        // Nulling the field lets initMediaPlayer build a new player and tells the null checks
        // elsewhere that it is gone.
        if (mediaPlayer == null) {return;}
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        mediaPlayer.release();
        mediaPlayer = null;
    }
}
