/*
 * Binds purchase records from a JSON array into rows showing name, formatted order price and pay
 * time, with BaseAdapter's footer at the last position.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyRecordAdapter extends BaseAdapter {
    public BuyRecordAdapter(Context cnt, JSONArray jsonArray){
        this.cnt = cnt;
        this.jsonArray =jsonArray;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated with View.inflate and no parent; the footer type gets BaseAdapter's
        // footer holder.
        return viewType == this.normalType?new BuyRecordAdapter.Holder(View.inflate(this.cnt, R.layout.buy_record_item, null)):this.initFootHolder();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
       if (viewHolder instanceof Holder) {
           try {
               Holder holder = (Holder) viewHolder;
               JSONObject jsonObject = this.jsonArray.getJSONObject(position);
               holder.title.setText(jsonObject.getString("name"));
               // order_price is passed to Common.money as a string; pay_time is shown unchanged.
               holder.price.setText(Common.money(jsonObject.getString("order_price")));
               holder.buyDate.setText(jsonObject.getString("pay_time"));
           } catch (JSONException e) {
               e.printStackTrace();
           }
       } else {
           this.footHolderSetText(viewHolder);
       }
    }

    /**
     * No click handler is set on these rows, so a listener given to setOnItemClickListener is
     * never called from this adapter.
     */
    class Holder extends RecyclerView.ViewHolder{
        private TextView title;
        private TextView price;
        private TextView buyDate;
        public Holder(@NonNull View view){
            super(view);
            this.title = view.findViewById(R.id.title);
            this.price = view.findViewById(R.id.price);
            this.buyDate = view.findViewById(R.id.buyDate);
        }
    }
}
