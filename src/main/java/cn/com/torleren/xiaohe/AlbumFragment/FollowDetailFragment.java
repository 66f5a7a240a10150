/*
 * Shows one follow-read recording and plays its audio. onCreateView reads the followId argument,
 * wires the buttons and the seek bar, then loadData requests the detail and fills the header,
 * chapter link, like label and file path before calling startPlayer. On first use startPlayer
 * creates the MediaPlayer and prepares it asynchronously. Because duration stays 0 until then, the
 * prepared callback caches it and calls startPlayer again. While playing, mStatusTimer reruns
 * updateMediaPlayerProgress every 200 ms to cycle the play icon and move the seek bar on a 0–1000
 * scale. Hiding the fragment pauses the player and detaching releases it.
 */
package cn.com.torleren.xiaohe.AlbumFragment;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.arch.core.util.Function;

import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.MainActivity;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.Util.MusicStatus;
import cn.com.torleren.xiaohe.Util.RedirectActivity;
import cn.com.torleren.xiaohe.View.ShareView;
import cn.com.torleren.xiaohe.View.WebImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowDetailFragment extends BaseFragment implements View.OnClickListener {

  private String followId;

  private TextView beginTime;
  private TextView endTime;
  private TextView avTitle;
  private SeekBar processBar;

  private ImageView playOrPause;

  private LinearLayout attrLine;

  private final Handler mHandler = new Handler(Looper.getMainLooper());
  //播放文件路径
  private String filePath;
  //音视频播放器
  private MediaPlayer mediaPlayer;
  //音视频总时长
  private int duration;
  //是否拖动进度条 true:拖动中 false:没拖动
  private Boolean isSwipe;

  /**
   * Counts progress ticks; loopNumber % 3 picks one of three play icons, and it is reset to 0 on
   * pause and on re-init so the animation restarts at its first frame.
   */
  private int loopNumber = 0;

  private Button zanButton;

  /**
   * Share payload from the detail reply, handed to ShareView; it stays null until that reply is
   * read.
   */
  private JSONObject share;

  /**
   * Holds format, av_id and album_id in that order, because onClick passes indexes 0, 1 and 2 to
   * redirectToAv in that order.
   */
  private ArrayList<String> avParam;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    currentView = inflater.inflate(R.layout.follow_detail_fragment, container, false);

    ((MainActivity)currentContext).initTabActive(3);

    Bundle args = getArguments();
    if (args != null) {
      followId = args.getString("followId");
    }
    // The error toast does not stop setup; the view is still built and the detail request still
    // sent.
    if (args == null || followId == null) {
      toast(getActivity(), "参数错误");
    }
    // isSwipe is a Boolean object, so it is set here before any tick reads !isSwipe, which would
    // throw on a null unboxing.
    isSwipe = false;

    currentView.findViewById(R.id.shareBtn).setOnClickListener(this);
    currentView.findViewById(R.id.historyBack).setOnClickListener(this);
    TextView appTitle = currentView.findViewById(R.id.appTitle);
    appTitle.setText("跟读详情");

    attrLine = currentView.findViewById(R.id.attrLine);
    beginTime = currentView.findViewById(R.id.beginTime);
    endTime = currentView.findViewById(R.id.endTime);

    playOrPause = currentView.findViewById(R.id.playOrPause);
    processBar = currentView.findViewById(R.id.processBar);
    avTitle = currentView.findViewById(R.id.avTitle);
    zanButton = currentView.findViewById(R.id.zanButton);
    zanButton.setOnClickListener(this);
    avTitle.setOnClickListener(this);

    currentView.findViewById(R.id.backButton).setOnClickListener(this);

    playOrPause.setOnClickListener(this);

    processBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        isSwipe = false;
        // Starting a paused player here also restarts the tick chain, which ends whenever playback
        // is not running.
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) { startPlayer();  }
        // Nothing to seek until the player is prepared (duration is 0 until then).
        if (mediaPlayer == null || duration == 0) { return; }
        // Progress is on a 0–1000 scale: progress 250 on a 240000 ms track gives 250 * 240000 /
        // 1000 = 60000 ms.
        int position = seekBar.getProgress() * mediaPlayer.getDuration() / 1000;
        mediaPlayer.seekTo(position);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        // 若当前暂停则开始播放
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) { startPlayer();  }
        isSwipe = true;
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // 仅处理用户拖动
        if (fromUser) {
          isSwipe = true;
          //变更时间
          int position = seekBar.getProgress() * duration / 1000;
          beginTime.setText(formatTime(position / 1000));
        }
      }
    });

    loadData();

    return currentView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Sent once the list it was opened from has sent its 19 in onDestroyView. Paired with
    // playOrPauseMusic(MusicStatus.PLAY_WAIT_TIME) in onDetach.
    playOrPauseMusic(MusicStatus.PAUSE_THEN_WAIT_TO_PLAY);
  }

  private void loadData() {

    // Request parameters are a list of two-element [name, value] lists.
    ArrayList param = new ArrayList();
    ArrayList arr = new ArrayList<String>() {
      {
        add("followId");
        add(followId+"");
      }
    };
    param.add(arr);
    arr = new ArrayList<String>() {
      {
        add("userId");
        add(getUserId());
      }
    };
    param.add(arr);

    request("Follow/detail", param, new Function() {
      @Override
      public Object apply(Object response) {

        try {
          JSONObject data = (JSONObject) response;
          share = data.getJSONObject("share");
          avParam = new ArrayList<String>(Arrays.asList(data.getString("format"), data.getString("av_id"), data.getString("album_id")));

          WebImageView avatar = attrLine.findViewById(R.id.avatar);
          avatar.setImageURL(data.getString("headimgurl"));

          TextView uploadTime = attrLine.findViewById(R.id.uploadTime);
          String uploadText = "“" + data.getString("nickname") + "”上传于" + data.getString("add_time");
          uploadTime.setText(uploadText);

          String avTitleHtml = "章节：<font color=\"#79c49d\">" + data.getString("avTitle") + "</font>";
          avTitle.setText(Html.fromHtml(avTitleHtml, Html.FROM_HTML_MODE_LEGACY));

          // The reply's duration goes to formatTime unscaled, while the player's millisecond
          // positions are divided by 1000 first.
          endTime.setText(formatTime(data.getInt("duration")));

          zanButton.setText(data.getBoolean("isZan") ? "已点赞" : "点赞");

          filePath = data.getString("file_url");
          // On first call this only creates and prepares the player; playback starts from
          // onPrepared.
          startPlayer();

        } catch (JSONException e) { e.printStackTrace(); }

        return null;
      }
    });
  }


  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.zanButton :
        doZanAction();
        break;
      case R.id.shareBtn :
        (new ShareView(getActivity(), share)).show();
        break;
      case R.id.playOrPause :
        doVoicePlayOrPause();
        break;
      case R.id.historyBack :
      case R.id.backButton:
        historyBack();
        break;
      case R.id.avTitle:
        // No chapter to open until the detail reply has been read.
        if (avParam == null) break;
        redirectThenClose(RedirectActivity.redirectToAv(avParam.get(0), avParam.get(1), avParam.get(2), "0", ""));
        break;
    }
  }

  //播放/暂停切换
  private void doVoicePlayOrPause(){
    // A null player and a paused one both go to startPlayer, which builds the player when needed.
    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
      pausePlayer();
    } else {
      startPlayer();
    }
  }

  /**
   * An empty path leaves mediaPlayer unchanged (null on first use). An IOException releases it, so
   * startPlayer's null check stops playback. The file is prepared off the main thread, and the
   * player starts itself once it is prepared.
   */
  private void initMediaPlayer(){
    if (filePath == null || filePath.length() == 0) {
      toast(getActivity(), "无播放资源");
      return;
    } else if (mediaPlayer == null) {
      mediaPlayer = new MediaPlayer();
    }
    // 声音提醒动画 归零
    loopNumber = 0;
    // A duration of 0 marks the player as unprepared, so startPlayer returns early until
    // onPrepared sets the real value.
    duration = 0;
    try {
      mediaPlayer.reset();//把各项参数恢复到初始状态
      mediaPlayer.setDataSource(filePath);
      mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          // Cached for the seek and progress math.
          duration = mp.getDuration();
          startPlayer();
        }
      });
      mediaPlayer.prepareAsync();
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
          // Completion restores the idle icon and resets the icon counter.
          pausePlayer();
        }
      });
    } catch (IOException e) {
      // releasePlayer nulls the field, so a later startPlayer builds a fresh player and tries the
      // path again.
      releasePlayer();
      e.printStackTrace();
    }
  }

  private void startPlayer(){
    if (mediaPlayer == null) {initMediaPlayer();}
    // 初始化失败时不播放; while it prepares (duration 0) it starts itself when prepared
    if (mediaPlayer == null || duration == 0) {return;}
    mediaPlayer.start();
    playOrPause.setImageResource(R.mipmap.play_chat_voice0);
    // Begins the tick chain; it reschedules itself only while playing. A tick still pending from
    // before a quick pause is dropped, so only one chain runs.
    mHandler.removeCallbacks(mStatusTimer);
    updateMediaPlayerProgress();
  }

  private void pausePlayer(){
    if (mediaPlayer == null) {return;}
    // 声音提醒动画 归零
    loopNumber = 0;
    mediaPlayer.pause();
    playOrPause.setImageResource(R.mipmap.chat_voice_default);
  }

  /**
   * One tick: it animates the icon, syncs the time label and bar unless the user is dragging, and
   * schedules the next tick while playback continues.
   */
  private void updateMediaPlayerProgress() {

    // 播放时 图片不停变换
    if (mediaPlayer != null && mediaPlayer.isPlaying()) {

      switch (loopNumber % 3) {
        case 0:
          playOrPause.setImageResource(R.mipmap.play_chat_voice0);
          break;
        case 1:
          playOrPause.setImageResource(R.mipmap.play_chat_voice1);
          break;
        case 2:
          playOrPause.setImageResource(R.mipmap.play_chat_voice2);
          break;
      }

      loopNumber+=1;

      // While dragging, the bar and time label belong to the user; the tick still animates the
      // icon and reschedules.
      if (!isSwipe) {

        int position = mediaPlayer.getCurrentPosition();
        //是否接近结束
        Boolean isEnding = duration - position < 200;
        //是否接近结束 变更实际时间 修改展示时间
        beginTime.setText(formatTime((isEnding ? duration : position) / 1000));
        //设置拖动条进度
        processBar.setProgress(isEnding ? 1000 : position * 1000 / duration);
        // Near the end no further tick is scheduled, so the full bar and final time are not
        // overwritten.
        if (isEnding) {return;}

      }
      // Scheduling happens only inside the isPlaying branch, so pausing ends the chain at the next
      // tick.
      mHandler.postDelayed(mStatusTimer, 200);
    }
  }

  /**
   * Description：停止播放并释放播放器
   */
  private void releasePlayer() {

    if (mediaPlayer == null) { return;}
    // The player is stopped only while playing, then released either way and the field cleared.
    if (mediaPlayer.isPlaying()) {
      mediaPlayer.stop();
    }
    mediaPlayer.release();
    mediaPlayer = null;
  }

  private Runnable mStatusTimer = new Runnable() {

    @Override
    public void run() {
      updateMediaPlayerProgress();
    }
  };

  @Override
  public void onHiddenChanged(boolean hidden) {
    // 当隐藏时暂停
    if (hidden && mediaPlayer != null) {
      pausePlayer();
    }
    super.onHiddenChanged(hidden);
  }

  private void doZanAction() {

    // An empty user id means nobody is logged in; the user is sent to the user centre instead of
    // sending the request.
    if (getUserId().length() == 0) {
      toast(getActivity(), "请先登录");
      doUserCenter();
      return;
    }

    ArrayList param = new ArrayList();
    ArrayList arr = new ArrayList<String>() {
      {
        add("readId");
        add(followId+"");
      }
    };
    param.add(arr);
    arr = new ArrayList<String>() {
      {
        add("userId");
        add(getUserId());
      }
    };
    param.add(arr);

    request("Follow/zanaction", param, new Function() {
      @Override
      public Object apply(Object response) {
        try {
          JSONObject data = (JSONObject) response;
          // The label follows the reply's zan flag rather than flipping locally, so it shows
          // whatever state the reply reports.
          zanButton.setText(data.getBoolean("zan") ? "已点赞" : "点赞");
        } catch (JSONException e) { e.printStackTrace(); }
        return null;
      }
    });
  }

  @Override
  public void onDetach() {
    //播放器 回收
    releasePlayer();
    playOrPauseMusic(MusicStatus.PLAY_WAIT_TIME);
    super.onDetach();
  }
}
