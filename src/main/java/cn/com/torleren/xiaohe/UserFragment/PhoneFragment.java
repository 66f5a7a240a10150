/*
 * Shows a form for changing the account phone number and sends it, with a six-character code, to
 * "User/changepwd"'s sibling endpoint "User/changephone". The "get code" label asks "User/getcode"
 * for a code. On a successful reply it starts a 60-second countdown. A java.util.Timer thread
 * decrements the shared timeCount each second. The thread posts messages to a main-looper Handler,
 * which rewrites the label, because views may only be touched on the UI thread. The countdown's
 * state is the timer field: non-null means a countdown is running.
 */
package cn.com.torleren.xiaohe.UserFragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.arch.core.util.Function;

import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.Util.Common;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/*
修改手机
 */
public class PhoneFragment extends BaseFragment implements View.OnClickListener{

    private Button btn;
    private EditText phone;
    private View view;
    private TextView sendCode;
    /**
     * Non-null only while a countdown runs; taps on sendCode are refused while it is set, and
     * onDestroyView or the last tick resets it to null.
     */
    private Timer timer = null;
    /**
     * Seconds left in the countdown, written by the timer thread and read by the handler on the
     * main thread.
     */
    private Integer timeCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.phone,container,false);
        TextView title = view.findViewById(R.id.appTitle);
        title.setText("修改手机号");
        btn = view.findViewById(R.id.btn);
        phone = view.findViewById(R.id.phone);
        sendCode = view.findViewById(R.id.sendCode);
        btn.setOnClickListener(this);
        sendCode.setOnClickListener(this);
        view.findViewById(R.id.historyBack).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Each server call sends an ArrayList of two-element [key, value] string lists to
        // BaseFragment.request; the callback receives the parsed JSONObject.
        switch (v.getId()){
            case R.id.historyBack:
                historyBack();
                break;
            case R.id.btn:
                // The button stays disabled from the tap until the reply arrives or validation
                // fails, so one tap sends at most one change request.
                btn.setClickable(false);
                String newPhone = phone.getText().toString();
                String code = ((EditText)view.findViewById(R.id.code)).getText().toString().trim();
                if (!Common.isMobile(newPhone)){
                    btn.setClickable(true);
                    toast(getActivity(),"请输入手机号");
                    return;
                }
                // The code is trimmed, so " 123456 " passes; anything but exactly six characters,
                // such as "12345", is rejected before any request.
                if (code.length()!=6){
                    btn.setClickable(true);
                    toast(getActivity(),"请输入验证码");
                    return;
                }
                ArrayList param = new ArrayList();
                param.add(new ArrayList<String>(){{
                    add("userId");
                    add(getUserId());
                }});
                param.add(new ArrayList<String>(){{
                    add("phone");
                    add(newPhone);
                }});
                param.add(new ArrayList<String>(){{
                    add("code");
                    add(code);
                }});
                request("User/changephone", param, new Function() {
                    @Override
                    public Object apply(Object input) {
                        // Re-enabled before parsing, so a reply without "info" or "msg" still
                        // leaves the button usable; the exception is only printed.
                        btn.setClickable(true);
                        try {
                            JSONObject json = (JSONObject) input;
                            toast(getActivity(),json.getString("info"));
                            if (json.getString("msg").equals("ok")){
                                historyBack();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
                break;
            case R.id.sendCode:
                // During a countdown the label is clickable again, and this check is what refuses
                // further sends.
                if (null != timer){
                    return;
                }
                String phone2 = phone.getText().toString().trim();
                if (!Common.isMobile(phone2)){
                    toast(getActivity(),"手机格式不正确");
                    return;
                }
                ArrayList param2 = new ArrayList();
                param2.add(new ArrayList<String>(){{
                    add("userId");
                    add(getUserId());
                }});
                param2.add(new ArrayList<String>(){{
                    add("phone");
                    add(phone2);
                }});
                // Taps wait for the reply, so a double tap sends one request.
                sendCode.setClickable(false);
                request("User/getcode",param2, new Function() {
                    @Override
                    public Object apply(Object input) {
                        sendCode.setClickable(true);
                        try {
                            JSONObject json2 = (JSONObject) input;
                            if (!json2.getString("msg").equals("ok")){
                                toast(getActivity(),json2.getString("info"));
                                return null;
                            }
                            // A timer is created only when none exists, so one countdown runs at a
                            // time: a second success while it runs schedules no second task.
                            boolean counting = null != timer;
                            // Starts at 60, so the label first reads 60, then 59 … 1, and resets
                            // after sixty ticks.
                            if (null == timer){
                                timer = new Timer();
                                timeCount = 60;
                            }
                            toast(getActivity(),"验证码发送成功");
                            sendCode.setText(String.valueOf(timeCount)+"秒后发送");
                            // With a countdown already running, the toast and label still update,
                            // but no second task is scheduled.
                            if (counting) return null;
                            // Count down once per second; stop the timer when it reaches zero
                            timer.schedule(new TimerTask(){
                                public void run() {
                                    timeCount--;
                                    // Delay 0 means the first tick runs at once. It turns 60 into
                                    // 59, and the tick that reaches 0 sends message 2 instead of
                                    // 1.
                                    if (timeCount.toString().equals("0")){
                                        handler.sendEmptyMessage(2);
                                        timer.cancel();
                                        timer = null;
                                    }else {
                                        handler.sendEmptyMessage(1);
                                    }
                                }
                            },0,1000);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
                break;
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown ends with the view it updates.
        if (null != timer) timer.cancel();
        timer = null;
    }

    /**
     * Message 1 shows the remaining seconds. Any other code, here 2, restores the original "send
     * code" label.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String str = msg.what==1?String.valueOf(timeCount)+"秒后发送":"发送验证码";
            sendCode.setText(str);
        }
    };
}
