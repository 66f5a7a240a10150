/*
 * Drives the purchase of a single chapter. It loads the chapter's title and price, lets the user
 * pick one of three payment channels, asks the server for an order, and hands the returned
 * parameters to that channel's SDK. It then checks, when the screen comes back, whether the order
 * was paid. Each server reply is wrapped in a Message for the main-looper handler, whose what code
 * picks the branch: 1 is the order, 2 the paid status, 3 the detail. The pending chapter id is
 * kept through putData and getData under chapterTag, and onResume reads it back only after an
 * order has been sent from this screen.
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
import cn.com.torleren.xiaohe.Util.Common;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AvActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout weiXinPay;
    private LinearLayout aliPay;
    private LinearLayout cmbBank;
    private Button buyButton;
    private IWXAPI api;
    /**
     * Key for the chapter id of the pending order. A non-empty value lets onResume query the paid
     * status, and a paid result clears it to empty.
     */
    private String chapterTag = "BuyAvId";
    /**
     * Key for a marker that is set to empty on create and to "callback" once an order reply is ok.
     * This class only writes it.
     */
    private String resumeTag = "userCallbackResume";
    /**
     * isResume records that login was opened once, so a second resume still without a user closes
     * the screen instead of reopening login. isSendPostParam turns true on the first order reply,
     * ok or not, and gates the paid-status query.
     */
    private Boolean isResume = false,isSendPostParam = false;
    /**
     * Selected channel: 0 WeChat Pay (the default), 1 Alipay, 2 the CMB bank SDK. It is sent to
     * the server as payWay and picks the branch that reads payParam.
     */
    private int payWay = 0;
    /**
     * aId and avId come from the launching intent and go unchanged into both the detail and the
     * order requests. Either may be null if the extra is absent.
     */
    private String aId;
    private String avId;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message message){

            super.handleMessage(message);

            if (message.what == 1){

                // Set before parsing, so even a failed reply lets a later resume run the paid
                // check, provided a chapter id is stored.
                isSendPostParam = true;
                JSONObject obj = (JSONObject)message.obj;

                try {
                    String str = obj.getString("msg");
                    if (str.equals("ok")){
                        putData(resumeTag,"callback");
                        // needPay false means nothing is charged. The server's info text is shown
                        // and the screen closes.
                        if (obj.getBoolean("needPay")){
                            // Stored before the payment app opens, because coming back from it
                            // triggers onResume, which needs this id to ask whether the order was
                            // paid.
                            putData(chapterTag,obj.getString("chapterId"));
                            // payParam takes a different shape per channel: an object of WeChat
                            // fields for 0, a plain order string for Alipay, and an object with
                            // bank request data and jump URLs for 2.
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
                                // Opens WeChat with the signed request built from the server's
                                // fields. Whether it was paid is checked later in onResume.
                                api.sendReq(request);
                            } else if (payWay == 1){
                                final String orderInfo = obj
                                        .getString("payParam");
                                // payV2 blocks until the Alipay flow ends, so it runs on a new
                                // thread rather than the main looper. Its return value is unused,
                                // and the paid state is read from the server on resume instead.
                                Runnable payRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        PayTask alipay = new PayTask(
                                                AvActivity.this);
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
                                // Hands the server's request data and the app and web URLs to the
                                // bank SDK.
                                CMBApiFactory.createCMBAPI(AvActivity.this, "YOUR_CMB_APP_ID").sendReq(request);
                            }
                        } else {
                            toast(AvActivity.this,obj.getString("info"));
                            finish();
                        }
                    } else {
                        toast(AvActivity.this,"请稍后再试");
                        buyButton.setClickable(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply missing a field it needs unlocks the button as a non-ok one does.
                    toast(AvActivity.this,"请稍后再试");
                    buyButton.setClickable(true);
                }
            } else if (message.what == 2){

                // A paid-status reply unlocks the button whatever it says.
                buyButton.setClickable(true);
                try {
                    JSONObject object = (JSONObject) message.obj;
                    if (object.getString("msg").equals("ok")){
                        // Only msg "ok" with isPay true counts as paid. The stored chapter id is
                        // cleared so no later resume queries it again, and the screen closes.
                        if (object.getBoolean("isPay")){
                            putData(chapterTag,"");
                            toast(AvActivity.this,"订单支付成功！");
                            finish();
                            return;
                        }
                    }
                    // Any other readable reply, such as not yet paid, relabels the button so the
                    // user can send a new order. A missing field lands in the catch and keeps the
                    // old label.
                    buyButton.setText("重新发起支付");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (message.what == 3) {
                try {
                    JSONObject object = (JSONObject) message.obj;
                    JSONObject chapter = object.getJSONObject("chapter");
                    String payPrice = chapter.getString("payPrice");
                    TextView buyTitle = findViewById(R.id.buyTitle);
                    buyTitle.setText(chapter.getString("av_title"));
                    TextView buyPrice = findViewById(R.id.buyPrice);
                    buyPrice.setText(Common.money(""+payPrice));
                    TextView payPriceView = findViewById(R.id.payPrice);
                    payPriceView.setText(Common.money(""+payPrice));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.av_activity);
        fullScreen(AvActivity.this);
        // Views and listeners are bound before anything can reach the handler, which writes to
        // buyButton and the text views.
        initData();
        // Clears the resume marker for this visit.
        putData(resumeTag,"");
        aId = getIntent().getStringExtra("aId");
        avId = getIntent().getStringExtra("avId");
        loadDetail();
    }

    private void initData() {

        weiXinPay = findViewById(R.id.weiXinPay);
        aliPay = findViewById(R.id.aliPay);
        cmbBank = findViewById(R.id.cmbBank);
        buyButton = findViewById(R.id.buyButton);
        findViewById(R.id.historyBack).setOnClickListener(this);
        buyButton.setOnClickListener(this);
        weiXinPay.setOnClickListener(this);
        cmbBank.setOnClickListener(this);
        aliPay.setOnClickListener(this);
    }

    private void loadDetail(){

        // Without a logged-in user nothing is sent. onResume opens login and loads the detail once
        // the user returns.
        if (getUserId_2().length() > 0){

            // Parameters are name and value pairs, each a two-element list.
            ArrayList<List<String>> params = new ArrayList<>();
            params.add(new ArrayList<String>() {{
                add("aid");
                add(aId);
            }});
            params.add(new ArrayList<String>() {{
                add("avid");
                add(avId);
            }});
            params.add(new ArrayList<String>() {{
                add("userId");
                add(getUserId_2());
            }});
            request("Buy/chapter", params, new Function<JSONObject, Object>() {
                @Override
                public Object apply(JSONObject jsonObject) {
                    Message message = new Message();
                    message.what = 3;
                    message.obj = jsonObject;
                    handler.sendMessage(message);
                    return null;
                }
            },this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no user, the first resume opens login. If the user comes back still logged out, the
        // screen closes rather than looping.
        if (getUserId_2().length() == 0){
            if (isResume){
                super.onBackPressed();
            } else {
                isResume = true;
                Intent intent = new Intent(AvActivity.this,LoginActivity.class);
                startActivity(intent);
            }
        } else {

            // Back from the login opened above: onCreate had no user to load the detail with.
            if (isResume) loadDetail();
            // isResume stays true after login, so every later resume, including a return from a
            // payment app, reloads the detail as well.
            final String chapterId = getData(chapterTag);
            if (chapterId.length() > 0){
                // A stored id alone, such as one left from an earlier visit, is not enough. An
                // order must have been sent from this screen instance.
                if (isSendPostParam){
                    // The dialog is dismissed in the callback after the reply has been posted to
                    // the handler.
                    final AlertDialog dialog = showLoading(AvActivity.this);
                    ArrayList<List<String>> params = new ArrayList<>();
                    params.add(new ArrayList<String>() {{
                        add("userId");
                        add(getUserId_2());
                    }});
                    params.add(new ArrayList<String>() {{
                        add("chapterId");
                        add(chapterId);
                    }});
                    request("Buy/avIsPay", params, new Function<JSONObject, Object>() {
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
                // Channel 0 first registers with WeChat and checks that it is installed. If it is
                // missing, nothing is sent and the button stays usable.
                if (payWay == 0){
                    api = WXAPIFactory.createWXAPI(AvActivity.this,"YOUR_WECHAT_APP_ID",false);
                    api.registerApp("YOUR_WECHAT_APP_ID");
                    if (!api.isWXAppInstalled()){
                        Toast.makeText(AvActivity.this,"未安装微信客户端",Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else if (payWay == 1 || payWay == 2){

                } else{
                    return;
                }
                // The button is locked against duplicate orders. Only a non-ok or unreadable order
                // reply or a paid-status result unlocks it.
                buyButton.setClickable(false);
                buyButton.setText("支付处理中...");
                ArrayList<List<String>> params = new ArrayList<>();
                params.add(new ArrayList<String>() {{
                    add("aid");
                    add(aId);
                }});
                params.add(new ArrayList<String>() {{
                    add("avid");
                    add(avId);
                }});
                params.add(new ArrayList<String>() {{
                    add("doPay");
                    // doPay=1 and the payment fields are what set this call apart from the detail
                    // call to the same Buy/chapter endpoint.
                    add("1");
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
                request("Buy/chapter", params, new Function<JSONObject, Object>() {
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
