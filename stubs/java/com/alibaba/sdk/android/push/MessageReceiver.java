// Stand-in for MessageReceiver of the Aliyun mobile push SDK (com.alibaba.sdk.android.push),
// which no registry serves. No push channel runs here; whatever delivers a push sends an intent,
// and this receiver (and AliyunMessageIntentService) turns it into the callbacks:
//   action "com.alibaba.sdk.android.push.MESSAGE", String extra "type" picks the callback:
//     "notification"        onNotification(context, title, summary, map of extraMap)
//     "notificationInApp"   onNotificationReceivedInApp(context, title, summary, map of extraMap,
//                           int "openType", "openActivity", "openUrl")
//     "clickedWithNoAction" onNotificationClickedWithNoAction(context, title, summary, extraMap)
//     "opened"              onNotificationOpened(context, title, summary, extraMap)
//     "message"             onMessage(context, new CPushMessage())
//     "removed"             onNotificationRemoved(context, "messageId")
//   String extras "title", "summary", "extraMap" (a JSON object of string values), "messageId".
// AndroidPopupActivity reads the same "title", "summary" and "extraMap" extras.
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.alibaba.sdk.android.push.MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String summary = intent.getStringExtra("summary");
        String extraMap = intent.getStringExtra("extraMap");
        String type = String.valueOf(intent.getStringExtra("type"));
        switch (type) {
            case "notification":
                onNotification(context, title, summary, toMap(extraMap));
                break;
            case "notificationInApp":
                onNotificationReceivedInApp(context, title, summary, toMap(extraMap), intent.getIntExtra("openType", 0),
                        intent.getStringExtra("openActivity"), intent.getStringExtra("openUrl"));
                break;
            case "clickedWithNoAction":
                onNotificationClickedWithNoAction(context, title, summary, extraMap);
                break;
            case "opened":
                onNotificationOpened(context, title, summary, extraMap);
                break;
            case "message":
                // The "message" type always gets an empty CPushMessage in this stub, unlike the
                // SDK, whose message carries the pushed id, title and content.
                onMessage(context, new CPushMessage());
                break;
            case "removed":
                onNotificationRemoved(context, intent.getStringExtra("messageId"));
                break;
        }
    }

    // The extraMap JSON as a map of strings; empty when it is missing or not a JSON object.
    static Map<String, String> toMap(String json) {
        Map<String, String> map = new HashMap<>();
        if (json != null) {
            try {
                JSONObject obj = new JSONObject(json);
                for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, obj.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    protected abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

    protected abstract void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl);

    protected abstract void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap);

    protected abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);

    protected abstract void onMessage(Context context, CPushMessage message);

    protected abstract void onNotificationRemoved(Context context, String messageId);
}
