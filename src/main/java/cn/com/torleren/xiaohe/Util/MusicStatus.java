/*
 * Gives the shared int codes used both as the "cmd" extra of commands sent to MusicService and as
 * the "status" extra of its callback broadcasts, so each value must stay unique and the same on
 * both sides.
 */
package cn.com.torleren.xiaohe.Util;

public class MusicStatus {
    public static final int STOP = 4; //播完准备别的音频(重置状态)
    public static final int PAUSE = 3;//暂停
    public static final int PLAY = 2;//播放
    public static final int PREPARED_AND_START = 1;//音频加载完毕开始播放
    public static final int END_TO_SINGLE = 5;//播放单曲结束
    public static final int LOOP_TO_SINGLE = 16;//单曲循环
    public static final int END_TO_ALBUM = 9;//列表播完
    public static final int PLAYING = 6;//播放中
    public static final int NEED_BUY = 7;//此为收费音频

    public static final int PLAY_CHANGE = 10;//播放改变
    public static final int END_TO_TIMER = 8;//定时停止

    public static final int PLAY_ACTION = 11;//播放行为

    public static final int PLAY_SEEK = 12;//设置播放时长


    public static final int PLAY_SPEED = 13;//设置播放速度

    /**
     * As a command, pauses if audio is playing and otherwise resumes.
     */
    public static final int PLAY_PAUSE_OR_START = 14;

    public static final int PLAY_SEND_CREDIT = 15;//激励积分发送成功

    public static final int REDIRECT_TO_VIDEO = 17;//音频变视频
    public static final int PAUSE_THEN_WAIT_TO_PLAY = 18;//暂时停止
    public static final int PLAY_WAIT_TIME = 19;//暂时停止后继续播放
}
