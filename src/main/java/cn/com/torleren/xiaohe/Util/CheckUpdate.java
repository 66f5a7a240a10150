/*
 * Checks for a newer app build once, at construction: it reads the installed versionCode, starts a
 * RequestThread for the version endpoint, and its handler compares the server's version string
 * against that code. When the server's number is higher, it shows a dialog whose confirm button
 * opens the download link in a view intent. The handler is created on the constructing thread's
 * looper, so the parsing and the dialog run on that thread. The activity passed in must be a
 * MainActivity.
 */
package cn.com.torleren.xiaohe.Util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import cn.com.torleren.xiaohe.MainActivity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdate {
    private MainActivity cnt;
    /**
     * Set by the handler before the dialog is built, and read when the confirm button is pressed.
     */
    private String downLink;

    public CheckUpdate(final Activity activity){
        this.cnt=(MainActivity) activity;
        try{
            //获取当前APP包名
            String packageName = cnt.getApplication().getPackageName();
            //获取安装APP版本号
            PackageInfo packageInfo = cnt.getPackageManager().getPackageInfo(packageName, 0);
            // versionCode is the integer that the server version is compared against; only a
            // positive code starts the request.
            final int version = packageInfo.versionCode;
            if(version>0 ){
                try {
                    new RequestThread("Home/version", new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (msg.what == 1) {
                                try {
                                    // A message whose what is 1 carries the response as a JSON
                                    // string under the bundle key data, and its nested data object
                                    // holds version and androidLink; any other what is ignored.
                                    JSONObject resultData = new JSONObject(msg.getData().getString("data")).getJSONObject("data");
                                    if (resultData.has("version")) {
                                        // Dots are stripped so a dotted version becomes a
                                        // comparable integer: server 1.0.5 gives 105, so an
                                        // installed versionCode of 104 shows the dialog while 105
                                        // does not.
                                        String nowVersionString = resultData.getString("version").replace(".", "");
                                        downLink = resultData.getString("androidLink");
                                        if (version < Integer.parseInt(nowVersionString)) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(cnt);
                                            builder.setMessage("系统检测到有可升级的新版本，请点击进行升级！")
                                                    .setPositiveButton("确定升级", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downLink));
                                                            cnt.startActivity(intent);
                                                        }
                                                    })
                                                    .setNeutralButton("取消", null);
                                            // Skips the dialog if the activity is finishing or
                                            // destroyed, since a dialog cannot be shown on a
                                            // window that is going away.
                                            if ((cnt.isFinishing() || cnt.isDestroyed())) return false;
                                            builder.show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            return false;
                        }
                    }), new JSONObject()).start();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
    }

}
