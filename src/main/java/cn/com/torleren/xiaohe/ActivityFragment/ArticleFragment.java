/*
 * Shows one article in a web view and reacts to its page's JSON messages: playMusic and stopMusic
 * toggle playback and set isPlayVoice, and share stores the share data and closes the loading
 * dialog. onStop uses isPlayVoice to toggle playback once more and tell the page it stopped, and
 * the share button hands the stored data to ShareView.
 */
package cn.com.torleren.xiaohe.ActivityFragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.arch.core.util.Function;

import cn.com.torleren.xiaohe.Fragment.H5BaseFragment;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.Util.MusicStatus;
import cn.com.torleren.xiaohe.View.ShareView;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleFragment extends H5BaseFragment implements View.OnClickListener {
    private boolean isPlayVoice = false;
    private JSONObject share;
    private AlertDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        currentView = inflater.inflate(R.layout.web, container, false);
        currentView.findViewById(R.id.historyBack).setOnClickListener(this);
        currentView.findViewById(R.id.shareBtn).setOnClickListener(this);
        // Closed only when the page sends share, so it stays up until then.
        dialog = showLoading();
        Bundle arg = getArguments();
        // id stays in this local; it goes into the page address and is not kept.
        String id = arg.getString("id");
        initLoadUrl("https://portal.example/App/Webview/content/id/" + id);
        // Unknown actions do nothing, a JSONException is printed and swallowed, and null is
        // returned in every case.
        androidFun = new Function<String, Object>() {
            @Override
            public Object apply(String input) {
                try {
                    JSONObject json = new JSONObject(input);
                    String action = json.getString("action");
                    switch (action) {
                        case "playMusic":
                            // The flag tells onStop whether music still needs stopping. The same
                            // call serves both play and stop.
                            isPlayVoice = true;
                            playOrPauseMusic(MusicStatus.PLAY_PAUSE_OR_START);
                            break;
                        case "stopMusic":
                            // Cleared before the call, so a later onStop does not toggle playback
                            // again.
                            isPlayVoice = false;
                            playOrPauseMusic(MusicStatus.PLAY_PAUSE_OR_START);
                            break;
                        case "share":
                            // getJSONObject throws if share is missing, and the loading dialog
                            // then stays shown.
                            share = json.getJSONObject("share");
                            dialog.dismiss();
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
    public void onStop() {
        super.onStop();
        // Only this path sends triggerStopCallBack here; the music actions above send no script
        // back to the page.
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.historyBack:
                historyBack();
                break;
            case R.id.shareBtn:
                // share is null until the page has sent its share action.
                new ShareView(getActivity(), share).show();
                break;
        }
    }
}
