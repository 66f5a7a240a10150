package cn.com.torleren.xiaohe.wxapi;

import android.os.Bundle;

import androidx.arch.core.util.Function;

import cn.com.torleren.xiaohe.BaseActivity;
import cn.com.torleren.xiaohe.Util.Enum;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat hands its answers to this activity. The answer to LoginActivity's SendAuth.Req (state
 * Enum.LOGIN_STATE) posts its code to login/wxlogin and stores the returned userId, so
 * LoginActivity closes on its next resume.
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, Enum.APP_ID, false);
        // An intent WeChat did not send gets no callback, so nothing would close the screen.
        if (!api.handleIntent(getIntent(), this)) finish();
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp && Enum.LOGIN_STATE.equals(((SendAuth.Resp) resp).state)) {
            if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
                toast(this, resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "已取消微信登录" : "微信授权失败");
            } else {
                final String code = ((SendAuth.Resp) resp).code;
                ArrayList items = new ArrayList<>();
                items.add(new ArrayList<String>(){{ add("code"); add(code); }});
                request("login/wxlogin", items, new Function() {
                    @Override
                    public Object apply(Object input) {
                        try {
                            JSONObject result = (JSONObject) input;
                            Boolean success = result.getString("msg").equals("ok");
                            toast(WXEntryActivity.this, success ? "登录成功！" : result.getString("info"));
                            if(success){
                                setUserId(result.getString("userId"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        finish();
                        return null;
                    }
                }, this);
                return;
            }
        }
        finish();
    }
}
