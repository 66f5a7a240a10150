/*
 * Handles push SDK callbacks, most of which only log; opening a notification is the only one that
 * acts. Its extras JSON chooses the screen: "activity" set to "webUrl" opens WebActivity with the
 * url taken from the nested "param" JSON, and any other value opens MainActivity. Malformed JSON
 * is only logged, and no screen opens.
 */
package cn.com.torleren.xiaohe.Util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.com.torleren.xiaohe.MainActivity;
import cn.com.torleren.xiaohe.WebActivity;

import com.alibaba.sdk.android.push.AliyunMessageIntentService;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageIntentService extends AliyunMessageIntentService {
    @Override
    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        Log.e("MPS:IntentNot",title);
    }
    @Override
    protected void onMessage(Context context, CPushMessage cPushMessage) {
        Log.e("MPS:IntentMess","dsdwewewewe");
    }
    @Override
    protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        // 处理通知打开事件
        try {
            JSONObject json =new JSONObject(extraMap);
            String activityName = "";
            if(json.has("activity")){
                activityName = json.getString("activity");
            }

            Intent intent = null;
            if(activityName.equals("webUrl")){
                intent =new Intent(context, WebActivity.class);
                // "param" is itself a JSON string; if it or "url" is missing, the JSONException is
                // caught and nothing opens.
                JSONObject param = new JSONObject(json.getString("param"));
                intent.putExtra("url",param.getString("url"));
            }else{
                intent =new Intent(context, MainActivity.class);
                // With no activity name, MainActivity opens plainly with no extras.
                if( !activityName.isEmpty()){
                    intent.putExtra("from",activityName);
                    if(json.has("param")){
                        intent.putExtra("param",json.getString("param"));
                    }
                }
            }
            // Needed because the context is not an Activity, so the launch must start a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
        Log.e("MPS:IntentNotWN",title);
    }

    @Override
    protected void onNotificationRemoved(Context context, String messageId) {
        Log.e("MPS:IntentNRemove","dsdsdsdsds");
    }
    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        Log.e("MPS:IntentNRece","44444444445");
    }
}
