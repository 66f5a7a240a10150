/*
 * Binds a JSON array of messages into RecyclerView rows, showing each message's title, content and
 * time and a status icon. It uses the context and array held by BaseAdapter. Any view type other
 * than normalType is built and filled by the inherited foot-holder methods. A row tap hands that
 * row's JSON object to the listener, if one is set.
 */
package cn.com.torleren.xiaohe.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends BaseAdapter {
    public MessageAdapter(Context cnt, JSONArray array) {
        this.cnt = cnt;
        this.jsonArray = array;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated with a null parent; every other view type comes from initFootHolder.
        return (viewType == normalType) ?
                new MessageAdapter.Holder(View.inflate(cnt, R.layout.message_item, null)):initFootHolder();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MessageAdapter.Holder) {
            try {
                Holder myHolder = (Holder) holder;
                // The adapter position indexes jsonArray directly. A missing index, or a missing
                // key below, throws JSONException; the views set before the failure keep their new
                // values and the rest keep what the recycled row showed.
                JSONObject jsonObject = jsonArray.getJSONObject(position);
                myHolder.name.setText(jsonObject.getString("title"));
                myHolder.detail.setText(jsonObject.getString("content"));
                myHolder.addTime.setText(jsonObject.getString("addTime"));
                // The row view is tagged with the position it was bound at.
                myHolder.view.setTag(position);

                // Only a status of exactly 1 shows the icon; 0 or any other number hides it with
                // GONE, so it takes no space.
                myHolder.status.setVisibility(jsonObject.getInt("status") == 1? View.VISIBLE:View.GONE);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            footHolderSetText(holder);
        }
    }

    public class Holder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView detail;
        private ImageView status;
        private TextView addTime;
        private View view;
        public Holder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            detail = itemView.findViewById(R.id.detail);
            status = itemView.findViewById(R.id.status);
            addTime = itemView.findViewById(R.id.addTime);
            view = itemView;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        try {
                            // The position is read at click time, not bind time, so the object
                            // sent is the one the row shows now.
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
