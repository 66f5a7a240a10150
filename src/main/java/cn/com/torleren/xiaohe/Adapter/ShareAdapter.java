/*
 * Renders shareable items as rows with name, formatted price and thumbnail from a JSON array held
 * by BaseAdapter. A row tap passes that row's JSON object to the listener, if one is set. Other
 * view types are handled by the inherited foot-holder methods.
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

public class ShareAdapter extends BaseAdapter {
    public ShareAdapter(Context cnt, JSONArray array) {
        this.cnt = cnt;
        this.jsonArray = array;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // normalType rows are inflated from share_item; any other type uses initFootHolder.
        return (viewType == normalType) ?
                new Holder(View.inflate(cnt, R.layout.share_item, null)): initFootHolder();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof Holder) {
            try {
                Holder myHolder = (Holder) holder;
                JSONObject item = jsonArray.getJSONObject(position);
                myHolder.title.setText(item.getString("name"));
                // price is required and goes through Common.money. A missing price throws before
                // the thumbnail is set, so the recycled image stays.
                myHolder.price.setText(Common.money(item.getString("price")));
                myHolder.thumb.setImageURL(item.getString("img"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            footHolderSetText(holder);
        }
    }

    public class Holder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView price;
        private WebImageView thumb;

        public Holder(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            price = itemView.findViewById(R.id.price);
            thumb = itemView.findViewById(R.id.thumb);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        try {
                            // The row index is looked up at tap time, so the listener gets the
                            // item now shown in that row.
                            onItemClickListener.onItemClick(v, jsonArray.getJSONObject(getLayoutPosition()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
