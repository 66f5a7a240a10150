/*
 * Shows one entry within an activity in a web view, using the id and vote arguments, and handles
 * the page's JSON messages through androidFun. Music actions toggle playback and call back into
 * the page, and joinUp goes through the main-looper handler to open ActivityJoinUpFragment for the
 * same id. doBack pops the fragment back stack, share stores the share data and closes the loading
 * dialog, and vote posts Activity/dovote and shows the outcome. The stored share data and
 * isPlayVoice link these messages to the share button and to onStop.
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

public class ActivityUserFragment extends H5BaseFragment implements View.OnClickListener {
    private String id;
    /**
     * Null until the page sends share; the share button passes it to ShareView as it is.
     */
    private JSONObject share;
    /**
     * True only after playMusic; onStop uses it to decide whether playback must be toggled off.
     */
    private boolean isPlayVoice = false;
    /**
     * Dismissed by the share action, so the loading dialog stays until the page sends share.
     */
    private AlertDialog dialog;
    /**
     * Runs on the main looper, so redirect happens on the main thread; only what 0, sent by
     * joinUp, is handled.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                ActivityJoinUpFragment fragment = new ActivityJoinUpFragment();
                Bundle bundle = new Bundle();
                // The join-up page gets the same activity id this fragment was opened with.
                bundle.putString("id", id);
                fragment.setArguments(bundle);
                redirect(fragment);
            }
        }
    };
    /**
     * Used only to post SelectHomeTab from the vote dialog's positive button.
     */
    private Handler mHandle = new Handler(Looper.getMainLooper());

    @Override
    public void onStop() {
        super.onStop();
        // Runs only after playMusic. The single call stops playback, then the page is told
        // via triggerStopCallBack.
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
        currentView = inflater.inflate(R.layout.web, container, false);
        currentView.findViewById(R.id.shareBtn).setOnClickListener(this);
        currentView.findViewById(R.id.historyBack).setOnClickListener(this);
        // Kept in a field so the share action can close it.
        dialog = showLoading();
        Bundle arg = getArguments();
        id = arg.getString("id");
        // ActivityDetailFragment puts vote here, as a string, from a nonzero voteId; if the key is
        // absent, getString gives null and the text null goes into the page address.
        String vote = arg.getString("vote");
        initLoadUrl("https://portal.example/App/Webview/user/id/" + id + "/vote/" + vote);
        // Parses each input as JSON and switches on action; unknown actions do nothing, a
        // JSONException is printed and swallowed, and null is always returned.
        androidFun = new Function<String, Object>() {
            @Override
            public Object apply(String input) {
                try {
                    JSONObject json = new JSONObject(input);
                    String action = json.getString("action");
                    switch (action) {
                        case "playMusic":
                        case "stopMusic":
                            playOrPauseMusic(MusicStatus.PLAY_PAUSE_OR_START);
                            // A stop clears the flag, so onStop leaves playback alone after the
                            // page has stopped it.
                            isPlayVoice = action.equals("playMusic");
                            // Posted to the web view's queue; the page is told whether it is now
                            // playing or stopped.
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
                            // Only the what code is sent, since the handler reads id from the
                            // field and needs no data bundle.
                            handler.sendEmptyMessage(0);
                            break;
                        case "share":
                            // getJSONObject throws if share is missing, which skips the dismiss
                            // and the showVoteInfo call.
                            share = json.getJSONObject("share");
                            dialog.dismiss();
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:showVoteInfo()");
                                }
                            });

                            break;
                        case "doBack":
                            // Pops this fragment manager's back stack; if the stack is empty,
                            // nothing is popped.
                            getFragmentManager().popBackStack();
                            break;
                        case "vote":
                            // An empty user id means no login: the login screen opens and no vote
                            // request is made.
                            if (getUserId().length() == 0) {
                                startActivity(new Intent(getActivity(), LoginActivity.class));
                                return null;
                            }
                            // Name and value pairs for the request: userId, the page's logid and
                            // this activity id.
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
                            // The response is read as a JSONObject carrying info and msg, plus
                            // remain and votenum when msg is ok.
                            request("Activity/dovote", mList, new Function<Object, Object>() {
                                @Override
                                public Object apply(Object data) {
                                    try {
                                        String notifyMsg = "";
                                        JSONObject res = (JSONObject) data;
                                        String info = res.getString("info");
                                        FragmentActivity activity = getActivity();
                                        String negativeText = "关闭";
                                        // On ok, a nonzero remain gives the continue-voting label
                                        // and notifyMsg includes votenum, e.g. votenum 3 shows 3
                                        // in brackets; otherwise the close label stays and
                                        // notifyMsg is empty.
                                        if (res.get("msg").equals("ok")) {
                                            if (res.getInt("remain") != 0) {
                                                negativeText = "继续投票";
                                            }
                                            notifyMsg = "已投票（" + res.getString("votenum") + "）";
                                        }
                                        final String notifyMsgFinal = notifyMsg;
                                        // afterVote is called for every response, with an empty
                                        // string when the vote was not ok.
                                        webView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                webView.loadUrl("javascript:afterVote('" + notifyMsgFinal + "')");
                                            }
                                        });
                                        // Uses the androidx AlertDialog builder, unlike the
                                        // framework AlertDialog held in the dialog field.
                                        new androidx.appcompat.app.AlertDialog
                                                .Builder(activity)
                                                .setMessage(info)
                                                .setPositiveButton("随便逛逛", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Posted so the tab switch runs after the click
                                                        // handler has returned.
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
                } catch (
                        JSONException e) {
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
                // share is null here until the page has sent its share action.
                new ShareView(getActivity(), share).show();
                break;
        }
    }

    /**
     * Requires MainActivity as the host when it runs, because of the cast; it calls initSelectTab
     * with 0.
     */
    class SelectHomeTab implements Runnable {
        public void run() {
            ((MainActivity) getActivity()).initSelectTab(0);
        }
    }
}
