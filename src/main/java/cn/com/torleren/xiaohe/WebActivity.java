/*
 * A full-screen WebView page that loads the url extra and exposes a JavaScript bridge named
 * android. Pages call returnAndroid with a JSON string whose action picks the response: sending
 * the user id back into the page, setting the title bar, showing a share sheet, opening login, or
 * posting to the handler. The handler always leaves the page through the default back behavior,
 * and for codes 100 and 120 it also broadcasts operator.usercenter. Links load in the same
 * WebView, with the bridge attached or removed by host, and downloads go to a VIEW intent.
 */
package cn.com.torleren.xiaohe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.torleren.xiaohe.Login.LoginActivity;
import cn.com.torleren.xiaohe.View.ShareView;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends BaseActivity implements View.OnClickListener {
    private WebView webView;
    protected WebSettings settings;

    /**
     * 返回上一页，并按指令通知用户中心
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Navigation happens first for every code, so 110 (home) only closes the page and
            // sends no broadcast.
            navigateToBack();
            if (msg.what == 100){
                Intent intent = new Intent("operator.usercenter");
                intent.putExtra("cmd",100);
                sendBroadcast(intent);
            }else if(msg.what == 120){
                Intent intent = new Intent("operator.usercenter");
                Bundle bundle = msg.getData();
                // Message 120 maps to cmd 101 and carries the albumId string.
                intent.putExtra("cmd",101);
                intent.putExtra("albumId",bundle.getString("albumId"));
                sendBroadcast(intent);
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全屏
        fullScreen(this);
        setContentView(R.layout.web);
        findViewById(R.id.shareBtn).setVisibility(View.GONE);
        Intent intent = getIntent();
        // Starts empty so that a missing url extra ends setup with a toast; the activity then
        // stays open with no WebView configured.
        String address = "";
        if (intent.hasExtra("url")) {
            address = intent.getStringExtra("url");
        }
        if(address.equals("")){
            Toast.makeText(this,"系统错误",Toast.LENGTH_SHORT).show();
            return;
        }
        webView = findViewById(R.id.webView);
        settings = webView.getSettings();
        settings.setLoadsImagesAutomatically(true);//图片自动加载
        settings.setJavaScriptEnabled(true);//启用js
        settings.setLoadWithOverviewMode(true);//缩放至屏幕大小显示

        webView.setVerticalScrollBarEnabled(false);//取消垂直滚动条
        webView.setHorizontalScrollBarEnabled(false);//取消水平滚动条
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        settings.setJavaScriptCanOpenWindowsAutomatically(true);//设置js可以直接打开窗口，如window.open()

        // Registered before the first load so that the initial page can call android methods right
        // away.
        webView.addJavascriptInterface(new AndroidJavaScript(this),"android");//添加js监听，第二个参数为“android”，即js代码中android.xxx()

        webView.loadUrl(address);
        // A URL without a host gives null, and TextUtils.equals treats two nulls as equal.
        final String site = Uri.parse(address).getHost();
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The bridge is for the opened site's pages only: a link to another site loads
                // without it.
                if (TextUtils.equals(Uri.parse(url).getHost(), site)) view.addJavascriptInterface(new AndroidJavaScript(WebActivity.this), "android");
                else view.removeJavascriptInterface("android");
                // Loading the link by hand and returning true keeps every link inside this
                // WebView.
                view.loadUrl(url);
                return true;
            }
        });
        // 自定义下载监听
        webView.setDownloadListener(new WebViewDownLoadListener());
        findViewById(R.id.historyBack).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.historyBack){
            onBackPressed();
        }
    }

    /**
     * JavaScript interface methods are called off the UI thread, so the UI work below goes through
     * post, runOnUiThread or the main-looper handler.
     */
    private class AndroidJavaScript {
        private Context context;
        public AndroidJavaScript(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void toast(String msg){
            Toast.makeText(WebActivity.this, msg, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void returnAndroid(final String data){
            try {
                JSONObject json = new JSONObject(data);
                // Matching ignores case; an unknown action does nothing, and a missing action
                // throws and is only logged.
                String action = json.getString("action").toLowerCase();
                switch (action) {
                    case "userid":
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Calls returnCallBackUserId, defined by the page, with the id as
                                // a single-quoted string literal.
                                webView.loadUrl("javascript:returnCallBackUserId('" + getUserId_2() + "')");
                            }
                        });
                        break;
                    case "title":
                        // Falls back to the default title when the key is absent.
                        String title = json.has("title")?json.getString("title"):"详情";
                        TextView appTitle = findViewById(R.id.appTitle);
                        if(appTitle != null){
                            runOnUiThread(() -> appTitle.setText(title));
                        }
                        break;
                    case "share":
                        // ShareView gets the same object with link copied to url; if link is
                        // missing, it throws and no share is shown.
                        json.put("url",json.get("link"));
                        ShareView shareView = new ShareView(WebActivity.this, json);
                        runOnUiThread(shareView::show);
                        break;
                    case "user":
                        // Message codes are 100 for user, 110 for home and 120 for album; the
                        // handler decides what each one triggers.
                        Message userMessage = new Message();
                        userMessage.what = 100;
                        handler.sendMessage(userMessage);
                        break;
                    case "home":
                        Message homeMessage = new Message();
                        homeMessage.what = 110;
                        handler.sendMessage(homeMessage);
                        break;
                    case "album":
                        Message albumMessage = new Message();
                        albumMessage.what = 120;
                        Bundle albumData = new Bundle();
                        // albumId is required; without it the exception is logged and no message
                        // is sent.
                        albumData.putString("albumId", json.getString("albumId"));
                        albumMessage.setData(albumData);
                        handler.sendMessage(albumMessage);
                        break;
                    case "login":
                        startActivity(new Intent(WebActivity.this,LoginActivity.class));
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets the handler close the page the same way the back button does.
     */
    private void navigateToBack(){
        super.onBackPressed();
    }

    private class WebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // 利用系统的方法来完成下载过程
            Uri uri = Uri.parse(url); //也可以使用  Intent.ACTION_VIEW
            // Any download link goes to whichever app handles VIEW for that URI; this page saves
            // nothing itself.
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            startActivity(intent);
        }
    }
}
