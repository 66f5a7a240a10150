/*
 * A launch screen that either goes straight to MainActivity or first shows an agreement dialog.
 * onCreate registers with the WeChat SDK. Only when the stored agreement flag is yes does it
 * create the notification channel and start crash reporting and push registration. It always
 * fetches Home/config into storage and requests permissions. The permission result, or a return
 * from the notification settings page, runs checkNotificationState. That check may prompt the user
 * and always ends by posting message 1, which the handler turns into navigation.
 */
package cn.com.torleren.xiaohe;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.arch.core.util.Function;

import cn.com.torleren.xiaohe.Util.Enum;
import cn.com.torleren.xiaohe.Util.NotificationSetUtil;
import cn.com.torleren.xiaohe.View.AgreeDialog;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
    /**
     * The request code matched in onRequestPermissionsResult; results with any other code are
     * ignored.
     */
    private final int permissionCode = 3;
    /**
     * The storage key whose value yes marks the agreement as accepted.
     */
    private String agreementKey = "authAgreement";
    /**
     * Read once in onCreate; accepting in the dialog stores the key but leaves this field as is,
     * since the activity finishes right away.
     */
    private Boolean isSign = false;
    private Context mContext;
    /**
     * Set only when the user opens the notification settings, so onResume checks again on return;
     * it starts false so the first onResume does not check before permissions answer.
     */
    private Boolean isAuthBack;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        //全屏
        fullScreen(this);
        isAuthBack = false;
        mContext = this;
        // 通过WXAPIFactory工厂，获取IWXAPI的实例并注册
        IWXAPI api = WXAPIFactory.createWXAPI(this, Enum.APP_ID, false);
        api.registerApp(Enum.APP_ID);
        // Only a stored value exactly equal to yes counts; after acceptance, the SDK setup below
        // first runs on a later launch.
        isSign = getData(agreementKey).equals("yes");
        if(isSign){
            //创建通知渠道一次
            createNotificationChannel();
            //bugly初始化 false表示不开启debug日志
            CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
            //阿里云推送初始化并注册本设备
            PushServiceFactory.init(getApplicationContext());
            PushServiceFactory.getCloudPushService().register(getApplicationContext(), new CommonCallback() {
                @Override
                public void onSuccess(String response) {
                    // Both push callbacks only log; neither result affects the splash flow.
                    Log.d("MPS:register", response);
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    Log.e("MPS:registerFail", errorCode + " " + errorMessage);
                }
            });
        }
        //后台获取基本设置
        request("Home/config",new ArrayList(), new Function() {
            @Override
            public Object apply(Object input) {
                try {
                    JSONObject res = (JSONObject) input;
                    // Stores the config object as a JSON string under configs; a response without
                    // config is logged and nothing is written.
                    putData("configs",res.getJSONObject("config").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        },this);
        // Whatever is granted, the answer only serves to trigger checkNotificationState through
        // the callback below.
        requestPermissions(new String[]{ Manifest.permission.WRITE_SETTINGS,Manifest.permission.CHANGE_CONFIGURATION,
                Manifest.permission.INTERNET,Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,Manifest.permission.WRITE_SECURE_SETTINGS,Manifest.permission.FOREGROUND_SERVICE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED,Manifest.permission.REORDER_TASKS
        },permissionCode);
    }

    private void createNotificationChannel() {
        // 创建NotificationChannel
        NotificationChannel channel = new NotificationChannel("local_push", "本地推送", NotificationManager.IMPORTANCE_HIGH);
        // 用NotificationManager的createNotificationChannel()方法创建该NotificationChannel，之后便可在该NotificationChannel上发送通知了
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notifications can then be posted on channel id local_push at high importance.
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==permissionCode){
            checkNotificationState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isAuthBack) {
            checkNotificationState();
        }
    }

    //判断通知是否开启
    private void checkNotificationState(){
        //已选择不再显示时直接处理
        if(getData("noNotification").equals("yes")){
            handle.sendEmptyMessage(1);
        }else{
            // Enabled notifications move on at once; only signed users see the prompt, while
            // unsigned ones go straight on to the agreement dialog.
            if(NotificationSetUtil.isNotificationEnabled(mContext)){
                handle.sendEmptyMessage(1);
            }else if(isSign){
                AlertDialog.Builder isOpenDialog = new AlertDialog.Builder(mContext);
                isOpenDialog.setMessage("“小荷听书”APP需要获取消息推送功能，请点击“确定”按钮进行开启。");
                isOpenDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before leaving so that onResume runs this check again on
                        // return, and the dialog comes back if notifications are still off.
                        isAuthBack = true;
                        NotificationSetUtil.gotoSet(mContext);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handle.sendEmptyMessage(1);
                    }
                }).setNeutralButton("不再显示", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saves the opt-out so later checks take the first branch and skip the
                        // prompt.
                        putData("noNotification","yes");
                        handle.sendEmptyMessage(1);
                    }
                });
                // The created dialog is unused; show() on the builder builds and shows its own
                // dialog.
                isOpenDialog.create();
                isOpenDialog.show();
            }else{
                handle.sendEmptyMessage(1);
            }
        }
    }

    /**
     * 结尾处理，协议显示与否，去MainActivity页
     */
    private final Handler handle = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Every path through checkNotificationState sends what 1; no other code is handled.
            if (msg.what == 1){
                // Skips a message that arrives after finish(), so MainActivity is not opened twice
                // when the check runs from both the permission result and onResume.
                if(isFinishing()){
                    return;
                }
                if(isSign){
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                }else{
                    AgreeDialog agreeDialog = new AgreeDialog(SplashActivity.this, new AgreeDialog.OnAgreeDialog() {
                        @Override
                        public void clickCallBack(String type) {
                            // agree saves the flag before moving on; any other type opens
                            // WebActivity and leaves this activity open.
                            if(type.equals("agree")){
                                putData(agreementKey,"yes");
                                startActivity(new Intent(SplashActivity.this,MainActivity.class));
                                finish();
                            }else{
                                Intent toWebView = new Intent(SplashActivity.this,WebActivity.class);
                                // An unknown type starts WebActivity with no url extra, and
                                // WebActivity answers that with an error toast.
                                if(type.equals("privacy")){
                                    toWebView.putExtra("url","https://app.example/apk/xieyi.html?v=1");
                                }else if(type.equals("register")){
                                    toWebView.putExtra("url","https://app.example/App/Webview/agreement");
                                }
                                startActivity(toWebView);
                            }
                        }
                    });
                    // The user must choose inside the dialog; touching outside it does not dismiss
                    // it.
                    agreeDialog.setCanceledOnTouchOutside(false);
                    agreeDialog.show();
                }
            }
        }
    };

}
