/*
 * Fills order rows from a JSON array held by BaseAdapter, showing order number, name, play count,
 * duration, formatted price and a thumbnail. Rows of any other view type go to the inherited
 * foot-holder methods. Unlike the other list adapters, its rows have no click listener.
 */
package cn.com.torleren.xiaohe.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.Util.Common;
import cn.com.torleren.xiaohe.View.WebImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderAdapter extends BaseAdapter {
    public OrderAdapter(Context cnt, JSONArray array) {
        this.cnt = cnt;
        this.jsonArray = array;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // normalType gets an order_item row; any other type uses initFootHolder.
        return (viewType == normalType) ?
                new Holder(View.inflate(cnt, R.layout.order_item, null)):initFootHolder();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof Holder) {
            try {
                Holder myHolder = (Holder) holder;
                JSONObject jsonObject = jsonArray.getJSONObject(position);
                // order_sn and name are required: if either is missing, getString throws and the
                // remaining fields of this row are not updated.
                myHolder.orderSn.setText(jsonObject.getString("order_sn"));
                myHolder.title.setText(jsonObject.getString("name"));
                // Optional fields fall back to defaults rather than throwing. For example, an
                // order with no play_num, av_duration or order_price shows "0", "00:00" and
                // Common.money("0.00").
                myHolder.playNum.setText(jsonObject.has("play_num")? jsonObject.getString("play_num"):"0");
                myHolder.totalTime.setText(jsonObject.has("av_duration")? jsonObject.getString("av_duration"):"00:00");
                myHolder.price.setText(Common.money(jsonObject.has("order_price")? jsonObject.getString("order_price"):"0.00"));

                // A thumbnail URL is loaded only when "img" is present; otherwise the fixed avatar
                // image is set. This also replaces any image left over from a recycled row.
                if (jsonObject.has("img")) {
                    myHolder.thumb.setImageURL(jsonObject.getString("img"));
                } else {
                    myHolder.thumb.setImageResource(R.mipmap.avatar);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            footHolderSetText(holder);
        }
    }

    public class Holder extends RecyclerView.ViewHolder {
        private TextView orderSn;
        private TextView title;
        private TextView playNum;
        private TextView totalTime;
        private TextView price;
        private WebImageView thumb;
        public Holder(@NonNull View itemView) {
            super(itemView);
            orderSn = itemView.findViewById(R.id.orderSn);
            title = itemView.findViewById(R.id.title);
            playNum = itemView.findViewById(R.id.playNum);
            totalTime = itemView.findViewById(R.id.totalTime);
            price = itemView.findViewById(R.id.price);
            thumb = itemView.findViewById(R.id.thumb);
        }
    }
}
