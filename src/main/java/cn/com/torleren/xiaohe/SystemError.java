/*
 * A static error screen that goes full screen and shows the system error layout, with no other
 * behavior.
 */
package cn.com.torleren.xiaohe;

import android.os.Bundle;

public class SystemError  extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全屏
        fullScreen(this);
        setContentView(R.layout.system_error_activity);
    }
}
