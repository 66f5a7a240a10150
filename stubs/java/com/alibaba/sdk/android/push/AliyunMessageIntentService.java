// Stand-in for AliyunMessageIntentService of the Aliyun mobile push SDK
// (com.alibaba.sdk.android.push), which no registry serves: it turns an incoming intent into the
// same callbacks as MessageReceiver, from the same action, "type" and extras (see MessageReceiver).
package com.alibaba.sdk.android.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

public abstract class AliyunMessageIntentService extends IntentService {
    public AliyunMessageIntentService() {
        super("AliyunMessageIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String title = intent.getStringExtra("title");
        String summary = intent.getStringExtra("summary");
        String extraMap = intent.getStringExtra("extraMap");
        String type = String.valueOf(intent.getStringExtra("type"));
        switch (type) {
            case "notification":
                onNotification(this, title, summary, MessageReceiver.toMap(extraMap));
                break;
            case "notificationInApp":
                onNotificationReceivedInApp(this, title, summary, MessageReceiver.toMap(extraMap), intent.getIntExtra("openType", 0),
                        intent.getStringExtra("openActivity"), intent.getStringExtra("openUrl"));
                break;
            case "clickedWithNoAction":
                onNotificationClickedWithNoAction(this, title, summary, extraMap);
                break;
            case "opened":
                onNotificationOpened(this, title, summary, extraMap);
                break;
            case "message":
                // The "message" type always gets an empty CPushMessage in this stub, unlike the
                // SDK, whose message carries the pushed id, title and content.
                onMessage(this, new CPushMessage());
                break;
            case "removed":
                onNotificationRemoved(this, intent.getStringExtra("messageId"));
                break;
        }
    }

    protected abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

    protected abstract void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl);

    protected abstract void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap);

    protected abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);

    protected abstract void onMessage(Context context, CPushMessage message);

    protected abstract void onNotificationRemoved(Context context, String messageId);
}
