/*
 * Lets the user redeem a coupon code and browse past coupon records on two tabs. The redeem tab
 * checks a 10-character code against Coupons/checkcode. Depending on the reply it shows a message,
 * opens BookFragment or switches the main activity to its first tab. The records tab loads pages
 * from Coupons/record on its first visit and when scrolled near the end, appending into records,
 * which the adapter shares. Tapping a paid record opens CouponDetailFragment with that record's
 * id.
 */
package cn.com.torleren.xiaohe.UserFragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.arch.core.util.Function;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.Adapter.BaseAdapter;
import cn.com.torleren.xiaohe.Adapter.CouponRecordAdapter;
import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.MainActivity;
import cn.com.torleren.xiaohe.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponsFragment extends BaseFragment implements View.OnClickListener {

    private View view;
    private TextView exchangeCoupon,couponList;
    private LinearLayout exchange;
    private Button doExchange;
    private EditText code;
    private RecyclerView record;
    private CouponRecordAdapter couponRecordAdapter;
    /**
     * isClicked keeps the records tab from loading page 1 more than once. isOver is true while a
     * scroll-triggered request is pending and after a short page, and in both cases it blocks
     * scroll loads.
     */
    private Boolean isClicked = false,isOver = false;
    /**
     * page starts at 1, and the scroll listener raises it before each load after the first.
     */
    private Integer page = 1,pageSize = 10;
    private JSONArray records = new JSONArray();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.coupons,container,false);
        TextView title = (TextView)view.findViewById(R.id.appTitle);
        title.setText("券码兑换");
        initView();
        initClickEvent();
        initAdapter();
        return view;
    }

    private void initAdapter() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        record.setLayoutManager(linearLayoutManager);
        couponRecordAdapter = new CouponRecordAdapter(getActivity(),records);
        record.setAdapter(couponRecordAdapter);
        couponRecordAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item) {
                try {
                    String id = item.getString("id");
                    // An empty pay_time marks an unpaid record, which does not open here; the user
                    // is told to pay in the WeChat mini program instead.
                    if (item.getString("pay_time").equals("")){
                        // Falls back to getContext() when currentContext has not been set.
                        if (currentContext == null) currentContext = getContext();
                        toast(currentContext,"请至微信小程序支付");
                    } else {
                        // Paid records open the detail page, which reads this id from its recordId
                        // argument.
                        CouponDetailFragment couponDetailFragment = new CouponDetailFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("recordId", id);
                        couponDetailFragment.setArguments(bundle);
                        CouponsFragment.this.redirect(couponDetailFragment);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        record.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Uses the same trigger as the collection lists: last visible row within six of
                // the end, scrolling down, and isOver false. Example: with 20 rows, the next page
                // loads once index 14 is visible.
                if (linearLayoutManager.findLastVisibleItemPosition() >= (linearLayoutManager.getItemCount()-(5+1))
                        && dy > 0 && !isOver) {
                    //当 最后可见item满足此下标条件时，发送网络请求获取更多记录列表信息
                    isOver = true;
                    page += 1;
                    loadData();
                }
            }
        });
    }

    /**
     * Builds fresh parameters on every call, sending the current page and pageSize, so no
     * parameter list is kept between requests.
     */
    private void loadData() {
        ArrayList param = new ArrayList();
        param.add(new ArrayList<String>() {{
            add("userId");
            add(getUserId());
        }});

        param.add(new ArrayList<String>() {{
            add("page");
            add(""+String.valueOf(page));
        }});

        param.add(new ArrayList<String>() {{
            add("pageSize");
            add(""+String.valueOf(pageSize));
        }});

        request("Coupons/record", param, new Function() {
            @Override
            public Object apply(Object input) {
                try {
                    JSONArray list = ((JSONObject)input).getJSONArray("list");
                    for (int i = 0; i < list.length(); i++) {
                        records.put(list.getJSONObject(i));
                    }

                    couponRecordAdapter.notifyDataSetChanged();
                    // A page shorter than pageSize, say 3 of 10, ends paging; a full page leaves
                    // isOver false so the next scroll can load more. A reply without list throws
                    // before isOver is updated.
                    isOver = list.length() < pageSize;
                    couponRecordAdapter.setIsOver(isOver);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    private void initClickEvent() {
        view.findViewById(R.id.historyBack).setOnClickListener(this);
        exchangeCoupon.setOnClickListener(this);
        couponList.setOnClickListener(this);
        doExchange.setOnClickListener(this);
    }

    private void initView() {
        exchangeCoupon = (TextView)view.findViewById(R.id.exchangeCoupon);
        couponList = (TextView)view.findViewById(R.id.couponList);
        exchange = (LinearLayout)view.findViewById(R.id.exchange);
        record = (RecyclerView)view.findViewById(R.id.record);
        code = (EditText)view.findViewById(R.id.code);
        doExchange = (Button)view.findViewById(R.id.doExchange);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exchangeCoupon :
                exchangeCoupon.setTextColor(Color.parseColor("#79c49d"));
                couponList.setTextColor(Color.parseColor("#494949"));
                exchange.setVisibility(View.VISIBLE);
                record.setVisibility(View.GONE);
                break;
            case R.id.couponList :
                // Records load only on the first visit to this tab; later taps just switch
                // visibility.
                if (!isClicked) {
                    isClicked = true;
                    loadData();
                }
                exchangeCoupon.setTextColor(Color.parseColor("#494949"));
                couponList.setTextColor(Color.parseColor("#79c49d"));
                exchange.setVisibility(View.GONE);
                record.setVisibility(View.VISIBLE);
                break;
            case R.id.historyBack :
                historyBack();
                break;
            case R.id.doExchange :
                final String codeText = code.getText().toString();
                // A code must be exactly 10 characters. Anything else is rejected locally with a
                // toast, and no request is sent.
                if (codeText.length() != 10) {
                    toast(getActivity(),"请输入10位优惠码");
                    return;
                }
                ArrayList param = new ArrayList();
                param.add(new ArrayList<String>() {{
                    add("userId");
                    add(getUserId());
                }});

                param.add(new ArrayList<String>() {{
                    add("code");
                    add(codeText);
                }});

                request("Coupons/checkcode", param, new Function() {
                    @Override
                    public Object apply(Object input) {
                        try {
                            JSONObject data = (JSONObject) input;
                            // A reply whose msg is not ok only shows its info text.
                            if (!data.getString("msg").equals("ok")) {
                                toast(getActivity(),data.getString("info"));
                            } else {
                                // needPay codes are not redeemed in the app; the message points
                                // the user to the official account to finish.
                                if (data.getBoolean("needPay")) {
                                    toast(getActivity(),"请至公众号“小荷听书”内核销");
                                } else {
                                    toast(getActivity(),data.getString("info"));
                                    // page book opens BookFragment. Any other value switches the
                                    // main activity to tab 0, which needs the host activity to be
                                    // a MainActivity for the cast to succeed.
                                    if ("book".equals(data.getString("page"))) {
                                        redirect(new BookFragment());
                                    } else {
                                        ((MainActivity)getActivity()).initSelectTab(0);
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
                break;
        }
    }
}
