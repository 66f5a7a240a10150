/*
 * Lists collected items from a JSONArray with title, cover image, play count, duration and price,
 * built on the cnt, jsonArray, onItemClickListener, normalType and holder helpers inherited from
 * BaseAdapter. View type normalType gets a row holder, and any other type gets the holder from
 * initFootHolder. Non-row holders are bound by footHolderSetText. The row and collect listeners
 * are set once per holder. At click time they fetch the current item, mark it with "clickType" 0
 * (view) or 1 (cancel, plus "position"), and pass it to the listener.
 */
package cn.com.torleren.xiaohe.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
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

public class CollectAvAdapter extends BaseAdapter {
    public CollectAvAdapter(Context cnt, JSONArray jsonArray) {
        this.cnt = cnt;
        this.jsonArray = jsonArray;
    }

    class Holder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView playNum;
        private TextView totalTime;
        private TextView price;
        private TextView collect;
        private WebImageView thumb;

        public Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            playNum = itemView.findViewById(R.id.playNum);
            totalTime = itemView.findViewById(R.id.totalTime);
            price = itemView.findViewById(R.id.price);
            collect = itemView.findViewById(R.id.collect);
            thumb = itemView.findViewById(R.id.thumb);
            // 查看
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        try {
                            // getLayoutPosition is read on each tap, so a recycled holder reports
                            // the row it currently shows.
                            int position = Holder.this.getLayoutPosition();
                            JSONObject jsonObject = jsonArray.getJSONObject(position);
                            jsonObject.put("clickType", 0); // 查看
                            onItemClickListener.onItemClick(view, jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // 取消收藏
            collect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        try {
                            int position = Holder.this.getLayoutPosition();
                            JSONObject jsonObject = jsonArray.getJSONObject(position);
                            jsonObject.put("clickType", 1); // 取消收藏
                            // "position" is written only on the cancel path. Both keys stay on the
                            // shared JSONObject, so a later view tap still carries the old
                            // "position".
                            jsonObject.put("position", position);
                            onItemClickListener.onItemClick(view, jsonObject);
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
        // Inflating through LayoutInflater with a null root behaves like View.inflate: the root of
        // collect_av gets no layout params from a parent.
        return viewType == normalType ? new Holder(LayoutInflater.from(cnt).inflate(R.layout.collect_av, null)) : initFootHolder();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof Holder) {
            try {
                Holder avHolder = (Holder) holder;
                JSONObject jsonObject = jsonArray.getJSONObject(position);
                avHolder.title.setText(jsonObject.getString("name"));
                avHolder.thumb.setImageURL(jsonObject.getString("img"));
                // play_num and av_duration are shown as the raw strings; only price goes through
                // Common.money.
                avHolder.playNum.setText(jsonObject.getString("play_num"));
                avHolder.totalTime.setText(jsonObject.getString("av_duration"));
                avHolder.price.setText(Common.money(jsonObject.getString("price")));
            } catch (JSONException e) {
                // A missing key stops the bind at that field, and the fields after it keep the
                // reused holder's previous text.
                e.printStackTrace();
            }
        } else {
            footHolderSetText(holder);
        }
    }
}
