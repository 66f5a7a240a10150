/*
 * Shows one album's detail as a web page and carries out the actions that page asks for. The album
 * id comes from the arguments. With any logged-in user id, it forms the URL that is loaded. Calls
 * from the page arrive through androidFun as JSON strings and are posted to mHandle. There they
 * are dispatched by their action field to the share, redirect, comment, zan and collect handlers,
 * whose server replies go back into the page as JavaScript calls. A loading dialog opened after
 * layout stays up until the page sends its share data, and onResume reloads the page once a
 * purchase is confirmed.
 */
package cn.com.torleren.xiaohe.AlbumFragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.arch.core.util.Function;

import cn.com.torleren.xiaohe.Buy.AvActivity;
import cn.com.torleren.xiaohe.Fragment.H5BaseFragment;
import cn.com.torleren.xiaohe.Login.LoginActivity;
import cn.com.torleren.xiaohe.MainActivity;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.Util.Common;
import cn.com.torleren.xiaohe.Util.SoftKeyBoardListener;
import cn.com.torleren.xiaohe.View.ShareView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作品详情
 */
public class AlbumDetailFragment extends H5BaseFragment implements View.OnClickListener {

    private String id;
    private MainActivity mActivity;
    /**
     * Key of a stored flag read in onResume; onCreateView clears it, and a value of "callback"
     * asks for a payment check on the next resume.
     */
    private String resumeTag = "userCallbackResume";
    /**
     * Share data from the page; it stays null until the page sends a share action, and is passed
     * as is to ShareView.
     */
    private JSONObject share;
    /**
     * Loading dialog; once set it is never set back to null, so the post in onCreateView opens it
     * at most once per instance.
     */
    private AlertDialog dialog = null;

