/*
 * Shows a loading dialog, then passes a "music" launch on to MainActivity, which opens the player.
 * It closes itself in every case. Any other or missing "from" just closes the screen.
 */
package cn.com.torleren.xiaohe;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

public class NotificationActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fullScreen(this);

        // 显示加载框
        AlertDialog dialog = this.showLoading(this);

        // 重新回到后台应用，需要跳转到播放页面
        Intent it = getIntent();
        String from = it.getStringExtra("from");
        if (from != null && from.equals("music")) { // 通知栏点击进入，需要跳转到播放页面
            // MainActivity opens the player for "from" "music", as from the service's notification.
            startActivity(new Intent(this, MainActivity.class).putExtra("from", "music"));
            dialog.dismiss();
            finish();
        } else {
            dialog.dismiss();
            finish();
        }
    }
}
