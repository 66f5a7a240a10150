/*
 * Lists collected albums from a JSONArray, using the cnt, jsonArray, onItemClickListener,
 * normalType and holder helpers inherited from BaseAdapter. onCreateViewHolder builds an album row
 * when the view type equals normalType and otherwise takes the holder from initFootHolder.
 * onBindViewHolder fills album rows and passes any other holder to footHolderSetText. Row
 * listeners are set once, in the holder constructor. They look up the item at click time and tag
 * it with "clickType": 0 for a tap on the row, 1 for a tap on cancelCollect.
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

public class CollectAlbumAdapter extends BaseAdapter {
    public CollectAlbumAdapter(Context cnt, JSONArray jsonArray) {
        this.cnt = cnt;
        this.jsonArray = jsonArray;
    }

    class Holder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView author;
        private TextView avNum;
        private WebImageView thumb;
        private TextView price;
        private TextView cancelCollect;

        public Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            author = itemView.findViewById(R.id.author);
            avNum = itemView.findViewById(R.id.avNum);
            thumb = itemView.findViewById(R.id.thumb);
            price = itemView.findViewById(R.id.price);
            cancelCollect = itemView.findViewById(R.id.cancelCollect);
            // 取消收藏
            cancelCollect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        try {
                            // The position is read when the tap happens, not when the holder is
                            // built, because one holder is reused for many rows.
                            int position = Holder.this.getLayoutPosition();
                            JSONObject jsonObject = jsonArray.getJSONObject(position);
                            // Both keys go into the array's own JSONObject and stay on it after
                            // the call. Only this path adds "position".
                            jsonObject.put("position", position);
                            jsonObject.put("clickType", 1); // cancel collect
                            onItemClickListener.onItemClick(view, jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // 查看专辑
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        try {
                            int position = Holder.this.getLayoutPosition();
                            JSONObject jsonObject = jsonArray.getJSONObject(position);
                            // Only "clickType" is set here, so a "position" left on this item by
                            // an earlier cancel tap is still present.
                            jsonObject.put("clickType", 0);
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
        return viewType == normalType ? new Holder(View.inflate(cnt, R.layout.collect_album, null)) : initFootHolder();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof Holder) {
            Holder albumHolder = (Holder) holder;
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(position);
                albumHolder.name.setText(jsonObject.getString("name"));
                // Example: author "X" shows as "作者：X", av_num "12" shows as "12个章节", and price is
                // formatted by Common.money.
                albumHolder.author.setText("作者：" + jsonObject.getString("author"));
                albumHolder.avNum.setText(jsonObject.getString("av_num") + "个章节");
                albumHolder.thumb.setImageURL(jsonObject.getString("img"));
                albumHolder.price.setText(Common.money(jsonObject.getString("price")));
            } catch (JSONException e) {
                // A missing key stops the bind at that field, and later fields keep what the
                // reused holder showed before.
                e.printStackTrace();
            }
        } else {
            footHolderSetText(holder);
        }
    }
}
