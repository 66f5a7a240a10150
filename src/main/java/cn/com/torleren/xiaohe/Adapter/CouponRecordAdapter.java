/*
 * Lists order records from a JSONArray, showing order number, price, pay time and a button whose
 * label comes from the data. It is built on the cnt, jsonArray, onItemClickListener, normalType
 * and holder helpers inherited from BaseAdapter. View type normalType gets a record row, and other
 * types get the initFootHolder holder, bound by footHolderSetText. A tap on the button sends the
 * record at the holder's current layout position to the listener, with no keys added.
 */
package cn.com.torleren.xiaohe.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.Util.Common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponRecordAdapter extends BaseAdapter {
    public CouponRecordAdapter(Context ctx, JSONArray array) {
        this.cnt = ctx;
        this.jsonArray = array;
    }

    class Holder extends RecyclerView.ViewHolder {
        private TextView orderSn;
        private TextView orderPrice;
        private TextView payTime;
        private TextView btn;

        public Holder(View itemView) {
            super(itemView);
            orderSn = itemView.findViewById(R.id.orderSn);
            orderPrice = itemView.findViewById(R.id.orderPrice);
            payTime = itemView.findViewById(R.id.payTime);
            btn = itemView.findViewById(R.id.btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        try {
                            // The position is read at tap time, since the holder is reused across
                            // records.
                            onItemClickListener.onItemClick(view, jsonArray.getJSONObject(Holder.this.getLayoutPosition()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return viewType == normalType ? new CouponRecordAdapter.Holder(View.inflate(cnt, R.layout.coupons_item, null)) : initFootHolder();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CouponRecordAdapter.Holder) {
            CouponRecordAdapter.Holder couponHolder = (CouponRecordAdapter.Holder) holder;
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(position);

                couponHolder.orderSn.setText(jsonObject.getString("order_sn"));
                couponHolder.orderPrice.setText(Common.money(jsonObject.getString("price")));

                String payTime = jsonObject.getString("pay_time");
                // An empty "pay_time" hides the whole parent row. The else branch sets VISIBLE
                // again because a reused holder may have been hidden by an earlier record. The
                // parent has to be a LinearLayout or the cast throws.
                if (payTime.equals("")) {
                    ((LinearLayout) couponHolder.payTime.getParent()).setVisibility(View.GONE);
                } else {
                    ((LinearLayout) couponHolder.payTime.getParent()).setVisibility(View.VISIBLE);
                    couponHolder.payTime.setText(payTime);
                }

                // The button label comes from each record's "text", so different records can show
                // different labels.
                couponHolder.btn.setText(jsonObject.getString("text"));
            } catch (JSONException e) {
                // A missing key stops the bind, and later fields keep the reused holder's previous
                // values.
                e.printStackTrace();
            }
        } else {
            footHolderSetText(holder);
        }
    }
}