    /**
     * Created without a Looper, so it uses the Looper of the thread that builds the fragment, and
     * page calls run there instead of on the thread that called androidFun.
     */
    private Handler mHandle = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 1) {
                try {
                    JSONObject params = (JSONObject) message.obj;
                    // Unknown actions do nothing; a missing key throws JSONException, which is
                    // printed and the message dropped.
                    switch (params.getString("action")) {
                        case "share":
                            // The page's share message also ends loading: a missing share object
                            // becomes an empty one, and the dialog is dismissed.
                            share = params.has("share") ? params.getJSONObject("share") : new JSONObject();
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            break;
                        case "redirect":
                            doRedirect(params);
                            break;
                        case "comment":
                            doComment(params.getString("aid"), params.getString("content"));
                            break;
                        case "zan":
                            doZan(params.getString("aid"));
                            break;
                        case "collect":
                            doCollect(params.getString("aid"));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // for this plain Handler.
            return false;
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.web, container, false);
        ((TextView) currentView.findViewById(R.id.appTitle)).setText("详情");
        // Clears the resume flag so a new view does not start a payment check left over from
        // before.
        putData(resumeTag, "");
        currentView.findViewById(R.id.shareBtn).setOnClickListener(this);
        currentView.findViewById(R.id.historyBack).setOnClickListener(this);
        mActivity = (MainActivity) getActivity();
        mActivity.initTabActive(3);

        SoftKeyBoardListener.setListener(mActivity, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                // Passes the keyboard height converted to dp, quoted as a string, so the page can
                // move its content; hiding sends 0.
                webView.loadUrl("javascript:changePosition('" + Common.px2dp(mActivity, height) + "')");
            }

            @Override
            public void keyBoardHide(int height) {
                webView.loadUrl("javascript:changePosition('0')");
            }
        });
        // The posted task runs once the button's view is attached, and only then opens the loading
        // dialog.
        currentView.findViewById(R.id.shareBtn).post(new Runnable() {
            @Override
            public void run() {
                if (dialog == null) {
                    dialog = showLoading();
                }
            }
        });

        Bundle param = getArguments();
        // Missing arguments or a missing id both give "0".
        this.id = param != null ? param.getString("id", "0") : "0";
        loadWebPage();

        // Parses each string from the page and posts it as a what=1 message; text that is not JSON
        // is printed and dropped, and null is always returned.
        androidFun = new Function() {
            @Override
            public Object apply(Object input) {
                try {
                    JSONObject param = new JSONObject((String) input);
                    Message msg = new Message();
                    msg.obj = param;
                    msg.what = 1;
                    mHandle.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };

        return currentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a "callback" flag together with a logged-in user asks the server whether this album
        // is paid.
        Boolean needCheck = Boolean.valueOf(getData(resumeTag).equals("callback"));
        if (needCheck && getUserId().length() > 0) {
            ArrayList<ArrayList<String>> param = new ArrayList<>();
            param.add(new ArrayList<String>() {{
                add("albumId");
                add(id);
            }});
            param.add(new ArrayList<String>() {{
                add("userId");
                add(getUserId());
            }});
            request("Album/isPay", param, new Function() {
                @Override
                public Object apply(Object input) {
                    JSONObject data = (JSONObject) input;
                    try {
                        // Reloads only when msg is "ok" and isPay is true, so the page is fetched
                        // again for the paying user.
                        if (data.getString("msg").equals("ok") && data.getBoolean("isPay")) {
                            loadWebPage();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        }
    }

    private void loadWebPage() {
        String userId = getUserId();
        // For id "12", no user gives .../albuminfo/id/12 and user "7" gives
        // .../albuminfo/id/12?userId=7.
        String url = "https://webapp.example/App/Webview/albuminfo/id/" + id + (userId.length() > 0 ? "?userId=" + userId : "");
        initLoadUrl(url);
    }

    /**
     * Without a login, opens LoginActivity and sends nothing; otherwise posts userId and aid as
     * key-value pairs and hands the new collect count to the page through returnCollect, or toasts
     * the server's info text.
     */
    private void doCollect(final String aid) {
        final String userId = getUserId();
        if (userId.equals("")) {
            startActivity(new Intent(mActivity, LoginActivity.class));
        } else {
            ArrayList<ArrayList<String>> param = new ArrayList<>();
            param.add(new ArrayList<String>() {{
                add("userId");
                add(userId);
            }});
            param.add(new ArrayList<String>() {{
                add("aid");
                add(aid);
            }});
            request("Album/collect", param, new Function() {
                @Override
                public Object apply(Object response) {
                    try {
                        JSONObject data = (JSONObject) response;
                        if (data.getString("msg").equals("ok")) {
                            webView.loadUrl("javascript:returnCollect('" + data.getString("collectNum") + "')");
                        } else {
                            toast(mActivity, data.getString("info"));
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
     * Same flow as doCollect against Album/zan, handing zanNum to the page through returnZan.
     */
    private void doZan(final String aid) {
        final String userId = getUserId();
        if (userId.equals("")) {
            startActivity(new Intent(mActivity, LoginActivity.class));
        } else {
            ArrayList<ArrayList<String>> param = new ArrayList<>();
            param.add(new ArrayList<String>() {{
                add("userId");
                add(userId);
            }});
            param.add(new ArrayList<String>() {{
                add("aid");
                add(aid);
            }});
            request("Album/zan", param, new Function() {
                @Override
                public Object apply(Object response) {
                    try {
                        JSONObject data = (JSONObject) response;
                        if (data.getString("msg").equals("ok")) {
                            webView.loadUrl("javascript:returnZan('" + data.getString("zanNum") + "')");
                        } else {
                            toast(mActivity, data.getString("info"));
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
     * Same flow as doCollect with the comment text as a third pair; on success it toasts a
     * confirmation and calls returnComment with no value.
     */
    private void doComment(final String aid, final String content) {
        final String userId = getUserId();
        if (userId.equals("")) {
            startActivity(new Intent(mActivity, LoginActivity.class));
        } else {
            ArrayList<ArrayList<String>> param = new ArrayList<>();
            param.add(new ArrayList<String>() {{
                add("userId");
                add(userId);
            }});
            param.add(new ArrayList<String>() {{
                add("aid");
                add(aid);
            }});
            param.add(new ArrayList<String>() {{
                add("comment");
                add(content);
            }});
            request("Album/comment", param, new Function() {
                @Override
                public Object apply(Object response) {
                    try {
                        JSONObject data = (JSONObject) response;
                        if (data.getString("msg").equals("ok")) {
                            toast(mActivity, "评价提交成功");
                            webView.loadUrl("javascript:returnComment()");
                        } else {
                            toast(mActivity, data.getString("info"));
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
     * Picks a navigation by the redirect field; unknown values do nothing, and a missing key
     * throws to the handler, which prints it.
     */
    private void doRedirect(JSONObject params) throws JSONException {
        String redirect = params.getString("redirect");
        switch (redirect) {
            case "home":
                mActivity.initSelectTab(0);
                break;
            case "category":
                AlbumCategoryFragment categoryFragment = new AlbumCategoryFragment();
                Bundle param = new Bundle();
                param.putString("id", params.getString("cId"));
                categoryFragment.setArguments(param);
                // Pops the top back-stack entry before redirecting, so the category is not stacked
                // on top of it.
                getFragmentManager().popBackStack();
                redirect(categoryFragment);
                break;
            case "purchasealbum":
                String aid = params.getString("aId");
                createPurchaseDialog(aid, "");
                break;
            case "paper":
                String dataUri = params.getString("href");
                Uri uri = Uri.parse(dataUri);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing component and selector leaves the system to choose a browsable app from
                // the URI alone.
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(intent);
                break;
            case "av":
                redirectAv(params.getString("format"), params.getString("avId"), params.getString("aId"));
                break;
            case "purchaseav":
                // Starts AvActivity with the album and item ids sent by the page.
                Intent avIntent = new Intent(getActivity(), AvActivity.class);
                avIntent.putExtra("aId", params.getString("aId"));
                avIntent.putExtra("avId", params.getString("avId"));
                startActivity(avIntent);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.historyBack:
                historyBack();
                break;
            case R.id.shareBtn:
                // share is null if the page has not sent it yet.
                ShareView sv = new ShareView(mActivity, share);
                sv.show();
                break;
        }
    }
}
