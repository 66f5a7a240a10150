/*
 * Shows one activity page in a web view and answers the page's JSON messages through androidFun,
 * with each message's action choosing what happens. Music actions toggle playback and report back
 * to the page by script. joinUp and user pass a voteId to the main-looper handler, which opens the
 * join-up or user fragment. share stores the share data and closes the loading dialog, and vote
 * posts Activity/dovote and then shows the result. The stored share object is what the share
 * button later hands to ShareView, and isPlayVoice links the music actions to onStop.
 */
package cn.com.torleren.xiaohe.ActivityFragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.arch.core.util.Function;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.com.torleren.xiaohe.Fragment.H5BaseFragment;
import cn.com.torleren.xiaohe.Login.LoginActivity;
import cn.com.torleren.xiaohe.MainActivity;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.Util.MusicStatus;
import cn.com.torleren.xiaohe.View.ShareView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDetailFragment extends H5BaseFragment implements View.OnClickListener {
    /**
     * Set true by playMusic and false by stopMusic; onStop reads it to decide whether playback
     * must be toggled once more when the fragment stops.
     */
    private boolean isPlayVoice = false;
    /**
     * Shown from onCreateView and dismissed only by the share action, so it stays up until the
     * page sends share.
     */
    private AlertDialog dialog;
    private String id;
    /**
     * Null until the page sends a share action; the share button passes whatever is held here to
     * ShareView.
     */
    private JSONObject share;
    /**
     * Bound to the main looper, so the fragment switch in handleMessage runs on the main thread
     * whichever thread sent the message; only what 1 is handled.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Fragment fragment;
                // Bundle.getInt yields 0 for an absent key, and the sender also puts 0 when the
                // JSON has no voteId.
                int vote = msg.getData().getInt("voteId");
                // voteId 0 opens the join-up page, otherwise the user page for that vote
                if (vote == 0) {
                    fragment = new ActivityJoinUpFragment();
                } else {
                    fragment = new ActivityUserFragment();
                }
                // Both targets get this fragment's activity id; vote is added, as a string, only
                // for the user page, e.g. voteId 7 is stored as "7".
                Bundle bundle = new Bundle();
                bundle.putString("id", id);
                if (vote != 0) {
                    bundle.putString("vote", vote + "");
                }
                fragment.setArguments(bundle);
                redirect(fragment);
            }
        }
    };
    /**
     * Used only to post SelectHomeTab when the vote dialog's positive button is pressed.
     */
    private Handler mHandle = new Handler(Looper.getMainLooper());

    @Override
    public void onStop() {
        super.onStop();
        // Runs only if the page's last music action was playMusic and no stop here has followed
        // it. The same call is used to play and to stop, so it runs once here. The page is
        // then told via triggerStopCallBack, so its state matches.
        if (isPlayVoice) {
            playOrPauseMusic(MusicStatus.PLAY_PAUSE_OR_START);
            isPlayVoice = false;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:triggerStopCallBack()");
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // The layout must contain shareBtn and historyBack, and both are routed to onClick below.
        currentView = inflater.inflate(R.layout.web, container, false);
        currentView.findViewById(R.id.shareBtn).setOnClickListener(this);
        currentView.findViewById(R.id.historyBack).setOnClickListener(this);
        // Kept in a field so the share action can dismiss it later.
        dialog = showLoading();
        // Arguments are required here: with none set, getString is called on null and onCreateView
        // fails.
        id = getArguments().getString("id");
        initLoadUrl("https://portal.example/App/Webview/activity/id/" + id + "?v=222");
        // Parses each input as JSON and switches on its action string; an unknown action does
        // nothing, a JSONException is printed and swallowed, and null is returned in every case.
        androidFun = new Function<String, Object>() {
            @Override
            public Object apply(String input) {
                try {
                    JSONObject json = new JSONObject(input);
                    String action = json.getString("action");
                    switch (action) {
                        case "stopMusic":
                        case "playMusic":
                            playOrPauseMusic(MusicStatus.PLAY_PAUSE_OR_START);
                            // Only playMusic sets the flag, so a stop clears it and onStop then
                            // has nothing left to toggle.
                            isPlayVoice = action.equals("playMusic");
                            // Posting defers the script call to the web view's queue; the callback
                            // name tells the page which state playback is now in.
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (action.equals("stopMusic")) {
                                        webView.loadUrl("javascript:triggerStopCallBack()");
                                    } else {
                                        webView.loadUrl("javascript:triggerPlayCallBack()");
                                    }
                                }
                            });
                            break;
                        case "joinUp":
                        case "user": {
                            Bundle bundle = new Bundle();
                            // A missing voteId becomes 0, which the handler reads as the join-up
                            // page.
                            bundle.putInt("voteId", json.has("voteId") ? json.getInt("voteId") : 0);
                            Message message = new Message();
                            message.what = 1;
                            message.setData(bundle);
                            // The fragment switch is left to the main-looper handler instead of
                            // being done inside this callback.
                            handler.sendMessage(message);
                            break;
                        }
                        case "share":
                            // getJSONObject throws if share is absent, and then the loading dialog
                            // is not dismissed.
                            share = json.getJSONObject("share");
                            dialog.dismiss();
                            // Once the share data is stored, the page is asked to run
                            // showVoteInfo.
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:showVoteInfo()");
                                }
                            });
                            break;
                        case "vote":
                            // An empty user id is treated as not logged in: the login screen opens
                            // and no vote request is sent.
                            if (getUserId().length() == 0) {
                                startActivity(new Intent(getActivity(), LoginActivity.class));
                                return null;
                            }
                            // Each entry is a two-item name and value list: userId, the page's
                            // logid, and this activity id.
                            ArrayList mList = new ArrayList<>();
                            mList.add(new ArrayList<String>() {
                                {
                                    add("userId");
                                    add(getUserId());
                                }
                            });
                            mList.add(new ArrayList<String>() {
                                {
                                    add("logid");
                                    add(json.getString("logid"));
                                }
                            });
                            mList.add(new ArrayList<String>() {
                                {
                                    add("id");
                                    add(id);
                                }
                            });
                            // The callback reads the response as a JSONObject with info and msg,
                            // plus remain and votenum when msg is ok.
                            request("Activity/dovote", mList, new Function<Object, Object>() {
                                @Override
                                public Object apply(Object data) {
                                    try {
                                        String notifyMsg = "";
                                        JSONObject res = (JSONObject) data;
                                        String info = res.getString("info");
                                        FragmentActivity activity = getActivity();
                                        String negativeText = "关闭";
                                        // On ok, a nonzero remain switches the negative label to
                                        // the continue-voting text and notifyMsg carries votenum;
                                        // e.g. remain 2 and votenum 15 give that label and a
                                        // message ending in 15 in brackets. Any other msg keeps
                                        // the close label and an empty notifyMsg.
                                        if (res.get("msg").equals("ok")) {
                                            if (res.getInt("remain") != 0) {
                                                negativeText = "继续投票";
                                            }
                                            notifyMsg = "已投票（" + res.getString("votenum") + "）";
                                        }
                                        final String notifyMsgFinal = notifyMsg;
                                        // afterVote runs for every response, with an empty string
                                        // when the vote was not ok.
                                        webView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                webView.loadUrl("javascript:afterVote('" + notifyMsgFinal + "')");
                                            }
                                        });
                                        // Shows the server's info text; the positive button leads
                                        // to the home tab, and the negative one only closes the
                                        // dialog.
                                        new AlertDialog
                                                .Builder(activity)
                                                .setMessage(info)
                                                .setPositiveButton("随便逛逛", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Posted rather than run inline, so the tab switch
                                                        // happens after the click handler has returned.
                                                        mHandle.post(new SelectHomeTab());
                                                    }
                                                })
                                                .setNegativeButton(negativeText, null)
                                                .create()
                                                .show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }
                            });
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        return currentView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.historyBack:
                historyBack();
                break;
            case R.id.shareBtn:
                // share is still null here if the page has not yet sent its share action.
                new ShareView(getActivity(), share).show();
                break;
        }
    }

    /**
     * Casts the host to MainActivity, so this fragment must be hosted by MainActivity when it
     * runs; it calls initSelectTab with 0.
     */
    class SelectHomeTab implements Runnable {
        public void run() {
            ((MainActivity) getActivity()).initSelectTab(0);
        }
    }
}
