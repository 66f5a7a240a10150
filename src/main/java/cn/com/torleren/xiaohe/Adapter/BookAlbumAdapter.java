/*
 * Binds book entries from a JSON array into rows showing name, author, chapter count and cover
 * image, with BaseAdapter's footer at the last position. Rows are inflated with LayoutInflater and
 * no parent, and a tap passes the row's JSON object to the shared item click listener.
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

public class BookAlbumAdapter extends BaseAdapter {
    public BookAlbumAdapter(Context cnt, JSONArray jsonArray){
        this.cnt = cnt;
        this.jsonArray =jsonArray;
    }


    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With null as the root, inflate ignores the layout_ attributes on the row's XML root.
        return this.normalType == viewType ? new BookAlbumAdapter.Holder(LayoutInflater.from(this.cnt).inflate(R.layout.book_album, null)) : this.initFootHolder();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof BookAlbumAdapter.Holder) {
            BookAlbumAdapter.Holder holder = (BookAlbumAdapter.Holder)viewHolder;

            try {
                JSONObject jsonObject = this.jsonArray.getJSONObject(position);
                holder.name.setText(jsonObject.getString("name"));
                holder.author.setText("作者：" + jsonObject.getString("author"));
                // av_num is shown as given with the chapter suffix, so "12" becomes "12个章节".
                holder.avNum.setText(jsonObject.getString("av_num") + "个章节");
                holder.thumb.setImageURL(jsonObject.getString("img"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            this.footHolderSetText(viewHolder);
        }
    }

    class Holder extends RecyclerView.ViewHolder{
        private TextView name;
        private TextView author;
        private TextView avNum;
        private WebImageView thumb;


        public Holder(View view) {
            super(view);
            this.name = view.findViewById(R.id.name);
            this.author = view.findViewById(R.id.author);
            this.avNum = view.findViewById(R.id.avNum);
            this.thumb = view.findViewById(R.id.thumb);
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (BookAlbumAdapter.this.onItemClickListener != null) {
                        try {
                            // The position is read at tap time, so the listener gets the object
                            // now at that row; the footer has no such handler.
                            BookAlbumAdapter.this.onItemClickListener.onItemClick(v, jsonArray.getJSONObject(BookAlbumAdapter.Holder.this.getLayoutPosition()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
