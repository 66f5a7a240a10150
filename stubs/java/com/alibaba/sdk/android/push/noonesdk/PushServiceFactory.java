// Stand-in for PushServiceFactory of the Aliyun mobile push SDK (com.alibaba.sdk.android.push),
// which no registry serves. No push channel runs here: init keeps the application, getDeviceId()
// gives a random id made once per install and kept in its shared preferences "push" (key
// "deviceId"), or null before init in this process, and register makes that id and hands it to
// onSuccess.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public class PushServiceFactory {
    private static final CloudPushService service = new CloudPushService();
    private static Context application;

    public static void init(Context applicationContext) {
        application = applicationContext;
    }

    public static CloudPushService getCloudPushService() {
        return service;
    }

    public static class CloudPushService {
        /**
         * register calls onSuccess at once on the caller's thread and never calls onFailed, unlike
         * the SDK, which answers only after registering with its push server and can fail.
         */
        public void register(Context context, CommonCallback callback) {
            callback.onSuccess(getDeviceId());
        }

        public synchronized String getDeviceId() {
            if (application == null) return null;
            SharedPreferences prefs = application.getSharedPreferences("push", Context.MODE_PRIVATE);
            String id = prefs.getString("deviceId", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("deviceId", id).apply();
            }
            return id;
        }
    }
}
