/*
 * Drives the purchase of a VIP membership of the type named by the launching intent. It shows the
 * product name and the amount passed in, lets the user pick one of three payment channels, and
 * asks the server for an order. It then hands the returned parameters to that channel's SDK.
 * Replies reach the main-looper handler as Messages, with what 1 for the order and 2 for the paid
 * status. The order's vip id is kept under vipTag through putData, and onResume uses it, once an
 * order has been sent, to ask whether it was paid, closing the screen on success.
 */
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

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VipActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout weiXinPay;
    private LinearLayout aliPay;
    private LinearLayout cmbBank;
    private Button buyButton;
    private IWXAPI api;
    /**
     * Set to empty on create and to "callback" once an order reply is ok. This class only writes
     * it.
     */
    private String resumeTag = "userCallbackResume";
    /**
     * Key for the pending order's vip id. A non-empty value lets onResume query the paid status,
     * and a paid result clears it.
     */
    private String vipTag = "BuyVipId";
    /**
     * isResume marks that login was opened once, so a second logged-out resume closes the screen.
     * isSendPostParam turns true on the first order reply and gates the paid-status query.
     */
    private Boolean isResume = false,isSendPostParam = false;
    /**
     * payWay is 0 WeChat, 1 Alipay or 2 the bank SDK. type is 1, 2 or 3 as mapped to product
     * titles in onCreate, and it is sent to the server unchanged.
     */
    private int payWay = 0,type = 0;
    /**
     * The loading dialog opened on the buy tap. It is dismissed when the order response comes
     * back, ok or not.
     */
    private AlertDialog alertDialog;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message message){

            super.handleMessage(message);

            if (message.what == 1){

                // Set before parsing, so any later resume may run the paid check once a vip id is
                // stored.
                isSendPostParam = true;
                JSONObject obj = (JSONObject)message.obj;

                try {
                    String str = obj.getString("msg");
                    if (str.equals("ok")){

                        putData(resumeTag,"callback");
                        // Stored before the payment app opens, so the resume that follows its
                        // return can ask the server about this order.
                        putData(vipTag,obj.getString("vipId"));
                        // The loading is closed before a payment app takes over the screen.
                        alertDialog.dismiss();
                        if (payWay == 0){
                            JSONObject jsonObject = obj
                                    .getJSONObject("payParam");
                            PayReq request = new PayReq();
                            request.appId = jsonObject.getString("appid");
                            request.partnerId = jsonObject
                                    .getString("partnerid");
                            request.prepayId = jsonObject.getString("prepayid");
                            request.packageValue = jsonObject
                                    .getString("package");
                            request.nonceStr = jsonObject
                                    .getString("noncestr");
                            request.timeStamp = jsonObject
                                    .getString("timestamp");
                            request.sign = jsonObject.getString("sign");
                            // WeChat returns extData with its payment response, marking the result
                            // as a VIP payment. The chapter screen sets none.
                            request.extData = "vip";
                            api.sendReq(request);
                        } else if (payWay == 1){
                            final String orderInfo = obj
                                    .getString("payParam");
                            // payV2 blocks until the Alipay flow ends, so it runs on its own
                            // thread. Its result is unused, and the paid state comes from the
                            // server on resume.
                            Runnable payRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    PayTask alipay = new PayTask(
                                            VipActivity.this);
                                    alipay.payV2(orderInfo, true);
                                }
                            };
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                        } else if (payWay == 2) {
                            JSONObject jsonObject = obj
                                    .getJSONObject("payParam");
                            CMBRequest request = new CMBRequest();
                            request.requestData = jsonObject
                                    .getString("rspData");
                            request.CMBJumpAppUrl = jsonObject
                                    .getString("mCMBJumpUrl");
                            request.CMBH5Url = jsonObject.getString("mH5Url");
                            request.method = "pay";
                            request.isShowNavigationBar = true;
                            // Hands the server's request data and the app and web URLs to the bank
                            // SDK.
                            CMBApiFactory.createCMBAPI(VipActivity.this, "YOUR_CMB_APP_ID").sendReq(request);
                        }

                    } else {
                        // A non-ok reply closes the loading and unlocks the buy button for a retry.
                        alertDialog.dismiss();
                        toast(VipActivity.this,"请稍后再试");
                        buyButton.setClickable(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply missing a field it needs ends as a non-ok one does.
                    alertDialog.dismiss();
                    toast(VipActivity.this,"请稍后再试");
                    buyButton.setClickable(true);
                }
            } else if (message.what == 2){

                // Any paid-status reply makes the button usable again.
                buyButton.setClickable(true);
                try {
                    JSONObject object = (JSONObject) message.obj;
                    if (object.getString("msg").equals("ok")){
                        // Only msg "ok" with isPay true counts as paid. Clearing the id stops
                        // later resumes from querying again.
                        if (object.getBoolean("isPay")){
                            putData(vipTag,"");
                            toast(VipActivity.this,"订单支付成功！");
                            finish();
                            return;
                        }
                    }
                    // A readable reply that is not paid relabels the button for a new order. A
                    // missing field goes to the catch and keeps the old label.
                    buyButton.setText("重新发起支付");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vip_activity);
        fullScreen(VipActivity.this);

        weiXinPay = findViewById(R.id.weiXinPay);
        aliPay = findViewById(R.id.aliPay);
        cmbBank = findViewById(R.id.cmbBank);
        buyButton = findViewById(R.id.buyButton);
        // Clears the resume marker for this visit.
        putData(resumeTag,"");
        findViewById(R.id.historyBack).setOnClickListener(this);
        buyButton.setOnClickListener(this);
        weiXinPay.setOnClickListener(this);
        aliPay.setOnClickListener(this);
        cmbBank.setOnClickListener(this);

        Intent intent = getIntent();
        // Defaults to 1 when the extra is missing. Any value other than 1, 2 or 3 leaves proName
        // empty.
        type = intent.getIntExtra("type",1);
        String proName = "";
        if (type == 2){
            proName = "VIP半年度会员购买";
        } else if (type == 3){
            proName = "VIP年会员购买";
        } else if (type == 1){
            proName = "VIP月会员购买";
        }
        // With an unknown type, a toast is shown and onCreate stops before the title and price are
        // set. The listeners above are already wired.
        if (proName.length() == 0){
            toast(VipActivity.this,"参数错误！");
            return;
        }
        TextView buyTitle = findViewById(R.id.buyTitle);
        buyTitle.setText("• 购买商品："+proName);
        TextView buyPrice = findViewById(R.id.buyPrice);
        // money is only displayed. The order request carries type, channel and user, not an
        // amount.
        buyPrice.setText("• 订单金额："+intent.getStringExtra("money"));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no user, the first resume opens login. A second resume still logged out closes the
        // screen.
        if (getUserId_2().isEmpty()){
            if (isResume){
                super.onBackPressed();
            } else {
                isResume = true;
                Intent intent = new Intent(VipActivity.this,LoginActivity.class);
                startActivity(intent);
            }
        } else {

            final String vipId = getData(vipTag);
            if (vipId.length() > 0){
                // The query needs both a stored vip id and an order sent from this screen
                // instance. An id left from an earlier visit alone does not trigger it.
                if (isSendPostParam){
                    // Dismissed in the callback once the reply has been posted.
                    final AlertDialog dialog = showLoading(VipActivity.this);
                    ArrayList<List<String>> params = new ArrayList<>();
                    params.add(new ArrayList<String>() {{
                        add("userId");
                        add(getUserId_2());
                    }});
                    params.add(new ArrayList<String>() {{
                        add("vipId");
                        add(vipId);
                    }});
                    request("Buy/vipIsPay", params, new Function<JSONObject, Object>() {
                        @Override
                        public Object apply(JSONObject jsonObject) {
                            Message message = new Message();
                            message.what = 2;
                            message.obj = jsonObject;
                            handler.sendMessage(message);
                            dialog.dismiss();
                            return null;
                        }
                    },this);
                }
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
                // Channel 0 registers with WeChat and checks that it is installed. If it is
                // missing, nothing is sent and the button stays usable.
                if (payWay == 0){
                    api = WXAPIFactory.createWXAPI(VipActivity.this,"YOUR_WECHAT_APP_ID",false);
                    api.registerApp("YOUR_WECHAT_APP_ID");
                    if (!api.isWXAppInstalled()){
                        Toast.makeText(VipActivity.this,"未安装微信客户端",Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else if (payWay == 1 || payWay == 2){

                } else{
                    return;
                }
                // The button stays locked until a non-ok or unreadable order reply or a paid-status
                // result comes back, which prevents duplicate orders.
                buyButton.setClickable(false);
                buyButton.setText("支付处理中...");
                // alertDialog is replaced on each buy tap, and the order reply dismisses it on
                // every path in the handler.
                alertDialog = showLoading(VipActivity.this);
                ArrayList<List<String>> params = new ArrayList<>();
                params.add(new ArrayList<String>() {{
                    add("type");
                    add(type+"");
                }});
                params.add(new ArrayList<String>() {{
                    add("client");
                    add("android");
                }});
                params.add(new ArrayList<String>() {{
                    add("payWay");
                    add(payWay+"");
                }});
                params.add(new ArrayList<String>() {{
                    add("userId");
                    add(getUserId_2());
                }});
                // The order reply reaches the handler as what 1.
                request("Buy/dovip", params, new Function<JSONObject, Object>() {
                    @Override
                    public Object apply(JSONObject jsonObject) {
                        Message message = new Message();
                        message.what = 1;
                        message.obj = jsonObject;
                        handler.sendMessage(message);
                        return null;
                    }
                },this);
                break;
            case R.id.weiXinPay:
                // Choosing a channel only sets payWay and shows the third child of its row while
                // hiding it in the other two. Nothing is sent until the buy tap.
                payWay = 0;
                weiXinPay.getChildAt(2).setVisibility(View.VISIBLE);
                aliPay.getChildAt(2).setVisibility(View.GONE);
                cmbBank.getChildAt(2).setVisibility(View.GONE);
                break;
            case R.id.aliPay:
                payWay = 1;
                weiXinPay.getChildAt(2).setVisibility(View.GONE);
                aliPay.getChildAt(2).setVisibility(View.VISIBLE);
                cmbBank.getChildAt(2).setVisibility(View.GONE);
                break;
            case R.id.cmbBank:
                payWay = 2;
                weiXinPay.getChildAt(2).setVisibility(View.GONE);
                aliPay.getChildAt(2).setVisibility(View.GONE);
                cmbBank.getChildAt(2).setVisibility(View.VISIBLE);
                break;
        }
    }
}
