/*
 * Shows a paged list of the user's follow-read works in a RecyclerView and plays each work's audio
 * inline through one shared MediaPlayer. Item clicks come back through the adapter's listener and
 * are routed by the clicked view's class name. Linear layouts handle like, rejection reason and
 * delete; image views and seek bars drive playback; relative layouts open the detail page.
 * Playback state is held in currentObj and the current row's button, seek bar and time text, and a
 * 200 ms main-thread timer refreshes them while audio plays. loadData does nothing here; scrolling
 * near the end of the list increments page and calls it again.
 */
package cn.com.torleren.xiaohe.Fragment;

import android.media.MediaPlayer;
import android.os.Bundle;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.Adapter.BaseAdapter;
import cn.com.torleren.xiaohe.Adapter.FollowWorkAdapter;
import cn.com.torleren.xiaohe.AlbumFragment.FollowDetailFragment;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.Util.MusicStatus;
import cn.com.torleren.xiaohe.View.ShareView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowBaseFragment extends BaseFragment implements View.OnClickListener {

    private View view;
    /**
     * page is 1-based: it is reset to 1 in onCreateView and raised by one each time the scroll
     * listener asks for more rows.
     */
    protected Integer page = 1, pageSize = 10;
    /**
     * A new array is created in onCreateView before it is passed to the adapter, so rows from an
     * earlier view are dropped.
     */
    protected JSONArray works = new JSONArray();
    /**
     * Gates the scroll listener so only one next-page request is started at a time. This class
     * clears it only in onCreateView, so whatever loads a page has to set it back to false or no
     * further pages are requested.
     */
    protected Boolean isLoadingMore = false;
    private RecyclerView recycler;
    protected FollowWorkAdapter followAdapter;
    private MediaPlayer mediaPlayer;
    /**
     * True while the user drags a seek bar; the timer then skips its UI updates so it does not
     * overwrite the drag.
     */
    private Boolean isSwipe;
    protected JSONObject share;
    /**
     * JSON item of the work loaded in the player; its followId decides whether a tap continues
     * this work or switches to another, and the timer writes playTime into it.
     */
    private JSONObject currentObj;
    private ImageView currentPlayImage;
    private SeekBar currentSeekBar;
    private TextView currentTimeText;
    /**
     * Bound to the main looper so the timer can touch views directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One tick of the progress loop: it updates the current row and re-posts itself through
     * updateMediaPlayerStatus. Example: duration 30000 ms and position 15000 give progress 15000 *
     * 1000 / 30000 = 500 and time formatTime(15).
     */
    private Runnable mStatusTimer = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && !isSwipe) {
                int currentPosition = mediaPlayer.getCurrentPosition();
                int totalDuration = mediaPlayer.getDuration();
                // Within 200 ms of the end the tick counts as finished, because the next tick
                // would fall after the track ends.
                Boolean isEnd = totalDuration - currentPosition < 200;
                try {
                    // playTime is set to 0 at the end, so the next start does not seek and plays
                    // from the beginning.
                    currentObj.put("playTime", isEnd ? 0.0 : currentPosition);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                currentTimeText.setText(formatTime(isEnd ? totalDuration / 1000 : currentPosition / 1000));
                // The seek bar uses a 0 to 1000 scale, not milliseconds.
                currentSeekBar.setProgress(isEnd ? 1000 : currentPosition * 1000 / totalDuration);
                // The loop stops at the end; the completion listener resets the play icon.
                if (!isEnd) {
                    updateMediaPlayerStatus();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.follow_work, container, false);

        ((TextView) view.findViewById(R.id.appTitle)).setText("跟读作品");

        recycler = view.findViewById(R.id.recycler);
        view.findViewById(R.id.historyBack).setOnClickListener(this);

        // Resets paging and drag state because the view can be created again on the same fragment
        // instance.
        isSwipe = false;
        works = new JSONArray();
        isLoadingMore = false;
        page = 1;

        // On the first creation followAdapter is still null when loadData runs, so an override
        // must not touch the adapter synchronously.
        loadData();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recycler.setLayoutManager(linearLayoutManager);
        followAdapter = new FollowWorkAdapter(getActivity(), works);
        recycler.setAdapter(followAdapter);
        followAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, JSONObject json) {
                // Routing is by class name. For example, "class
                // androidx.appcompat.widget.AppCompatImageView" lowercases to a string containing
                // "imageview" and goes to playback.
                String viewClassName = view.getClass().toString().toLowerCase();
                try {
                    if (viewClassName.indexOf("linearlayout") > -1) {
                        int id = view.getId();
                        // Sends userId and readId as name/value pairs; the reply's zan flag and
                        // number update the icon and count inside the tapped layout.
                        if (id == R.id.zanLine) {
                            ArrayList<String> userId = new ArrayList<String>() {{
                                add("userId");
                                add(getUserId());
                            }};
                            ArrayList<String> followId = new ArrayList<String>() {{
                                add("readId");
                                add(json.getString("followId"));
                            }};
                            ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>() {{
                                add(userId);
                                add(followId);
                            }};
                            request("Follow/zanaction", data, new Function() {
                                @Override
                                public Object apply(Object object) {
                                    try {
                                        JSONObject item = (JSONObject) object;
                                        ImageView zanImage = view.findViewById(R.id.zanImgView);
                                        TextView zanNum = view.findViewById(R.id.zanNum);
                                        zanImage.setImageResource(item.getBoolean("zan") ? R.mipmap.follow_zan_on : R.mipmap.follow_zan);
                                        zanNum.setText(item.getString("number"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }
                            });
                        } else if (id == R.id.msgInfo) {
                            // The dialog opens only when the reason is non-empty.
                            if (json.getString("reason").length() > 0) {
                                alertMessage("拒绝原因", json.getString("reason"), "关闭", "", "", null);
                            }
                        } else if (id == R.id.deleteFollow) {
                            alertMessage("删除提醒", "您确定要删除您的作品吗？", "确定", "", "取消", new Function() {
                                @Override
                                public Object apply(Object x) {
                                    // The delete runs only when the dialog callback's value is
                                    // "first".
                                    if (x.toString().equals("first")) {
                                        deleteFollowWork(json);
                                    }
                                    return null;
                                }
                            });
                        }
                    } else if (viewClassName.indexOf("imageview") > -1 || viewClassName.indexOf("appcompatseekbar") > -1) {
                        Boolean isSeekBar = viewClassName.indexOf("appcompatseekbar") > -1;
                        // Assumes the tapped view's grandparent is the row LinearLayout holding
                        // processBar, playOrPause and beginTime; any other layout makes this cast
                        // fail.
                        LinearLayout viewItem = (LinearLayout) view.getParent().getParent();
                        if (isSeekBar) {
                            // A swipe of -2 ends the drag and falls through to seek. Any other
                            // value means a drag is in progress and returns early without touching
                            // the player. A positive value also previews the time: swipe 500 with
                            // duration 60 shows formatTime(30).
                            int swipe = json.getInt("swipe");
                            if (swipe == -2) {
                                isSwipe = false;
                            } else {
                                isSwipe = true;
                                if (swipe > 0) {
                                    int duration = json.getInt("duration");
                                    ((TextView) viewItem.findViewById(R.id.beginTime)).setText(formatTime(swipe * duration / 1000));
                                }
                                return;
                            }
                        }
                        playOrPauseAudio(json, viewItem, isSeekBar);
                    } else if (viewClassName.indexOf("relativelayout") > -1) {
                        // An item with isDisplay other than 2 only shows a toast with its display
                        // text; items without isDisplay open the detail page.
                        if (json.has("isDisplay") && json.getInt("isDisplay") != 2) {
                            toast(getActivity(), "作品" + json.getString("display"));
                        } else {
                            FollowDetailFragment followDetailFragment = new FollowDetailFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("followId", json.getString("followId"));
                            followDetailFragment.setArguments(bundle);
                            redirect(followDetailFragment);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Loads the next page when scrolling down and the last visible index is within 6 of the
        // item count. With 20 items, index 14 triggers (14 >= 14) and page goes from 1 to 2.
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                if (lastVisibleItemPosition >= linearLayoutManager.getItemCount() - 6 && dy > 0
                        && isLoadingMore == false) {
                    page++;
                    isLoadingMore = true;
                    loadData();
                }
            }
        });

        return view;
    }

    /**
     * Sends userId and followId. An empty msg in the reply means success, and the row is removed;
     * a non-empty msg is shown as a toast and the row stays.
     */
    private void deleteFollowWork(JSONObject json) {
        try {
            ArrayList<String> userId = new ArrayList<String>() {{
                add("userId");
                add(getUserId());
            }};
            ArrayList<String> followId = new ArrayList<String>() {{
                add("followId");
                add(json.getString("followId"));
            }};
            ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>() {{
                add(userId);
                add(followId);
            }};
            request("user/delfollow", data, new Function() {
                @Override
                public Object apply(Object object) {
                    try {
                        JSONObject result = (JSONObject) object;
                        String msg = result.getString("msg");
                        if (msg.length() > 0) {
                            toast(getActivity(), msg);
                        } else {
                            // The row index comes from the item's own "position" field, not from
                            // the RecyclerView.
                            int position = json.getInt("position");
                            followAdapter.removeItem(position);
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

    /**
     * Switches, toggles or seeks playback for the tapped row. The old player is released only when
     * a different followId is tapped.
     */
    private void playOrPauseAudio(JSONObject item, LinearLayout viewItem, Boolean isSeekBar) {
        try {
            if (mediaPlayer != null && currentObj != null && !item.getString("followId").equals(currentObj.getString("followId"))) {
                mediaPlayer.stop();
                mediaPlayer.release();
                // currentPlayImage still points at the previous row here, so its icon is reset
                // before the row views are rebound below.
                doPlayOrPauseActionCallBack(false);
                mediaPlayer = null;
            }
            if (mediaPlayer == null) {
                currentObj = item;
                // Paired with playOrPauseMusic(MusicStatus.PLAY_WAIT_TIME) in onDestroyView.
                playOrPauseMusic(MusicStatus.PAUSE_THEN_WAIT_TO_PLAY);
                initMediaPlayer(item.getString("fileUrl"));
                // The work could not be loaded: nothing plays, and the next tap tries again.
                if (mediaPlayer == null) return;
            }
            // Rebinding on every tap keeps the timer writing to the row that was last tapped.
            currentSeekBar = viewItem.findViewById(R.id.processBar);
            currentPlayImage = viewItem.findViewById(R.id.playOrPause);
            currentTimeText = viewItem.findViewById(R.id.beginTime);

            Boolean isPlaying = mediaPlayer.isPlaying();

            // Releasing a seek bar starts playback if needed and seeks to its progress: progress
            // 250 of a 40000 ms track seeks to 10000 ms.
            if (isSeekBar) {
                if (!isPlaying) {
                    mediaPlayer.start();
                }
                int seekTo = currentSeekBar.getProgress() * mediaPlayer.getDuration() / 1000;
                mediaPlayer.seekTo(seekTo);
                // Forced to false so the callback below shows the playing icon after a seek.
                isPlaying = false;
            } else {
                if (isPlaying) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                    // Resumes from the playTime saved by the timer when it is above 0.
                    if (currentObj.has("playTime") && currentObj.getDouble("playTime") > 0) {
                        mediaPlayer.seekTo((int) currentObj.getDouble("playTime"));
                    }
                }
            }
            doPlayOrPauseActionCallBack(!isPlaying);
            // Starts the tick loop; after a pause nothing is posted, so the loop ends.
            updateMediaPlayerStatus();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts one tick 200 ms later, but only while playing; each tick calls back here, which is
     * what keeps the loop running.
     */
    private void updateMediaPlayerStatus() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mHandler.postDelayed(mStatusTimer, 200);
        }
    }

    /**
     * Shows play_pause while playing and play_btn otherwise; does nothing until a row has been
     * bound.
     */
    private void doPlayOrPauseActionCallBack(Boolean isPlaying) {
        if (currentPlayImage != null) {
            currentPlayImage.setImageResource(isPlaying ? R.mipmap.play_pause : R.mipmap.play_btn);
        }
    }

    /**
     * The instance is reused. reset() is needed before setDataSource on a player that already had
     * a source. prepare() completes before play starts; a source that fails to load leaves no player.
     */
    private void initMediaPlayer(String src) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(src);
            mediaPlayer.prepare();
            // The listener only resets the icon; playTime and the seek bar are left to the timer's
            // end-of-track branch.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    doPlayOrPauseActionCallBack(false);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.historyBack) {
            historyBack();
        } else if (id == R.id.shareBtn) {
            new ShareView(getActivity(), share).show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing here leaves mediaPlayer null, so a pending timer tick does nothing and does
        // not re-post itself.
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playOrPauseMusic(MusicStatus.PLAY_WAIT_TIME);
    }

    /**
     * Hook that fills works. It is called from onCreateView with page 1, and from the scroll
     * listener with page already incremented and isLoadingMore set to true.
     */
    public void loadData() {
    }
}
