/*
 * Runs a password reset in three server calls that share state through fields. A code request
 * stores the entered phone in phone. On an "ok" reply it starts a Timer whose ticks post the
 * remaining seconds through mHandle to the send label. The check step sends that stored phone with
 * the typed code and keeps the returned authCode, then swaps the first step panel for the second.
 * The change step sends phone, authCode and both passwords. Each request takes a list of [name,
 * value] pair lists and a callback that reads msg and info from the JSON reply.
 */
package cn.com.torleren.xiaohe.Login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.arch.core.util.Function;

import cn.com.torleren.xiaohe.BaseActivity;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.Util.Common;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPwdActivity extends BaseActivity implements View.OnClickListener {
    private TextView sendCode;
    /**
     * phone is set when a code is requested and reused by both later steps; authCode stays null
     * until the check step succeeds.
     */
    private String phone, authCode;
    /**
     * Non-null while a countdown runs; sendCode taps return early in that state, and the last tick
     * sets it back to null.
     */
    private Timer timer = null;
    /**
     * Seconds left in the countdown, changed only by the timer task once it has been set to 60.
     */
    private Integer timeCount = 0;
    // Updates the countdown label on the main thread
    private Handler mHandle = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only messages with what 1 carry label text in obj; any other message leaves the
            // label as it is.
            if (msg.what == 1) {
                sendCode.setText(msg.obj.toString());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen(this);
        setContentView(R.layout.find_pwd);
        ((TextView)findViewById(R.id.appTitle)).setText("修改密码");
        sendCode = (TextView)findViewById(R.id.sendCode);
        sendCode.setOnClickListener(this);
        findViewById(R.id.historyBack).setOnClickListener(this);
        findViewById(R.id.firstStepBtn).setOnClickListener(this);
        findViewById(R.id.secondStepBtn).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no tick posts to the label after the screen is gone.
        if(timer != null) timer.cancel();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sendCode:{
                if(timer != null) return;
                phone = ((EditText)findViewById(R.id.phone)).getText().toString();
                // The phone format is checked locally, so a malformed number never reaches the
                // server.
                if(!Common.isMobile(phone)){
                    toast(this, "手机格式不正确"); return;
                }
                // Taps wait for the reply, so a double tap sends one request.
                sendCode.setClickable(false);
                ArrayList items = new ArrayList<>();
                items.add(new ArrayList<String>(){{ add("phone"); add(phone); }});
                request("login/pwdcode", items, new Function() {
                    @Override
                    public Object apply(Object input) {
                        // The label is made clickable again whatever the reply, so a failed
                        // request can be retried at once.
                        sendCode.setClickable(true);
                        try {
                            JSONObject result = (JSONObject) input;
                            if(!result.getString("msg").equals("ok"))
                                toast(FindPwdActivity.this, result.getString("info"));
                            else{
                                // Starts the count at 60 only when no countdown is active: a
                                // second task on a running one would double its speed.
                                if(timer != null) return null;
                                timer = new Timer(); timeCount = 60;
                                toast(FindPwdActivity.this, "验证码发送成功");
                                sendCode.setText(timeCount + "秒后发送");
                                // One-second countdown until the code can be requested again
                                timer.schedule(new TimerTask(){
                                    @Override
                                    public void run() {
                                        // With the start at 60 and the first run at delay 0, the
                                        // label shows 59 at once, 58 a second later, and reaches 0
                                        // about 59 seconds after the start.
                                        timeCount--;
                                        Message msg = new Message();
                                        if(timeCount.toString().equals("0")){
                                            // At zero the label gets its send text back and the
                                            // timer is cancelled and cleared, which lets sendCode
                                            // taps through again.
                                            msg.obj = "发送验证码"; timer.cancel(); timer = null; }
                                        else msg.obj = timeCount + "秒后发送";
                                        msg.what = 1;
                                        // The task runs on the Timer's own thread, so the text
                                        // goes through mHandle to be set on the main thread.
                                        mHandle.sendMessage(msg);
                                    }
                                }, 0, 1000);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } return null;
                    }
                }, this); break;
            }
            case R.id.historyBack:
                super.onBackPressed();
                break;
            case R.id.firstStepBtn:{
                ArrayList items = new ArrayList<>();
                // Sends the phone stored by the last code request, not the field's current text.
                items.add(new ArrayList<String>(){{ add("phone"); add(phone); }});
                items.add(new ArrayList<String>(){{ add("code");
                    add(((EditText)findViewById(R.id.code)).getText().toString()); }});
                request("login/checkcode", items, new Function() {
                    @Override
                    public Object apply(Object input) {
                        try {
                            JSONObject result = (JSONObject) input;
                            if(!result.getString("msg").equals("ok")){
                                toast(FindPwdActivity.this, result.getString("info"));
                            } else{
                                // Kept for the change step, which sends it instead of the SMS
                                // code.
                                authCode = result.getString("authCode");
                                findViewById(R.id.firstStep).setVisibility(View.GONE);
                                findViewById(R.id.secondStep).setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } return null;
                    }
                }, this); break;
            }
            case R.id.secondStepBtn:
                String pwd = ((TextView)findViewById(R.id.userPwd)).getText().toString().trim();
                String rePwd = ((TextView)findViewById(R.id.reUserPwd)).getText().toString().trim();
                // Both inputs are trimmed first, so a password of only spaces counts as empty.
                if(pwd.length() == 0) { toast(this, "请输入登录密码"); return; }
                if(!pwd.equals(rePwd)) { toast(this, "两处密码不一致"); return; }
                ArrayList items = new ArrayList<>();
                items.add(new ArrayList<String>(){{ add("phone"); add(phone); }});
                items.add(new ArrayList<String>(){{ add("authCode"); add(authCode); }});
                items.add(new ArrayList<String>(){{ add("password"); add(pwd); }});
                items.add(new ArrayList<String>(){{ add("repassword"); add(rePwd); }});
                request("login/changepwd", items, new Function() {
                    @Override
                    public Object apply(Object input) {
                        try {
                            JSONObject result = (JSONObject) input;
                            // success decides both the toast text and whether the screen closes; a
                            // rejection shows the server's info and leaves the form as typed.
                            Boolean success = result.getString("msg").equals("ok");
                            toast(FindPwdActivity.this, success ? "密码修改成功" : result.getString("info"));
                            if(success) finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } return null;
                    }
                }, this); break;
        }
    }
}
