package cn.com.torleren.xiaohe.Login;

import cn.com.torleren.xiaohe.BaseActivity;

/**
 * Base of the login and registration screens. permissionCode names the action a subclass's
 * checkCallback runs.
 */
public class UserLoginActivity extends BaseActivity {
    protected int permissionCode;

    public void checkCallback() {
    }
}
