// Stand-in for PushServiceFactory of the Aliyun mobile push SDK (com.alibaba.sdk.android.push),
// which no registry serves. getDeviceId() gives a random id made once per install and kept in the
// shared preferences "push" (key "deviceId") of the running application.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushServiceFactory {
    private static final CloudPushService service = new CloudPushService();

    public static CloudPushService getCloudPushService() {
        return service;
    }

    public static class CloudPushService {
        public synchronized String getDeviceId() {
            SharedPreferences prefs = application().getSharedPreferences("push", Context.MODE_PRIVATE);
            String id = prefs.getString("deviceId", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("deviceId", id).apply();
            }
            return id;
        }

        // The caller passes no Context, so the running application is asked of the platform.
        private static Context application() {
            try {
                return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
