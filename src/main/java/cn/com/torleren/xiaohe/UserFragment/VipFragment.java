/*
 * Shows the VIP purchase screen and sends the user to payment for the chosen plan. On each resume,
 * a missing user id leads to the login screen the first time; if the id is still missing on a
 * later resume, the fragment goes back after 800 ms. With a user id, it requests "Vip/index" and
 * fills in the expiry date, the description and three prices. Plan taps set `type`, which indexes
 * `prices`. Buying needs the agreement box to have been ticked and a loaded price for that plan.
 */
package cn.com.torleren.xiaohe.UserFragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.arch.core.util.Function;

import cn.com.torleren.xiaohe.Buy.VipActivity;
import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.Login.LoginActivity;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.Util.Common;
import cn.com.torleren.xiaohe.WebActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/*
    VIP购买
 */
public class VipFragment extends BaseFragment implements View.OnClickListener {
    private TextView vip1,vip2,vip3,readAgree;
    private CheckBox checkBox;
    /**
     * Flipped on every checkbox click instead of read from `checkBox`. It starts false, so buying
     * is refused until the first tap.
     */
    private Boolean isChecked = false;
    /**
     * Plan number 1 to 3, used directly as an index into `prices`; the default is the first plan.
     */
    private int type = 1;
    private View view;
    /**
     * Index 0 holds an empty placeholder, so entries 1 to 3 line up with `type`. The list stays
     * empty until a `Vip/index` response has been parsed.
     */
    private ArrayList<String> prices = new ArrayList<>();
    private ScrollView mainView;
    private LinearLayout waitView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.vip, container, false);
        TextView textView = (TextView)view.findViewById(R.id.appTitle);
        textView.setText("VIP购买");
        vip1 = (TextView)view.findViewById(R.id.vip1);
        vip2 = (TextView)view.findViewById(R.id.vip2);
        vip3 = (TextView)view.findViewById(R.id.vip3);
        readAgree = (TextView)view.findViewById(R.id.readAgreeText);
        checkBox = (CheckBox)view.findViewById(R.id.checkBox);
        mainView = (ScrollView)view.findViewById(R.id.mainView);
        waitView = (LinearLayout)view.findViewById(R.id.waitView);
        view.findViewById(R.id.historyBack).setOnClickListener(this);
        vip1.setOnClickListener(this);
        vip2.setOnClickListener(this);
        vip3.setOnClickListener(this);
        readAgree.setOnClickListener(this);
        checkBox.setOnClickListener(this);
        view.findViewById(R.id.buyVip).setOnClickListener(this);
        view.findViewById(R.id.buyRecord).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty user id makes the fragment hide the content and show the waiting view instead.
        if(this.getUserId().isEmpty()){
            mainView.setVisibility(View.GONE);
            waitView.setVisibility(View.VISIBLE);
            // `isResume` separates the first resume, which opens login, from the return without a
            // user id. On that return, message 1 is queued and the fragment goes back 800 ms
            // later.
            if(isResume){
                handler.sendEmptyMessageDelayed(1,800);
            }else{
                isResume = true;
                startActivity(new Intent(this.getActivity(), LoginActivity.class));
            }
        }else{
            waitView.setVisibility(View.GONE);
            mainView.setVisibility(View.VISIBLE);
            // Parameters are a list of two-element [key, value] lists, the shape passed to
            // `request`.
            ArrayList params = new ArrayList(){{
                add(new ArrayList<String>(){{
                    add("userId");add(getUserId());
                }});
            }};
            request("Vip/index", params, new Function() {
                @Override
                public Object apply(Object input) {
                    try {
                        JSONObject res = (JSONObject) input;
                        Boolean isVip = res.getBoolean("isVip");
                        // `vipTip` is written only for VIP users; otherwise the layout's own text
                        // stays.
                        if(isVip){
                            String t = res.getString("vipTime");
                            ((TextView)view.findViewById(R.id.vipTip)).setText("您的VIP有效期至："+t);
                        }
                        JSONObject moneyInfo = res.getJSONObject("moneyInfo");
                        String tip = moneyInfo.getString("tip");
                        ((TextView)view.findViewById(R.id.vipDesc)).setText(tip);
                        // The discount flag picks which keys fill the prices. With discount true
                        // the list becomes ["", dis_month, dis_seasons, dis_year]; otherwise it
                        // uses month, seasons and year.
                        Boolean isDiscount = res.getBoolean("discount");
                        // Clearing first keeps repeated resumes from appending, so a full parse
                        // always leaves exactly four entries.
                        prices.clear();
                        prices.add("");
                        prices.add(moneyInfo.getString(isDiscount ? "dis_month" : "month"));
                        prices.add(moneyInfo.getString(isDiscount ? "dis_seasons" : "seasons"));
                        prices.add(moneyInfo.getString(isDiscount ? "dis_year" : "year"));
                        vip1.setText("￥"+prices.get(1)+"/月");
                        vip2.setText("￥"+prices.get(2)+"/半年");
                        vip3.setText("￥"+prices.get(3)+"/年");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Only ever set to true, so every later resume without a user id takes the delayed-back
     * branch.
     */
    private Boolean isResume = false;
    /**
     * Bound to the main looper, so `navigateToBack` runs on the UI thread. Only message 1 does
     * anything.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1){
                navigateToBack();
            }
        }
    };

    /**
     * Inside the anonymous `Handler`, `super` would refer to `Handler`, so this method lets the
     * handler reach the fragment's `historyBack`.
     */
    private void navigateToBack() {
        super.historyBack();
    }

    @Override
    public void onClick(View v) {
        String price = "";
        switch (v.getId()){
            case R.id.historyBack:
                super.historyBack();
                break;
            case R.id.checkBox:
                isChecked = !isChecked;
                break;
            case R.id.vip1:
                // The active border marks the chosen plan and the other two are reset, so only one
                // plan looks selected at a time.
                vip1.setBackgroundResource(R.drawable.border_active);
                vip2.setBackgroundResource(R.drawable.border_all_radius);
                vip3.setBackgroundResource(R.drawable.border_all_radius);
                type = 1;
                break;
            case R.id.vip2:
                vip1.setBackgroundResource(R.drawable.border_all_radius);
                vip2.setBackgroundResource(R.drawable.border_active);
                vip3.setBackgroundResource(R.drawable.border_all_radius);
                type = 2;
                break;
            case R.id.vip3:
                vip1.setBackgroundResource(R.drawable.border_all_radius);
                vip2.setBackgroundResource(R.drawable.border_all_radius);
                vip3.setBackgroundResource(R.drawable.border_active);
                type = 3;
                break;
            case R.id.buyVip:
                if(!isChecked){
                    toast(this.getActivity(),"请先同意《会员服务协议》");
                }else{
                    //购买VIP
                    if(prices.size() > type){
                        // The size check guards against prices that are not loaded yet (size 0) or
                        // only partly filled.
                        price = prices.get(type);
                    }
                    // An empty price means the data for that plan never arrived.
                    if(price == "" || price.length() == 0){
                        toast(this.getActivity(),"稍后再试");
                    }else{
                        Intent payIntent = new Intent(getActivity(), VipActivity.class);
                        // The plan number goes to `VipActivity` as an int, and the money as the
                        // result of `Common.money` on the price string.
                        payIntent.putExtra("type", type);
                        payIntent.putExtra("money", Common.money(price));
                        startActivity(payIntent);
                    }
                }
                break;
            case R.id.buyRecord:
                //购买记录
                redirect(new BuyRecordFragment());
                break;
            case R.id.readAgreeText:
                //会员服务协议
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url","https://agreement.example/App/Webview/agreement");
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
