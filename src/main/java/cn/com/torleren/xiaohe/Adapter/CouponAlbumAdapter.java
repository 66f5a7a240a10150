/*
 * Shows albums from a JSONArray as rows with a title and cover image, inflated from
 * coupon_detail_album. It is a plain RecyclerView.Adapter with no extra row type, so each adapter
 * position is an index into the array. A row tap sends the item at the holder's current layout
 * position to the listener unchanged.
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

public class CouponAlbumAdapter extends RecyclerView.Adapter<CouponAlbumAdapter.Holder> {
    private Context cnt;
    /**
     * Held by reference, so changes the caller makes show up after the adapter is notified.
     */
    private JSONArray albums;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, JSONObject item);
    }

    /*====初始化Item上方法====*/
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    class Holder extends RecyclerView.ViewHolder {
        private TextView name;
        private WebImageView thumb;

        public Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            thumb = itemView.findViewById(R.id.thumb);
            /*====查看====*/
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        try {
                            // Unlike the BaseAdapter lists, no keys are added; the listener gets
                            // the stored JSONObject as is.
                            onItemClickListener.onItemClick(view, albums.getJSONObject(Holder.this.getLayoutPosition()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    public CouponAlbumAdapter(Context context, JSONArray albums) {
        this.cnt = context;
        this.albums = albums;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = View.inflate(cnt, R.layout.coupon_detail_album, null);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        JSONObject jsonObject;
        try {
            jsonObject = albums.getJSONObject(position);
            // This list reads "al_title" and "cover_image", not the "name" and "img" keys used by
            // the collection lists.
            holder.name.setText(jsonObject.getString("al_title"));
            holder.thumb.setImageURL(jsonObject.getString("cover_image"));
        } catch (JSONException e) {
            // If "al_title" is missing, the cover is not set and keeps the reused holder's
            // previous image.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The count is exactly the array length, with no extra row.
        return albums.length();
    }
}
