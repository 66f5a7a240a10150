/*
 * Shows a draggable floating play button, added straight to a WindowManager. The constructor
 * builds and adds the view, then registers a receiver whose status broadcasts swap the icon
 * between play and pause. The static isPlayed flag is shared by all instances, so a newly built
 * window starts with the last state. Drag positions are saved to the position preferences and
 * reused on the next build, and a tap is passed to the caller's onItemClicked.
 * onFloatWindowDestroy must be called to unregister the receiver and remove the view.
 */
package cn.com.torleren.xiaohe.Util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.View.WebImageView;

import java.util.ArrayList;

public class FloatWindow {
    private Context mActivity;
    private WindowManager wManager;
    private WindowManager.LayoutParams wmParams;
    private View view;
    private WebImageView audioImg;
    private ImageView statusImg;
    private onItemClicked buttonClickedListener;
    private FloatReceiver receiver;
    /**
     * Static so the play state outlives each window; showFloatingWindow reads it to restore the
     * pause image.
     */
    private static Boolean isPlayed=false;
    public interface onItemClicked {
        void onButtonClicked();
    }

    public FloatWindow(Context cnt, onItemClicked callback){
        this.mActivity=cnt;
        this.buttonClickedListener=callback;
        // The view is built before the receiver is registered, so a broadcast cannot reach
        // setFloatWindowPlayed before statusImg exists.
        showFloatingWindow();
        receiver=new FloatReceiver();
        this.mActivity.registerReceiver(receiver, new IntentFilter("operator.receiver.callback"));
    }

    public void setFloatWindowGone(){
        this.view.setVisibility(View.GONE);
    }

    public void setFloatWindowVisible(){
        this.view.setVisibility(View.VISIBLE);
        // The view is made visible first and hidden again when no play info is stored, so an empty
        // record leaves the window gone.
        String[] avPlayInfo=this.getAvPlayInfo();
        if(avPlayInfo.length==0){
            this.setFloatWindowGone();
        }else{
            // Play info is comma separated; the image URL is the fifth field and is used only when
            // there are exactly five fields.
            String img=avPlayInfo.length==5?avPlayInfo[4]:"";
            if(img.length()>0) audioImg.setImageURL(img);
        }
    }

    public void setFloatWindowPlayed(){
        isPlayed=true;
        Log.e("FloatWindow:当前的播放状态", isPlayed +"--");
        // While playing, the button shows the pause image; setFloatWindowPauses switches it back
        // to the play image.
        statusImg.setImageResource(R.mipmap.play_on_pause);
    }

    public void setFloatWindowPauses(){
        isPlayed=false;
        Log.e("FloatWindow:当前的播放状态", isPlayed +"--");
        statusImg.setImageResource(R.mipmap.play_on_play);
    }

