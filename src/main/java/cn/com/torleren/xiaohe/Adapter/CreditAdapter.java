/*
 * Lists credit changes from a JSONArray, each row showing a title, a signed amount and a time,
 * using the cnt, jsonArray, normalType and holder helpers inherited from BaseAdapter. Rows have no
 * click handling. View types other than normalType use the initFootHolder holder and
 * footHolderSetText.
 */
package cn.com.torleren.xiaohe.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditAdapter extends BaseAdapter {
    public CreditAdapter(Context ctx, JSONArray array) {
        this.cnt = ctx;
        this.jsonArray = array;
    }

    class Holder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView value;
        private TextView dateTime;

        public Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            value = itemView.findViewById(R.id.value);
            dateTime = itemView.findViewById(R.id.dateTime);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return viewType == normalType ? new CreditAdapter.Holder(View.inflate(cnt, R.layout.credit_item, null)) : initFootHolder();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CreditAdapter.Holder) {
            CreditAdapter.Holder creditHolder = (CreditAdapter.Holder) holder;
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(position);

                // getInt runs before any text is set, so a missing or non-numeric "number" leaves
                // the whole reused row unchanged.
                int valueInt = jsonObject.getInt("number");

                creditHolder.name.setText(jsonObject.getString("title"));
                // Only positive values get a sign added: 5 shows "+5", -3 shows "-3", 0 shows "0".
                creditHolder.value.setText((valueInt > 0 ? "+" + valueInt : valueInt + ""));
                creditHolder.dateTime.setText(jsonObject.getString("add_time"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Holders that are not credit rows come from initFootHolder and are filled by
            // footHolderSetText.
            footHolderSetText(holder);
        }
    }
}
