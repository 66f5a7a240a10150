/*
 * Registers a new account in stages: a code request with its countdown, a local check of the form,
 * then an agreement dialog that must answer "agree" before the form is posted. The code request
 * and the registration each run on a RequestThread whose Handler, built on the main thread, gets
 * the reply as msg.what 1 with the JSON in the message data. The register tap writes the form
 * values into the shared param field and runRegAction later sends that field, so registration
 * relies on that tap having filled it. A successful registration stores the returned userId and
 * closes the screen.
 */
package cn.com.torleren.xiaohe.Login;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.Util.Common;
import cn.com.torleren.xiaohe.Util.RequestThread;
import cn.com.torleren.xiaohe.View.AgreeDialog;
import cn.com.torleren.xiaohe.WebActivity;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RegActivity extends UserLoginActivity implements View.OnClickListener {
    private TextView sendCode;
    /**
     * Flipped on each checkbox tap and set to false in onCreate; the register tap refuses to go on
     * while it is false.
     */
    private Boolean isChecked;
    /**
     * Filled by the register tap and sent by runRegAction; each tap overwrites the same four keys.
     */
    private JSONObject param = new JSONObject();
    /**
     * Non-null while the code countdown runs; the last tick clears it so a new code can be
     * requested.
     */
    private Timer timer = null;
    private Integer timeCount = 0;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from posting label changes after the screen is gone.
        if(timer != null) timer.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!getUserId_2().isEmpty()){
            toast(this, "您已登录"); super.onBackPressed();
            // The early return skips setting the layout for a screen that is already leaving.
            return;
        } else {
            fullScreen(this);
            setContentView(R.layout.reg);
            ((TextView)findViewById(R.id.appTitle)).setText("注册");
            sendCode = (TextView)findViewById(R.id.sendCode);
            isChecked = false;
            sendCode.setOnClickListener(this);
            findViewById(R.id.readAgree).setOnClickListener(this);
            findViewById(R.id.regBtn).setOnClickListener(this);
            findViewById(R.id.historyBack).setOnClickListener(this);
            findViewById(R.id.checkBox).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // The flag flips on every tap, so two taps leave it false again.
            case R.id.checkBox: isChecked = !isChecked; break;
            case R.id.historyBack: super.onBackPressed(); break;
            case R.id.readAgree:{
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", "https://app.example/App/Webview/agreement");
                startActivity(intent); break;
                }
            case R.id.sendCode:{
                if(timer != null) return;
                String phone = ((EditText)findViewById(R.id.phone)).getText().toString();
                if(!Common.isMobile(phone)){
                    toast(this, "手机格式不正确"); return;
                }
                try {
                    // This local param holds only the phone and is separate from the registration
                    // field of the same name.
                    JSONObject param = new JSONObject();
                    param.put("phone", phone);
                    // This Handler takes no Looper and is built inside onClick on the main thread,
                    // so its callback runs on the main thread and may touch views.
                    RequestThread rt = new RequestThread("login/regcode", new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // Re-enabled for every message, whatever its what value, so the label
                            // can be tapped again after a failed request.
                            sendCode.setClickable(true);
                            if(msg.what == 1){
                                try {
                                    // The reply arrives as message data and is turned into a
                                    // JSONObject before msg and info are read.
                                    JSONObject result = Common.fromJsonToObject(msg.getData(), RegActivity.this);
                                    if(!result.getString("msg").equals("ok"))
                                        toast(RegActivity.this, result.getString("info"));
                                    else{
                                        // The countdown starts at 60 only when none is active: a
                                        // second task on a running one would double its speed. The
                                        // first tick fires immediately and shows 59.
                                        if(timer != null) return false;
                                        timer = new Timer();  timeCount = 60;
                                        toast(RegActivity.this, "验证码发送成功");
                                        sendCode.setText(timeCount + "秒后发送");
                                        // One-second countdown until the code can be requested again
                                        timer.schedule(new TimerTask(){
                                            @Override
                                            public void run() {
                                                // The first run comes at delay 0, so the label goes
                                                // from 60 to 59 at once and reaches 0 about 59
                                                // seconds later.
                                                timeCount--;
                                                if(timeCount.toString().equals("0")){
                                                    // Ticks run on the Timer thread, so label changes
                                                    // are posted with runOnUiThread.
                                                    runOnUiThread(() -> sendCode.setText("发送验证码"));
                                                    timer.cancel(); timer = null;
                                                } else {
                                                    // The text is built now into a final local, since
                                                    // timeCount keeps changing before the posted action
                                                    // runs.
                                                    final String text = timeCount + "秒后发送";
                                                    runOnUiThread(() -> sendCode.setText(text));
                                                }
                                            }
                                        }, 0, 1000);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } }
                            // Returning false lets the Handler's own handleMessage see the message
                            // as well.
                            return false; } }), param);
                    // Taps wait for the reply, so a double tap sends one request.
                    sendCode.setClickable(false);
                    rt.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } break;
            }
            case R.id.regBtn:{
                // Agreement is checked before any field, so an unchecked box is reported ahead of
                // other errors.
                if(!isChecked){
                    toast(this, "请先同意《用户注册协议》");
                    return;
                }
                try {
                    param.put("memberName", ((EditText)findViewById(R.id.userName)).getText().toString());
                    param.put("password", ((EditText)findViewById(R.id.userPwd)).getText().toString());
                    param.put("phone", ((EditText)findViewById(R.id.phone)).getText().toString());
                    param.put("code", ((EditText)findViewById(R.id.code)).getText().toString());
                    // Checks run in the order name, password, phone, code and stop at the first
                    // failure; for example, a 5-character password is reported even when the phone
                    // is also invalid. The password is not trimmed, so spaces count toward its six
                    // characters.
                    if(param.getString("memberName").length() == 0){ toast(this, "请输入用户名"); return; }
                    if(param.getString("password").length() < 6){ toast(this, "密码小于6位"); return; }
                    if(!Common.isMobile(param.getString("phone"))){ toast(this, "手机格式不正确"); return; }
                    // The code must be exactly 6 characters; 5 and 7 are both rejected.
                    if(param.getString("code").length() != 6){ toast(this, "验证码不正确"); return; }
                    AgreeDialog dialog = new AgreeDialog(this, new AgreeDialog.OnAgreeDialog() {
                        @Override
                        public void clickCallBack(String opt) {
                            // Only "agree" starts registration; "privacy" and "register" open the
                            // matching page in WebActivity.
                            if(opt.equals("agree")) runRegAction();
                            else{
                                Intent intent = new Intent(RegActivity.this, WebActivity.class);
                                if(opt.equals("privacy"))
                                    intent.putExtra("url", "https://app.example/apk/xieyi.html?v=1");
                                else if(opt.equals("register"))
                                    intent.putExtra("url", "https://app.example/App/Webview/agreement");
                                startActivity(intent);
                            }
                        }
                    });
                    // Taps outside the dialog do not close it.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show(); break;
                } catch (JSONException e) {
                    e.printStackTrace(); break;
                }
            }
            default:
                break;
        }
    }

    private void runRegAction(){
        try {
            // The loading dialog is shown before the request and dismissed only when a reply with
            // what 1 arrives.
            final AlertDialog dialog = showLoading(this);
            // Posts the param field as the register tap last filled it.
            RequestThread rt = new RequestThread("login/reg", new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if(msg.what == 1) {
                        try {
                            dialog.dismiss();
                            JSONObject result = Common.fromJsonToObject(msg.getData(), RegActivity.this);
                            Boolean success = result.getString("msg").equals("ok");
                            toast(RegActivity.this, success ? "恭喜，注册成功！" : result.getString("info"));
                            if (success) {
                                // On success the returned userId is stored before the screen
                                // closes.
                                setUserId(result.getString("userId"));
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } }
                    return false; } }), param);
            rt.start();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
