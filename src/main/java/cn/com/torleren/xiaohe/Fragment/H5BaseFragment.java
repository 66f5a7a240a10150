/*
 * Base for fragments that show a web page. initLoadUrl finds the WebView in currentView, enables
 * JavaScript, installs a chrome client and loads the URL. The page title is copied into appTitle,
 * and the WebView stays hidden until loading reaches 100 percent. Scripts can call into the app
 * through an object exposed as "android", whose returnAndroid hands a string to androidFun when it
 * is set.
 */
package cn.com.torleren.xiaohe.Fragment;

import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.arch.core.util.Function;

import cn.com.torleren.xiaohe.R;

public class H5BaseFragment extends BaseFragment {
    protected WebView webView;
    protected WebSettings settings;
    protected TextView appTitle;
    /**
     * Set by subclasses to receive strings from the page; while it is null, returnAndroid calls
     * are ignored.
     */
    protected Function androidFun = null;

    /**
     * currentView must already be inflated with webView and appTitle before this is called.
     */
    protected void initLoadUrl(String url) {
        webView = currentView.findViewById(R.id.webView);
        appTitle = currentView.findViewById(R.id.appTitle);

        settings = webView.getSettings();
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Registered before loadUrl so scripts on the first page can see the "android" object.
        webView.addJavascriptInterface(new AndroidJavaScript(getActivity()), "android");
        setupWebChromeClient();
        webView.loadUrl(url);
    }

    private void setupWebChromeClient() {
        WebChromeClient client = new WebChromeClient() {
            //获取网站标题
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                appTitle.setText(title);
            }

            //获取加载进度
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Any progress below 100, such as 60, keeps the WebView GONE, so partial pages are
                // never shown.
                if (newProgress != 100) {
                    webView.setVisibility(View.GONE);
                } else {
                    webView.setVisibility(View.VISIBLE);
                }
            }
        };

        webView.setWebChromeClient(client);

    }

    private class AndroidJavaScript {
        private Context context;

        public AndroidJavaScript(Context context) {
            this.context = context;
        }

        /**
         * JavaScript interface methods are called on a WebView thread, not the main thread, so
         * androidFun runs there too.
         */
        @JavascriptInterface
        public void returnAndroid(String data) {
            if (androidFun != null) {
                androidFun.apply(data);
            }
        }

        @JavascriptInterface
        public void toast(String str) {
            Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
        }
    }
}
