/*
 * Receives opened system notifications from the push SDK's popup activity and routes them.
 * "webUrl" opens WebActivity with the "url" field parsed from the JSON "param" extra. Any other
 * "activity" value opens MainActivity, passing "activity" as "from" and "param" unchanged. A JSON
 * error falls back to a plain MainActivity start.
 */
package cn.com.torleren.xiaohe;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.sdk.android.push.AndroidPopupActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PopUpActivity extends AndroidPopupActivity {

    protected void onCreate(Bundle savedInstanceState) {
        /**
         * 加载布局
         */
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
    }

    @Override
    protected void onSysNoticeOpened(String title, String content, Map<String, String> extra) {
        Intent it;
        try {
            String from = extra.get("activity");
            if (from != null && from.equals("webUrl")) {  // 跳转 web 页面
                it = new Intent(this, WebActivity.class);
                // No param is read as an empty one: its missing url goes to the home page below.
                JSONObject params = new JSONObject(extra.get("param") != null ? extra.get("param") : "{}");
                // getString throws JSONException when "param" is invalid JSON or lacks "url",
                // sending control to the fallback below.
                it.putExtra("url", params.getString("url"));
            } else {    // 跳转到首页，从首页跳转到其他页面
                it = new Intent(this, MainActivity.class);
                // Without an "activity" value MainActivity starts with no "from" and stays on the
                // home tab.
                if (from != null) {
                    it.putExtra("from", from);
                    if (extra.get("param") != null) {
                        it.putExtra("param", extra.get("param"));
                    }
                }
            }

            startActivity(it);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();

            // The fallback carries no extras, so MainActivity opens on its default tab.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
