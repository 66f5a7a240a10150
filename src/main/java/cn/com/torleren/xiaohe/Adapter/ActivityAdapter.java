/*
 * Binds a JSON array of records into RecyclerView rows showing title, description, add time and an
 * optional thumbnail, with the footer row supplied by BaseAdapter. onCreateViewHolder picks the
 * row layout or the footer by the view type BaseAdapter reports. onBindViewHolder fills a row from
 * the JSON object at the same position, and tapping a row hands that object to the shared item
 * click listener.
 */
package cn.com.torleren.xiaohe.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.View.WebImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAdapter extends BaseAdapter {
    public ActivityAdapter(Context cnt, JSONArray jsonArray){
        this.cnt = cnt;
        this.jsonArray =jsonArray;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View.inflate with a null root gives the row no parent layout params; any type other than
        // normalType gets the footer holder.
        return viewType == this.normalType ? new Holder(View.inflate(this.cnt, R.layout.activity_fragment_item, null)) : this.initFootHolder();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof Holder) {
            try {
                Holder holder = (Holder) viewHolder;
                JSONObject jsonObject = this.jsonArray.getJSONObject(position);
                holder.title.setText(jsonObject.getString("title"));
                holder.desc.setText(jsonObject.getString("description"));
                holder.time.setText(jsonObject.getString("add_time"));
                // Only the first URL in thumb is shown, and a thumbLen of 0 hides the thumbnail.
                // Both branches set visibility because a reused holder may still carry the other
                // state.
                if (jsonObject.getInt("thumbLen") > 0) {
                    JSONArray jsonArray = jsonObject.getJSONArray("thumb");
                    holder.thumb.setVisibility(View.VISIBLE);
                    holder.thumb.setImageURL(jsonArray.getString(0));
                } else {
                    holder.thumb.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            this.footHolderSetText(viewHolder);
        }
    }

    class Holder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView desc;
        private TextView time;
        private WebImageView thumb;
        public Holder(@NonNull View view){
            super(view);
            this.title = view.findViewById(R.id.title);
            this.desc = view.findViewById(R.id.desc);
            this.time = view.findViewById(R.id.time);
            this.thumb = view.findViewById(R.id.thumb);
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (ActivityAdapter.this.onItemClickListener != null) {
                        try {
                            // getLayoutPosition is read at tap time, so after removeItem the
                            // listener still gets the object now at this row.
                            ActivityAdapter.this.onItemClickListener.onItemClick(v, jsonArray.getJSONObject(Holder.this.getLayoutPosition()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
