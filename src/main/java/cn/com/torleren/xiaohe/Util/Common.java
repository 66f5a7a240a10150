package cn.com.torleren.xiaohe.Util;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by activities, fragments and adapters.
 */
public class Common {
    /**
     * 接口返回：bundle 的 "data" 是原始应答 {"data": {...}}，返回里层的 data 对象
     */
    public static JSONObject fromJsonToObject(Bundle bundle, Context context) throws JSONException {
        return new JSONObject(bundle.getString("data")).getJSONObject("data");
    }

    /**
     * 链接参数：query 的 key=value，以及 /App/Webview/albuminfo/id/5 中 webview 之后的 type 与 /key/value 对。
     * 没有参数时返回空对象
     */
    public static JSONObject handleUrlParam(String url) {
        JSONObject json = new JSONObject();
        try {
            Uri uri = Uri.parse(url == null ? "" : url);
            if (uri.isHierarchical()) {
                for (String key : uri.getQueryParameterNames()) {
                    json.put(key, uri.getQueryParameter(key));
                }
            }
            List<String> path = uri.getPathSegments();
            for (int i = 0; i < path.size(); i++) {
                if (path.get(i).equalsIgnoreCase("webview") && i + 1 < path.size()) {
                    json.put("type", path.get(i + 1));
                    for (int j = i + 2; j + 1 < path.size(); j += 2) {
                        json.put(path.get(j), path.get(j + 1));
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 中国大陆手机号：1 开头 11 位
     */
    public static boolean isMobile(String phone) {
        return phone != null && phone.matches("^1[3-9]\\d{9}$");
    }

    /**
     * 价格显示，如 "12.5" 显示为 "￥12.50"
     */
    public static String money(String price) {
        try {
            return "￥" + new BigDecimal(price).setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException | NullPointerException e) {
            return "￥" + price;
        }
    }

    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dp(Context context, int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