    private void showFloatingWindow() {
        wmParams = new WindowManager.LayoutParams();
        // An Activity context gets an in-app window from its own WindowManager; any other context
        // uses the system service with TYPE_PHONE, which draws over other apps and needs overlay
        // permission.
        if(this.mActivity instanceof Activity){
            this.wManager = ((Activity)this.mActivity).getWindowManager();
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        }else{
            this.wManager = (WindowManager)this.mActivity.getSystemService(Context.WINDOW_SERVICE);
            wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        wmParams.format = PixelFormat.RGBA_8888;

        //创建的悬浮按钮设置为不可获得焦点，否则无法传递按键事件
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN; // 不能抢占聚焦点

        // Uses the saved drag position if there is one, else a default near the right edge.
        ArrayList<Integer> displayPosition=this.getDisplayPosition();
        wmParams.x = displayPosition.get(0);
        wmParams.y = displayPosition.get(1);


        wmParams.alpha = 1.0f;

        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        view = LayoutInflater.from(this.mActivity).inflate(R.layout.float_window_view, null);

        audioImg=(WebImageView)view.findViewById(R.id.audioImg);
        statusImg=(ImageView) view.findViewById(R.id.statusImg);
        view.setOnTouchListener(new PlayOnTouchListener());
        wManager.addView(view, wmParams);
        Log.e("FloatWindow:当前的播放状态", isPlayed +"--");
        // Restores the pause image when an earlier window was playing; otherwise the image from
        // the layout is kept.
        if(isPlayed) this.setFloatWindowPlayed();
        this.setFloatWindowVisible();
    }

    /**
     * A saved positionX above 0 selects the saved pair. Otherwise the default is 46 px in from the
     * right edge and a quarter of the way down the screen less 46, for example (1034, 434) on a
     * 1080x1920 display. getData gives -1 for a missing key and 0 for an unreadable one, and both
     * choose the default.
     */
    private ArrayList<Integer> getDisplayPosition(){
        ArrayList<Integer> position=new ArrayList<Integer>();
        Integer px=getData("positionX");
        if(px>0){
            position.add(px);
            position.add(getData("positionY"));
        }else {
            DisplayMetrics dm = new DisplayMetrics();
            wManager.getDefaultDisplay().getMetrics(dm);
            position.add(dm.widthPixels-46);
            position.add(dm.heightPixels/4-46);
        }
        return position;
    }

    private class PlayOnTouchListener implements View.OnTouchListener {
        /**
         * x and y track the last raw pointer position for per-move deltas; beginX and beginY keep
         * the press point for tap detection.
         */
        private int x, y,beginX,beginY;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x = (int) event.getRawX();
                    y = (int) event.getRawY();
                    beginX=x;
                    beginY=y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int nowX = (int) event.getRawX();
                    int nowY = (int) event.getRawY();
                    int movedX = nowX - x;
                    int movedY = nowY - y;
                    x = nowX;
                    y = nowY;
                    // Moves the window by the pointer delta since the last event and saves each
                    // new position, so the spot survives a rebuild.
                    wmParams.x = wmParams.x + movedX;
                    wmParams.y = wmParams.y + movedY;
                    putData("positionX",wmParams.x);
                    putData("positionY",wmParams.y);
                    wManager.updateViewLayout(v, wmParams);
                    break;
                case MotionEvent.ACTION_UP:
                    int endX = (int) event.getRawX();
                    int endY = (int) event.getRawY();
                    // A release within 10 px of the press on both axes counts as a tap: pressing
                    // at (100, 200) and releasing at (106, 195) gives max(6, 5) = 6, so the click
                    // listener runs.
                    if (Math.max(Math.abs(Math.abs(endX)-Math.abs(beginX)), Math.abs(Math.abs(endY)- Math.abs(beginY))) <= 10) {
                        onViewClicked();
                    }
                    break;
            }
            return false;
        }
    }

    private void onViewClicked() {
        this.buttonClickedListener.onButtonClicked();
    }

    private String[] getAvPlayInfo(){
        SharedPreferences sp=mActivity.getSharedPreferences("common", Context.MODE_PRIVATE);
        // Returns an empty array when nothing is stored, so callers can test the length instead of
        // checking for null.
        return sp.getString("avPlayInfo", "").length()>0?sp.getString("avPlayInfo", "").split(","):new String[]{};
    }

    private void putData(String key,Integer value){
        try {
            SharedPreferences msp =mActivity.getSharedPreferences("position", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = msp.edit();
            // Stored as a string and read back with Integer.parseInt in getData; apply writes
            // asynchronously.
            editor.putString(key, value.toString());
            editor.apply();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private Integer getData(String key){
        try {
            SharedPreferences msp =mActivity.getSharedPreferences("position", Context.MODE_PRIVATE);
            String position=msp.getString(key,"");
            return position.equals("")?-1:Integer.parseInt(position);
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    class FloatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAY shows the pause image, each other listed status shows the play image, and a
            // status matching no case is ignored.
            int status=intent.getIntExtra("status",-1);
            switch (status){
                case MusicStatus.PLAY:
                    Log.e("FloatWindow:接收到的消息","需要显示暂停按钮");
                    setFloatWindowPlayed();
                    break;
                case MusicStatus.PAUSE:
                case MusicStatus.STOP:
                case MusicStatus.END_TO_SINGLE:
                case MusicStatus.NEED_BUY:
                case MusicStatus.END_TO_TIMER:
                case MusicStatus.END_TO_ALBUM:
                case MusicStatus.PLAY_CHANGE:
                    Log.e("FloatWindow:接收到的消息","需要显示播放按钮");
                    setFloatWindowPauses();
                    break;
                default:
                    break;
            }
        }
    }

    public void onFloatWindowDestroy(){
        this.mActivity.unregisterReceiver(receiver);
        // The context is cleared here, so the instance cannot be reused after this call.
        this.mActivity=null;
        wManager.removeViewImmediate(this.view);
    }
}
