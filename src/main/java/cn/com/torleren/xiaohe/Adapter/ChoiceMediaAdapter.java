/*
 * Shows media entries from a JSONArray as rows, each with a name, a play-state image and a confirm
 * button. onBindViewHolder reads the row's JSONObject and attaches new click listeners. Each click
 * writes an "action" key ("confirm" or "play") onto that same object, then hands it and the bound
 * position to the listener set through setOnItemClickListener. The caller can change "isPlay" on
 * an item and rebind the row to swap its image. With no listener set, taps do nothing.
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
import cn.com.torleren.xiaohe.View.GiftImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnItemClickListener onItemClickListener;
    protected Boolean isOver = false;
    protected Context cnt;
    /**
     * Row data, held by reference: getItemCount and every bind read it live, so after changing it
     * the caller has to notify the adapter as RecyclerView requires.
     */
    private JSONArray jsonArray;

    public ChoiceMediaAdapter(Context cnt, JSONArray jsonArray) {
        this.cnt = cnt;
        this.jsonArray = jsonArray;
    }

    class BodyHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private LinearLayout confirmButton;
        private GiftImageView playImage;

        public BodyHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            playImage = itemView.findViewById(R.id.playImage);
            confirmButton = itemView.findViewById(R.id.confirmButton);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with no parent, so the inflater does not apply the layout_ attributes on the
        // root of choice_media_item.
        return new BodyHolder(View.inflate(cnt, R.layout.choice_media_item, null));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BodyHolder) {
            BodyHolder bodyHolder = (BodyHolder) holder;
            try {
                JSONObject item = jsonArray.getJSONObject(position);
                bodyHolder.name.setText(item.getString("name"));
                // A missing "isPlay" counts as 0. The mapping is: 0 shows recorder_on_play, 1
                // shows loading, and any other value (for example 2 or -1) shows
                // recorder_on_pause.
                int playState = item.has("isPlay") ? item.getInt("isPlay") : 0;
                int imageResources = R.mipmap.recorder_on_play;
                if(playState == 0){
                    imageResources = R.mipmap.recorder_on_play;
                }else if(playState == 1){
                    imageResources = R.mipmap.loading;
                }else{
                    imageResources = R.mipmap.recorder_on_pause;
                }
                // Only state 1 is flagged as a gif, and the same resource is then set as the
                // image.
                bodyHolder.playImage.setIsGifImage(playState == 1, imageResources);
                bodyHolder.playImage.setImageResource(imageResources);
                // Listeners are rebuilt on every bind and capture this item and position, so a
                // reused holder reports its latest binding. The "action" key stays on the item
                // after the call.
                bodyHolder.confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(onItemClickListener != null){
                            try {
                                item.put("action", "confirm");
                                onItemClickListener.onItemClick(view, item, position);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                bodyHolder.playImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(onItemClickListener != null){
                            try {
                                item.put("action", "play");
                                onItemClickListener.onItemClick(view, item, position);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (JSONException e) {
                // A missing "name" or bad JSON stops the bind here, and views not yet set keep
                // what the reused holder showed before.
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, JSONObject item, int position);
    }

    /*====初始化Item上方法====*/
    public void setOnItemClickListener(ChoiceMediaAdapter.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
