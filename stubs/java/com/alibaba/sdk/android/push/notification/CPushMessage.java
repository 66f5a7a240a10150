// Stand-in for CPushMessage of the Aliyun mobile push SDK (com.alibaba.sdk.android.push), which no
// registry serves: the message passed to onMessage; the app reads nothing from it.
package com.alibaba.sdk.android.push.notification;

/**
 * This class is empty in this stub, unlike the SDK's CPushMessage, which exposes the pushed
 * message's id, title and content through getters.
 */
public class CPushMessage {
}
