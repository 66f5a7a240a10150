/*
 * Signs a user in either through the WeChat app or with a name and password, and leaves as soon as
 * a user id is stored. Taps on the two login buttons set permissionCode and then call
 * checkCallback, which branches on that code: 1 sends a WeChat auth request, 2 validates the
 * fields and posts them to login/login. A successful password login stores the returned userId
 * through setUserId before finishing.
 */
package cn.com.torleren.xiaohe.Login;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.arch.core.util.Function;

import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.Util.Enum;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends UserLoginActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-empty stored id means a session exists, so the screen leaves without setting its
        // layout or listeners.
        if(!getUserId_2().equals("")){
            toast(this, "您已登录"); super.onBackPressed();
        } else {
            setContentView(R.layout.login);
            fullScreen(this);
            ((TextView)findViewById(R.id.appTitle)).setText("登录");
            findViewById(R.id.findPwd).setOnClickListener(this);
            findViewById(R.id.weiXin).setOnClickListener(this);
            findViewById(R.id.loginBtn).setOnClickListener(this);
            findViewById(R.id.regBtn).setOnClickListener(this);
            findViewById(R.id.historyBack).setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume, so coming back here after a user id was stored elsewhere
        // closes the screen too.
        if(!getUserId_2().equals(""))
            super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.findPwd: startActivity(new Intent(this, FindPwdActivity.class)); break;
            case R.id.historyBack: super.onBackPressed(); break;
            case R.id.weiXin:
                permissionCode = 1;
                checkCallback(); break;
            case R.id.loginBtn:
                permissionCode = 2;
                checkCallback();
                break;
            case R.id.regBtn:
                startActivity(new Intent(this, RegActivity.class));
                // This screen is finished when registration opens, so backing out of registration
                // does not return to it.
                finish();
                break;
        }
    }

    @Override
    public void checkCallback() {
        // permissionCode is the field onClick sets just before this call; any value other than 1
        // or 2 does nothing.
        if(permissionCode == 1){
            IWXAPI api = WXAPIFactory.createWXAPI(this, Enum.APP_ID, false);
            // Without the WeChat client installed no request is sent and only a notice is shown.
            if (!api.isWXAppInstalled()) {
                toast(this,"未安装微信客户端");
            } else {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = Enum.LOGIN_STATE;
                api.sendReq(req);
            }
        } else if(permissionCode == 2){
            String userName = ((EditText)findViewById(R.id.userName)).getText().toString().trim();
            String userPwd = ((EditText)findViewById(R.id.userPwd)).getText().toString().trim();
            if(userName.length() == 0) { toast(this, "请输入用户名或手机号"); return; }
            // Both fields are trimmed before the checks; a password of 5 characters is rejected
            // and one of 6 passes.
            if(userPwd.length() < 6) { toast(this, "密码长度要大于5位"); return; }
            final AlertDialog dialog = showLoading(this);
            ArrayList items = new ArrayList<>();
            items.add(new ArrayList<String>(){{ add("memberName"); add(userName); }});
            items.add(new ArrayList<String>(){{ add("memberPwd"); add(userPwd); }});
            request("login/login", items, new Function() {
                @Override
                public Object apply(Object input) {
                    // The loading dialog is dismissed before parsing, so it closes even when the
                    // reply lacks a field.
                    dialog.dismiss();
                    try {
                        JSONObject result = (JSONObject) input;
                        Boolean success = result.getString("msg").equals("ok");
                        toast(LoginActivity.this, success ? "登录成功！" : result.getString("info"));
                        if(success){
                            setUserId(result.getString("userId"));
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } return null;
                }
            }, this);
        }
    }
}
