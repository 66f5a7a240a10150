/*
 * Binds audio/video entries from a JSON array into rows showing title, album name, author, media
 * type, duration, formatted price, play count and thumbnail, with BaseAdapter's footer at the last
 * position. Each text line gets a Chinese label prefix here, while price formatting is left to
 * Common.money. Tapping a row hands its JSON object to the shared item click listener.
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
import cn.com.torleren.xiaohe.View.WebImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvAdapter extends BaseAdapter {
    public AvAdapter(Context cnt, JSONArray jsonArray){
        this.cnt = cnt;
        this.jsonArray =jsonArray;
    }
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than normalType, which BaseAdapter gives to every position but the last,
        // gets the footer holder.
        return viewType == this.normalType ? new Holder(View.inflate(this.cnt, R.layout.av_fragment_item, null)) : this.initFootHolder();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof Holder) {
            try {
                Holder holder = (Holder)viewHolder;
                JSONObject jsonObject = this.jsonArray.getJSONObject(position);
                // Both values are read before any view is set, so a missing av_author or al_title
                // leaves the whole row unbound.
                String author  = jsonObject.getString("av_author");
                String albumName =  jsonObject.getString("al_title");
                holder.title.setText(jsonObject.getString("av_title"));
                // An empty album name leaves albumTitle blank.
                if(!albumName.equals("")) {
                    holder.albumTitle.setText("专辑名：" + albumName);
                } else holder.albumTitle.setText("");
                // Unlike albumTitle, which keeps its space when blank, the author line is dropped
                // from the layout when empty. Setting VISIBLE again matters because a reused
                // holder may have been hidden for an earlier row.
                if(!author.equals("")) {
                    // The view is made visible here, and hidden for an empty author.
                    holder.albumAuthor.setVisibility(View.VISIBLE);
                    holder.albumAuthor.setText("作者：" + author);
                } else holder.albumAuthor.setVisibility(View.GONE);
                // Format "3" is audio, everything else video
                String typeText = jsonObject.getString("av_format").equals("3") ? "音频" : "视频";
                holder.avType.setText("类型：" + typeText);
                // Duration and play count are shown as the raw strings from the JSON, with no
                // formatting.
                holder.avDuration.setText("时长：" + jsonObject.getString("av_duration"));
                holder.price.setText(Common.money(jsonObject.getString("av_price")));
                holder.playNum.setText(jsonObject.getString("play_num"));
                holder.thumb.setImageURL(jsonObject.getString("av_thumbnails"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            this.footHolderSetText(viewHolder);
        }
    }
    class Holder extends RecyclerView.ViewHolder{
        private TextView title;
        private TextView albumTitle;
        private TextView albumAuthor;
        private TextView avType;
        private TextView avDuration;
        private TextView price;
        private TextView playNum;
        private LinearLayout baseInfo;
        private WebImageView thumb;
        public Holder(@NonNull View view){
            super(view);
            this.title = view.findViewById(R.id.title);
            this.albumTitle = view.findViewById(R.id.albumTitle);
            this.albumAuthor = view.findViewById(R.id.albumAuthor);
            this.avType = view.findViewById(R.id.avType);
            this.avDuration = view.findViewById(R.id.avDuration);
            this.price = view.findViewById(R.id.price);
            this.playNum = view.findViewById(R.id.playNum);
            this.thumb = view.findViewById(R.id.thumb);
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (AvAdapter.this.onItemClickListener != null) {
                        try {
                            // getLayoutPosition is read on each tap, so the listener gets the
                            // object now at the row's position.
                            AvAdapter.this.onItemClickListener.onItemClick(v, jsonArray.getJSONObject(Holder.this.getLayoutPosition()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
