// Stand-in for CommonCallback of the Aliyun mobile push SDK (com.alibaba.sdk.android.push), which
// no registry serves: the answer to CloudPushService.register (see noonesdk/PushServiceFactory).
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
