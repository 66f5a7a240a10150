/*
 * Shows one coupon order's details. The record id passed in the arguments is sent with the user id
 * to Coupons/detail. The reply fills in the order number and prices and, only when they are
 * present, a VIP line and a list of album prizes. Both optional sections keep their parent layout
 * hidden unless the reply has data for them.
 */
package cn.com.torleren.xiaohe.UserFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.arch.core.util.Function;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.Adapter.CouponAlbumAdapter;
import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponDetailFragment extends BaseFragment implements View.OnClickListener {

    private View view;
    /**
     * Set from the recordId argument. The fragment must be given arguments with that key, because
     * getArguments() is read without a null check.
     */
    private String recordId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.coupons_detail,container,false);
        TextView title = view.findViewById(R.id.appTitle);
        title.setText("订单详情");
        view.findViewById(R.id.historyBack).setOnClickListener(this);

        recordId = getArguments().getString("recordId");
        loadData();
        return view;
    }

    private void loadData() {
        ArrayList param = new ArrayList();

        param.add(new ArrayList<String>() {{
            add("userId");
            add(getUserId());
        }});

        param.add(new ArrayList<String>() {{
            add("id");
            add(recordId);
        }});

        request("Coupons/detail", param, new Function() {
            @Override
            public Object apply(Object input) {
                try {
                    JSONObject data = (JSONObject)input;
                    JSONObject order = data.getJSONObject("order");

                    setText(R.id.orderSn,order.getString("order_sn"));
                    // Both prices show the reply's raw string behind a ￥ prefix.
                    setText(R.id.originalPrice,"￥"+order.getString("original_price"));
                    setText(R.id.orderPrice,"￥"+order.getString("price"));

                    // An empty vip string leaves its row hidden. A missing vip key throws, which
                    // ends the whole fill, album list included.
                    String vip = data.getJSONObject("prizes").getString("vip");
                    if (vip.length() > 0) {
                        TextView vipTv = view.findViewById(R.id.vip);
                        ((LinearLayout)vipTv.getParent()).setVisibility(View.VISIBLE);
                        vipTv.setText(vip);
                    }

                    JSONObject albums = null;
                    if (data.getJSONObject("prizes").has("album")) {
                        // optJSONObject gives null when album is not a JSON object, for example an
                        // array, and the album section then stays hidden.
                        albums = data.getJSONObject("prizes").optJSONObject("album");
                    }

                    if (albums != null && albums.length() > 0) {
                        // The album prizes arrive as an object of objects. Its values are copied
                        // into an array in the order keys() returns them, because the adapter
                        // takes a JSONArray. A non-object value throws and leaves the section
                        // hidden.
                        Iterator<?> it = albums.keys();
                        JSONArray albumData = new JSONArray();

                        while (it.hasNext()) {
                            //获得key
                            String key = it.next().toString();
                            //根据key获得value, value也可以是JSONObject,JSONArray,使用对应的参数接收即可.
                            albumData.put(albums.getJSONObject(key));
                        }

                        RecyclerView albumRecycler = view.findViewById(R.id.albumRecycler);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                        albumRecycler.setLayoutManager(linearLayoutManager);
                        ((LinearLayout)albumRecycler.getParent()).setVisibility(View.VISIBLE);
                        albumRecycler.setAdapter(new CouponAlbumAdapter(getActivity(),albumData));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * Writes text into a TextView found inside this fragment's inflated view.
     */
    private void setText(int id,String text) {
        TextView tv = view.findViewById(id);
        tv.setText(text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.historyBack :
                historyBack();
                break;
        }
    }
}
