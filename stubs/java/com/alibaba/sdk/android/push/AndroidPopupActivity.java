// Stand-in for AndroidPopupActivity of the Aliyun mobile push SDK (com.alibaba.sdk.android.push),
// which no registry serves: the activity a tapped push notification opens. Its intent carries the
// String extras "title", "summary" and "extraMap" (a JSON object of string values), which
// onCreate hands to onSysNoticeOpened(title, summary, map of extraMap).
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onSysNoticeOpened(getIntent().getStringExtra("title"), getIntent().getStringExtra("summary"),
                MessageReceiver.toMap(getIntent().getStringExtra("extraMap")));
    }

    protected abstract void onSysNoticeOpened(String title, String content, Map<String, String> extra);
}
