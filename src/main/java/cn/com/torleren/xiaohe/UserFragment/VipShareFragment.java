/*
 * Hosts a bundled HTML page in a `WebView` and bridges it to the server. The page calls
 * `android.returnAndroid` with JSON such as {"action":"signup"}. The action is routed to load,
 * sign-in, claim-VIP or share handlers, and each request goes to "User/sharevip" with the user id
 * and an optional `op`. The raw JSON reply is passed back to the page by calling `initWebLayout`,
 * `signUpCallBack` or `getVipCallBack` through a `javascript:` URL. The `share` object from the
 * load and sign-in replies is what the share dialog later shows.
 */
package cn.com.torleren.xiaohe.UserFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.arch.core.util.Function;

import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.View.ShareView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/*
    VIP分享
 */

public class VipShareFragment extends BaseFragment implements View.OnClickListener {
    private WebView webView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vip_share, container, false);
        TextView textView = view.findViewById(R.id.appTitle);
        textView.setText("VIP免费领");
        view.findViewById(R.id.shareBtn).setOnClickListener(this);
        view.findViewById(R.id.historyBack).setOnClickListener(this);
        webView = view.findViewById(R.id.sWebView);
        WebSettings settings = webView.getSettings();
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        //隐藏水平和垂直滚动条
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // JavaScript must be enabled for the page to call in. The page reaches the bridge as
        // `window.android`, and only methods marked `@JavascriptInterface` are exposed.
        webView.addJavascriptInterface(new AndroidJavaScript(getActivity()),"android");
        // A plain `WebViewClient` keeps page navigation inside this `WebView` instead of handing
        // it to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("file:///android_asset/html/vip_share.html");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // `currentContext` comes from the base class. It is filled only when empty, so an existing
        // value is kept.
        if(currentContext == null){
            currentContext = getActivity();
        }
    }

    /**
     * The `WebView` calls these methods on its own JavaScript thread, not the UI thread. That is
     * why the handlers post their UI work to `webView` or `runOnUiThread`.
     */
    private class AndroidJavaScript{
        private Context context;
        public AndroidJavaScript(Context context){
            this.context = context;
        }

        @JavascriptInterface
        public void toast(String msg){
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
        @JavascriptInterface
        public void returnAndroid(String msg){
            try {
                JSONObject obj = new JSONObject(msg);
                // The action is lowercased, so "Load" and "LOAD" both match. Unknown actions are
                // ignored, and bad JSON or a missing "action" key is only logged.
                String action = obj.getString("action").toLowerCase();
                switch (action){
                    case "load":
                        getData();
                        break;
                    case "signup":
                        signup();
                        break;
                    case "get_vip":
                        getVipPrize();
                        break;
                    case "share":
                        userShare();
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Set by the load and sign-in replies but not by the claim reply. It stays null until one of
     * those replies parses, and `userShare` passes its latest value to `ShareView`.
     */
    private JSONObject share;
    private void getData(){
        final String uId = getUserId();
        // Without a user id, `doLogin` runs instead and the page never gets its `initWebLayout`
        // call.
        if(uId.isEmpty()){
            doLogin();
        }else{
            ArrayList params = new ArrayList(){{
                add(new ArrayList<String>(){{
                    add("userId");
                    add(uId);
                }});
            }};
            request("User/sharevip", params, new Function() {
                @Override
                public Object apply(Object input) {
                    JSONObject res = (JSONObject)input;
                    try {
                        // Even when "share" is missing, the reply is still forwarded to the page
                        // below.
                        share = res.getJSONObject("share");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Joining `input` calls `JSONObject.toString`, which gives JSON text
                            // that is also a valid JavaScript object literal, e.g.
                            // initWebLayout({"share":{...}}).
                            String url = "javascript:initWebLayout("+input+")";
                            webView.loadUrl(url);
                        }
                    });
                    return null;
                }
            });
        }
    }
    //签到
    private  void signup(){
        ArrayList params = new ArrayList(){{
            add(new ArrayList<String>(){{
                add("userId");
                add(getUserId());
            }});
            add(new ArrayList<String>(){{
                add("op");
                add("signup");
            }});
        }};
        request("User/sharevip", params, new Function() {
            @Override
            public Object apply(Object input) {
                JSONObject res = (JSONObject)input;
                try {
                    // "share" is read first, so a reply without it throws before the alert and
                    // `signUpCallBack`, and the page gets nothing.
                    share = res.getJSONObject("share");
                    String msg = res.getString("msg");
                    // An "error" reply shows its "info" text, but the reply is still forwarded to
                    // the page afterwards.
                    if(msg.equals("error")){
                        String info = res.getString("info");
                        alertMessage("系统提示",info,"确定",null,null,null);
                    }
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            String url = "javascript:signUpCallBack("+input+")";
                            webView.loadUrl(url);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }
    //领取vip
    private void getVipPrize(){
        ArrayList params = new ArrayList(){{
            add(new ArrayList<String>(){{
                add("userId");
                add(getUserId());
            }});
            add(new ArrayList<String>(){{
                add("op");
                add("get_vip");
            }});
        }};
        request("User/sharevip", params, new Function() {
            @Override
            public Object apply(Object input) {
                JSONObject res = (JSONObject)input;
                try {
                    // Both "info" and "msg" are read before branching, so a reply missing either
                    // one skips the alert and the page callback.
                    String info = res.getString("info");
                    String msg = res.getString("msg");
                    if(msg.equals("error")){
                        alertMessage("系统提示",info,"关闭",null,null,null);
                    }else{
                        // The success alert has two buttons. Only a callback value of "first"
                        // leads to `backToHome`; any other value does nothing.
                        alertMessage("系统提示",info,"去逛逛","关闭",null,new Function(){
                            @Override
                            public Object apply(Object s) {
                                if(s.toString().equals("first")){
                                    //返回首页
                                    backToHome();
                                }
                                return null;
                            }
                        });
                    }
                    // The page gets the reply whether it was an error or a success, so it can
                    // update its own state.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            String js = "javascript:getVipCallBack("+input+")";
                            webView.loadUrl(js);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }
    //分享
    private void userShare(){
        // Forced onto the UI thread because this runs both from the JavaScript bridge thread and
        // from button clicks.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes whatever `share` holds at that moment, which is null if no load or
                // sign-in reply has arrived yet.
                ShareView shareView = new ShareView(getActivity(),share);
                shareView.show();
            }
        });
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.historyBack:
                super.historyBack();
                break;
            case R.id.shareBtn:
                // The native button opens the same share dialog as the page's "share" action.
                userShare();
                break;
            default:
                break;
        }
    }
}
