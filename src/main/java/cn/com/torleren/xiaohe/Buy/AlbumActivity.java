package cn.com.torleren.xiaohe.Buy;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.arch.core.util.Function;

import cmbapi.CMBApiFactory;
import cmbapi.CMBRequest;

import cn.com.torleren.xiaohe.BaseActivity;
import cn.com.torleren.xiaohe.Login.LoginActivity;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.Util.Common;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkout screen for a whole album (aId). The same flow as AvActivity: Buy/album gives the
 * detail, and with doPay=1 places the order; Buy/albumIsPay checks it on return.
 */
public class AlbumActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout weiXinPay;
    private LinearLayout aliPay;
    private LinearLayout cmbBank;
    private Button buyButton;
    private IWXAPI api;
    private String albumTag = "BuyAlbumId";
    private String resumeTag = "userCallbackResume";
    private Boolean isResume = false,isSendPostParam = false;
    /**
     * 0 = WeChat, 1 = Alipay, 2 = CMB.
     */
    private int payWay = 0;
    private String aId;

    /**
     * what 1 = order result, 2 = paid-status result, 3 = album detail.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message message){

            super.handleMessage(message);
            JSONObject obj = (JSONObject)message.obj;
            try {
                if (message.what == 1){
                    isSendPostParam = true;
                    if (obj.getString("msg").equals("ok")){
                        putData(resumeTag,"callback");
                        if (obj.getBoolean("needPay")){
                            putData(albumTag,obj.getString("albumId"));
                            if (payWay == 0){
                                JSONObject jsonObject = obj.getJSONObject("payParam");
                                PayReq request = new PayReq();
                                request.appId = jsonObject.getString("appid");
                                request.partnerId = jsonObject.getString("partnerid");
                                request.prepayId = jsonObject.getString("prepayid");
                                request.packageValue = jsonObject.getString("package");
                                request.nonceStr = jsonObject.getString("noncestr");
                                request.timeStamp = jsonObject.getString("timestamp");
                                request.sign = jsonObject.getString("sign");
                                api.sendReq(request);
                            } else if (payWay == 1){
                                final String orderInfo = obj.getString("payParam");
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new PayTask(AlbumActivity.this).payV2(orderInfo, true);
                                    }
                                }).start();
                            } else if (payWay == 2) {
                                JSONObject jsonObject = obj.getJSONObject("payParam");
                                CMBRequest request = new CMBRequest();
                                request.requestData = jsonObject.getString("rspData");
                                request.CMBJumpAppUrl = jsonObject.getString("mCMBJumpUrl");
                                request.CMBH5Url = jsonObject.getString("mH5Url");
                                request.method = "pay";
                                request.isShowNavigationBar = true;
                                CMBApiFactory.createCMBAPI(AlbumActivity.this, "YOUR_CMB_APP_ID").sendReq(request);
                            }
                        } else {
                            toast(AlbumActivity.this,obj.getString("info"));
                            finish();
                        }
                    } else {
                        toast(AlbumActivity.this,"请稍后再试");
                        buyButton.setClickable(true);
                    }
                } else if (message.what == 2){
                    buyButton.setClickable(true);
                    if (obj.getString("msg").equals("ok") && obj.getBoolean("isPay")){
                        putData(albumTag,"");
                        toast(AlbumActivity.this,"订单支付成功！");
                        finish();
                        return;
                    }
                    buyButton.setText("重新发起支付");
                } else if (message.what == 3) {
                    JSONObject album = obj.getJSONObject("album");
                    String payPrice = album.getString("payPrice");
                    ((TextView)findViewById(R.id.buyTitle)).setText(album.getString("al_title"));
                    ((TextView)findViewById(R.id.buyPrice)).setText(Common.money(payPrice));
                    ((TextView)findViewById(R.id.payPrice)).setText(Common.money(payPrice));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // An order reply missing a field it needs unlocks the button as a non-ok one does.
                if (message.what == 1) buyButton.setClickable(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_activity);
        fullScreen(AlbumActivity.this);
        weiXinPay = findViewById(R.id.weiXinPay);
        aliPay = findViewById(R.id.aliPay);
        cmbBank = findViewById(R.id.cmbBank);
        buyButton = findViewById(R.id.buyButton);
        findViewById(R.id.historyBack).setOnClickListener(this);
        buyButton.setOnClickListener(this);
        weiXinPay.setOnClickListener(this);
        cmbBank.setOnClickListener(this);
        aliPay.setOnClickListener(this);
        putData(resumeTag,"");
        aId = getIntent().getStringExtra("aId");
        if (getUserId_2().length() > 0){
            post(null, 3, null);
        }
    }

    /**
     * Posts aid and userId (plus extra, when given) to endpoint, or to Buy/album when null, and
     * hands the reply to the handler as what.
     */
    private void post(String endpoint, final int what, final AlertDialog dialog, String... extra) {
        ArrayList<List<String>> params = new ArrayList<>();
        params.add(new ArrayList<String>() {{
            add("aid");
            add(aId);
        }});
        params.add(new ArrayList<String>() {{
            add("userId");
            add(getUserId_2());
        }});
        for (int i = 0; i + 1 < extra.length; i += 2) {
            final String key = extra[i], value = extra[i + 1];
            params.add(new ArrayList<String>() {{
                add(key);
                add(value);
            }});
        }
        request(endpoint == null ? "Buy/album" : endpoint, params, new Function<JSONObject, Object>() {
            @Override
            public Object apply(JSONObject jsonObject) {
                Message message = new Message();
                message.what = what;
                message.obj = jsonObject;
                handler.sendMessage(message);
                if (dialog != null) dialog.dismiss();
                return null;
            }
        },this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getUserId_2().length() == 0){
            if (isResume){
                super.onBackPressed();
            } else {
                isResume = true;
                startActivity(new Intent(AlbumActivity.this,LoginActivity.class));
            }
        } else {
            // Back from the login opened above: onCreate had no user to load the detail with.
            if (isResume) post(null, 3, null);
            if (getData(albumTag).length() > 0 && isSendPostParam){
                post("Buy/albumIsPay", 2, showLoading(AlbumActivity.this), "albumId", getData(albumTag));
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.historyBack:
                super.onBackPressed();
                break;
            case R.id.buyButton:
                if (payWay == 0){
                    api = WXAPIFactory.createWXAPI(AlbumActivity.this,"YOUR_WECHAT_APP_ID",false);
                    api.registerApp("YOUR_WECHAT_APP_ID");
                    if (!api.isWXAppInstalled()){
                        Toast.makeText(AlbumActivity.this,"未安装微信客户端",Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                buyButton.setClickable(false);
                buyButton.setText("支付处理中...");
                post(null, 1, null, "doPay", "1", "client", "android", "payWay", payWay + "");
                break;
            case R.id.weiXinPay:
            case R.id.aliPay:
            case R.id.cmbBank:
                payWay = view.getId() == R.id.weiXinPay ? 0 : view.getId() == R.id.aliPay ? 1 : 2;
                // Child 2 of each option row is its selection mark.
                weiXinPay.getChildAt(2).setVisibility(payWay == 0 ? View.VISIBLE : View.GONE);
                aliPay.getChildAt(2).setVisibility(payWay == 1 ? View.VISIBLE : View.GONE);
                cmbBank.getChildAt(2).setVisibility(payWay == 2 ? View.VISIBLE : View.GONE);
                break;
        }
    }
}
