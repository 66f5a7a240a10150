/*
 * Holds app-wide constants: a login callback tag, purchase plan codes 1 to 3, and two app
 * identifiers.
 */
package cn.com.torleren.xiaohe.Util;

public class Enum {

    //授权回调标识
    public static final String LOGIN_STATE = "user_login_callback";

    //会员充值类型
    public static final int VIP_BUY_MONTH=1;
    public static final int VIP_BUY_HALF_YEAR=2;
    public static final int VIP_BUY_YEAR=3;

    //微信参数
    public static final String  APP_ID = "YOUR_WECHAT_APP_ID";

    public static final String CMB_APP_ID = "YOUR_CMB_APP_ID";
}
