/*
 * Shows an agreement page in a WebView and waits for the user to agree or disagree. Agreeing
 * stores "yes" under authAgreement and opens MainActivity; disagreeing just closes the screen.
 * Page script calls back through the "android" bridge with a key, and the bridge posts a message
 * to a main-thread Handler. The Handler switches between the agreement page and a second page,
 * toggling the buttons. The back icon sends the same message as the page's "fanhui" key.
 */
package cn.com.torleren.xiaohe;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

public class AgreementActivity extends BaseActivity implements View.OnClickListener {
    private WebView webView;
    private WebSettings settings;
    private TextView disagree, agree;
    private ImageView historyBack;

    /**
     * Bound to the main looper because bridge calls arrive on a WebView thread, while views and
     * the WebView may only be touched on the main thread. Message 1 hides both choices, shows the
     * back icon and loads the second page. Message 2 restores the choices and reloads the
     * agreement page. Any other code is ignored.
     */
    private Handler handle = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                disagree.setVisibility(View.GONE);
                agree.setVisibility(View.GONE);
                historyBack.setVisibility(View.VISIBLE);
                webView.loadUrl("https://app.example/apk/ertong.html?v=1");
            } else if (msg.what == 2) {
                disagree.setVisibility(View.VISIBLE);
                agree.setVisibility(View.VISIBLE);
                historyBack.setVisibility(View.GONE);
                webView.loadUrl("https://app.example/apk/xieyi.html?v=1");
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        /**
         * 加载布局
         */
        super.onCreate(savedInstanceState);
        fullScreen(this);
        setContentView(R.layout.agreement_activity);

        // Must follow setContentView, since initLoadUrl looks up the WebView in that layout and
        // also sets the webView field that the handler later uses.
        initLoadUrl("https://app.example/apk/xieyi.html?v=1");

        disagree = (TextView) findViewById(R.id.disagree);
        agree = (TextView) findViewById(R.id.agree);
        historyBack = (ImageView) findViewById(R.id.historyBack);
        disagree.setOnClickListener(this);
        agree.setOnClickListener(this);
        historyBack.setOnClickListener(this);
    }

    /**
     * 声明初始化
     */
    protected void initLoadUrl(String url) {
        webView = (WebView) findViewById(R.id.webView);
        settings = webView.getSettings();
        settings.setLoadsImagesAutomatically(true);  // 支持加载图片
        settings.setJavaScriptEnabled(true);  // 加载js
        settings.setLoadWithOverviewMode(true);  // 缩放至屏幕大小
        webView.setVerticalScrollBarEnabled(false);  // 隐藏滚动条
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Registered before loadUrl so the first page already sees it: page script calls
        // android.returnAndroid(key).
        webView.addJavascriptInterface(new AndroidJavaScript(), "android");
        webView.loadUrl(url);
    }

    private class AndroidJavaScript { // js 调用 android 函数
        @JavascriptInterface
        public void returnAndroid(String key){
            // Only "ertong" and "fanhui" do anything; any other key is ignored.
            if( key.equals("ertong")) {
                AgreementActivity.this.handle.sendEmptyMessage(1);
            } else if( key.equals("fanhui")) {
                AgreementActivity.this.handle.sendEmptyMessage(2);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.disagree :
                finish();
                break;

            case R.id.agree :
                // Saved in the shared "common" preferences so the choice outlives this screen.
                // finish() then removes this screen, so Back from MainActivity does not return
                // here.
                this.putData("authAgreement", "yes");
                Intent it = new Intent(this, MainActivity.class);
                startActivity(it);
                finish();
                break;

            case R.id.historyBack:
                // Goes through the handler, the same path as the page's "fanhui" key, so both ways
                // back give the same view state.
                this.handle.sendEmptyMessage(2);
            break;
        }
    }
}
