/*
 * Binds play-history entries into rows with title, album label, duration and thumbnail. A row tap
 * sends that entry's JSON object to the listener, if one is set. Any view type other than
 * normalType is built and filled by the inherited foot-holder methods.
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

public class PlayRecordAdapter extends BaseAdapter {
    public PlayRecordAdapter(Context cnt, JSONArray jsonArray) {
        this.cnt = cnt;
        this.jsonArray = jsonArray;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return (viewType == normalType) ?
                new PlayRecordAdapter.Holder(View.inflate(cnt, R.layout.record_fragment_item, null)):initFootHolder();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof Holder) {
            try {
                Holder myHolder = (Holder) holder;
                JSONObject item = jsonArray.getJSONObject(position);
                // al_title must be present, or getString throws and the row is not filled; an
                // empty value is allowed and only hides the album line.
                String albumTitle = item.getString("al_title");

                myHolder.title.setText(item.getString("name"));
                // Visibility is set in both branches. A recycled row that hid the label for an
                // empty title must show it again for the next entry.
                if (albumTitle.equals("")) {
                    myHolder.name.setVisibility(View.GONE);
                } else {
                    myHolder.name.setVisibility(View.VISIBLE);
                    // The album title is shown after a fixed album-label prefix, for example "专辑："
                    // followed by the title.
                    myHolder.name.setText("专辑：" + albumTitle);
                }
                myHolder.totalTime.setText(item.getString("av_duration"));
                // img and av_duration are required here, unlike OrderAdapter, which has defaults.
                myHolder.thumb.setImageURL(item.getString("img"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            footHolderSetText(holder);
        }
    }

    /**
     * The holder class is package-private, unlike the public holders of the sibling adapters; only
     * its own adapter's methods use it.
     */
    class Holder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView name;
        private TextView totalTime;
        private WebImageView thumb;

        public Holder(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            name = itemView.findViewById(R.id.name);
            totalTime = itemView.findViewById(R.id.totalTime);
            thumb = itemView.findViewById(R.id.thumb);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        try {
                            // getLayoutPosition is read when the tap happens, so the object
                            // matches the row as it is laid out now.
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
