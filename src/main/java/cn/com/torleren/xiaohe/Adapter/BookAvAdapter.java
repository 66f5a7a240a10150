/*
 * Binds entries from a JSON array into rows showing name, thumbnail image, play count and
 * duration, with BaseAdapter's footer at the last position. The row layout is inflated with no
 * parent, and tapping a row passes its JSON object to the shared item click listener.
 */
package cn.com.torleren.xiaohe.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.View.WebImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookAvAdapter extends BaseAdapter {
    public BookAvAdapter(Context cnt, JSONArray jsonArray){
        this.cnt = cnt;
        this.jsonArray = jsonArray;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than normalType, which BaseAdapter gives to every position but the
        // last, yields the footer.
        return this.normalType == viewType ? new BookAvAdapter.Holder(LayoutInflater.from(this.cnt).inflate(R.layout.book_av, null)) : this.initFootHolder();

    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof BookAvAdapter.Holder) {
            try {
                BookAvAdapter.Holder holder = (BookAvAdapter.Holder) viewHolder;
                JSONObject jsonObject = this.jsonArray.getJSONObject(position);
                // The name key fills title, and av_duration goes to totalTime as its raw string.
                holder.title.setText(jsonObject.getString("name"));
                holder.thumb.setImageURL(jsonObject.getString("img"));
                holder.playNum.setText(jsonObject.getString("play_num"));
                holder.totalTime.setText(jsonObject.getString("av_duration"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            this.footHolderSetText(viewHolder);
        }
    }

    class Holder extends RecyclerView.ViewHolder{
        private TextView title;
        private TextView playNum;
        private TextView totalTime;
        private WebImageView thumb;

        public Holder(View view) {
            super(view);
            this.title = view.findViewById(R.id.title);
            this.playNum = view.findViewById(R.id.playNum);
            this.totalTime = view.findViewById(R.id.totalTime);
            this.thumb = view.findViewById(R.id.thumb);
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (BookAvAdapter.this.onItemClickListener != null) {
                        try {
                            // The position is looked up on each tap, so after removals the
                            // listener still gets the object now at that row.
                            BookAvAdapter.this.onItemClickListener.onItemClick(v, jsonArray.getJSONObject(BookAvAdapter.Holder.this.getLayoutPosition()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
