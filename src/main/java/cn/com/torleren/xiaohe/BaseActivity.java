/*
 * Base screen shared by the app's activities. Every instance is tracked in a static list from
 * onCreate until onDestroy. It stores string values in one private "common" preferences file and
 * reads JSON config from it. It posts JSON requests through RequestThread, passing parsed replies
 * to a callback or, on failure, opening SystemError. It also applies full-screen window flags,
 * shows a loading dialog, and forwards permission results with codes above 1010 to one static
 * callback.
 */
package cn.com.torleren.xiaohe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.arch.core.util.Function;

import cn.com.torleren.xiaohe.Util.Common;
import cn.com.torleren.xiaohe.Util.FunctionCallback;
import cn.com.torleren.xiaohe.Util.RequestThread;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {
    /**
     * Static, so one callback serves every activity; each setRequestPermissionsCallback call
     * replaces it, and it stays set after it fires.
     */
    private static FunctionCallback.onCallback permissionCallback;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the removal in onDestroy, so the list holds activities that have been
        // created and not yet destroyed, in creation order.
        activityStack.add(this);
    }

    /**
     * Static and shared by all subclasses; it keeps strong references to each activity until that
     * activity's onDestroy runs.
     */
    protected static ArrayList<Activity> activityStack = new ArrayList<Activity>();

    /**
     * 播放、下载专辑本地信息
     */
    protected String[] getAvPlayInfo() {
        String avPlayInfo = getData("avPlayInfo");
        // getData returns "" for a missing key, so nothing stored gives an empty array. "a,b,c,d"
        // gives four parts, and MainActivity.redirectToAv reads indexes 0 to 3.
        if (avPlayInfo.length() > 0) {
            return avPlayInfo.split(",");
        } else {
            return new String[0];
        }
    }

    /**
     * 获取本地某个配置信息
     * @throws JSONException
     */
    protected String getConfig(String key) throws JSONException {
        // A missing "configs" entry reads as "", which JSONObject rejects with JSONException. "{}"
        // returns null. A non-empty object without the key also throws, from getString.
        JSONObject configs = new JSONObject(getData("configs"));
        if (configs.length() == 0) {
            return null;
        }
        return configs.getString(key);
    }

    /**
     * https 接口请求
     * @param url     接口链接
     * @param params  post 参数
     * @param callback  成功回调
     * @param context   当前 activity 上下文
     */
    protected void request(final String url, final ArrayList params, final Function callback, final Context context) {
        try {
            JSONObject data = new JSONObject();
            // Each element is a list with the key at index 0 and the value at index 1. For
            // [["id","5"],["page","1"]] the body is {"id":"5","page":"1"}. A repeated key keeps
            // the last value.
            if (params.size() > 0) {
                for (int i = 0; i < params.size(); i++) {
                    ArrayList<String> item = (ArrayList<String>) params.get(i);
                    data.put(item.get(0), item.get(1));
                }
            }

            // Handler(Callback) binds to the calling thread's looper, so request must be called
            // from a looper thread, such as the main thread, where the callback then runs.
            RequestThread thread = new RequestThread(url, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == 1) {
                        try {
                            JSONObject json = Common.fromJsonToObject(msg.getData(), context);
                            // Null or empty parsed replies are dropped without calling the
                            // callback or showing the error screen.
                            if (json != null && json.length() != 0) {
                                callback.apply(json);
                            } else {
                                return false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Any what other than 1 opens SystemError and finishes this activity.
                        BaseActivity.this.systemInfo(context);  // 提示系统维护或升级
                    }
                    return false;
                }
            }), data);
            thread.start(); // 启动线程
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 轻提示
     */
    protected void toast(Context context, String text){
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 设置用户 id
     */
    protected void setUserId(String userId) {
        this.putData("userId", userId);
    }

    /**
     * 获得用户 id
     */
    protected String getUserId_2() {
        return this.getData("userId");
    }

    /**
     * 保存常用数据
     */
    protected void putData(String key, String value){
        // apply writes in the background, but a getData call in this process sees the new value at
        // once.
        SharedPreferences common =  this.getSharedPreferences("common", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = common.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * 获取本地存储的信息
     * @return String
     */
    protected String getData(String key){
        SharedPreferences common =  this.getSharedPreferences("common", Context.MODE_PRIVATE);
        // Missing keys read as "", never null, which callers such as getAvPlayInfo rely on.
        return common.getString(key, "");
    }

    /**
     * 直接全屏显示，不需要设置全屏代码
     */
    protected void fullScreen(Activity activity){
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        // Lets the layout draw behind the status bar. The transparent bar color only takes effect
        // with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(option);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);  // 设置状态栏为透明色
    }

    protected void systemInfo(Context context) {
        // Starts the error screen from the given context but finishes this activity, whichever
        // context is passed.
        Intent it = new Intent(context, SystemError.class);
        startActivity(it);
        finish();
    }

    protected AlertDialog showLoading(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View mView = View.inflate(context, R.layout.dialog, null);
        builder.setView(mView);
        AlertDialog alertDialog = builder.create();
        // Already shown on return; the caller owns the dialog and must dismiss it.
        alertDialog.show();
        return alertDialog;
    }

    protected void onDestroy() {
        super.onDestroy();
        activityStack.remove(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request codes above 1010 reach the shared callback. An empty grantResults, as on a
        // cancelled request, counts as denied.
        if (requestCode > 1010) {
            boolean isGranted = grantResults.length > 0;
            for (int result : grantResults) {
                // One denial among several results is enough to report denied: [GRANTED, DENIED]
                // calls denied().
                if (result == PackageManager.PERMISSION_DENIED) {
                    isGranted = false;
                    break;
                }
            }

            // With no callback set, results above 1010 are dropped.
            if (permissionCallback != null) {
                if (isGranted) {
                    permissionCallback.granted();
                } else {
                    permissionCallback.denied();
                }
            }
        }
    }

    public void setRequestPermissionsCallback(FunctionCallback.onCallback callback) {
        permissionCallback = callback;
    }
}
