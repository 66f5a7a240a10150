/*
 * Turns a tapped push notification into an activity launch. onNotificationOpened passes the
 * notification's extra-data JSON string to a helper. For activity "webUrl" the helper opens
 * WebActivity with a url taken from the nested param object; otherwise it opens MainActivity and
 * forwards the activity name as "from" and the raw param. The other receiver callbacks have empty
 * bodies, so received messages, in-app notifications, no-action clicks and removals are ignored.
 */
package cn.com.torleren.xiaohe.Util;

import android.content.Context;
import android.content.Intent;

import cn.com.torleren.xiaohe.MainActivity;
import cn.com.torleren.xiaohe.WebActivity;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends MessageReceiver {

    @Override
    public void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {

    }

    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {

    }

    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {

    }

    @Override
    public void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        onNotificationToOpen(context, title, summary, extraMap);
    }

    /**
     * 推送打开时跳转
     */
    private void onNotificationToOpen(Context context, String title, String summary, String extraMap) {
        try {
            // If extraMap is null or not valid JSON this throws, and the catch below skips the
            // launch entirely.
            JSONObject json = new JSONObject(extraMap);
            // A missing "activity" key leaves this empty, which falls through to a plain
            // MainActivity launch with no extras.
            String activity = "";
            if (json.has("activity")) {
                activity = json.getString("activity");
            }

            Intent activityIntent = null;
            if (activity.equals("webUrl")) {
                activityIntent = new Intent(context, WebActivity.class);
                // Here param must hold a JSON object with a "url" key; if either is missing,
                // JSONException skips the launch.
                JSONObject param = new JSONObject(json.getString("param"));
                activityIntent.putExtra("url", param.getString("url"));
            } else {
                activityIntent = new Intent(context, MainActivity.class);
                // Extras are added only for a named activity, so MainActivity can tell a plain
                // notification tap by the absence of "from".
                if (!activity.isEmpty()) {
                    activityIntent.putExtra("from", activity);
                    if (json.has("param")) {
                        // Param is passed on as raw JSON text, not parsed, so the receiving side
                        // must parse it.
                        activityIntent.putExtra("param", json.getString("param"));
                    }
                }
            }
            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
            // non-Activity context such as a receiver.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(Context context, CPushMessage message) {

    }

    @Override
    public void onNotificationRemoved(Context context, String messageId) {

    }

}
