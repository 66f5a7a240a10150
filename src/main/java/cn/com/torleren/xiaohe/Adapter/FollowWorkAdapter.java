/*
 * Binds follow-work rows from a JSONArray: title, end time, cover, read and zan counts, an
 * optional message block and a zan icon. Each Holder connects five tappable views and the
 * processBar SeekBar to reportClick. reportClick looks up the current item, adds "position" for
 * deleteFollow or "swipe" for the SeekBar, and passes the array's own JSONObject to the inherited
 * listener. One drag produces -1 at touch start, then each progress value the user sets, then -2
 * at touch end. View types other than normalType use the initFootHolder holder and
 * footHolderSetText.
 */
package cn.com.torleren.xiaohe.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.View.WebImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Follow-work list on BaseAdapter. Every tappable view in a row goes through reportClick,
 * and the listener tells them apart by view.getId().
 */
public class FollowWorkAdapter extends BaseAdapter {
    public FollowWorkAdapter(Context ctx, JSONArray array) {
        this.cnt = ctx;
        this.jsonArray = array;
    }

    public class Holder extends RecyclerView.ViewHolder {
        private TextView workTitle;
        private TextView endTime;
        private TextView playNum;
        private TextView zanNum;
        private TextView msgText;
        private WebImageView thumb;
        private ImageView zanImgView;
        private ImageView playOrPause;
        private ImageView msgImgView;
        private SeekBar processBar;
        private LinearLayout msgInfo;
        private LinearLayout deleteFollow;

        public Holder(View itemView) {
            super(itemView);

            workTitle = itemView.findViewById(R.id.workTitle);
            endTime = itemView.findViewById(R.id.endTime);
            playNum = itemView.findViewById(R.id.playNum);
            zanNum = itemView.findViewById(R.id.zanNum);
            msgText = itemView.findViewById(R.id.msgText);
            thumb = itemView.findViewById(R.id.thumb);
            zanImgView = itemView.findViewById(R.id.zanImgView);
            playOrPause = itemView.findViewById(R.id.playOrPause);
            msgImgView = itemView.findViewById(R.id.msgImgView);
            processBar = itemView.findViewById(R.id.processBar);
            msgInfo = itemView.findViewById(R.id.msgInfo);
            deleteFollow = itemView.findViewById(R.id.deleteFollow);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The second argument is read only for processBar, so taps pass false and it
                    // goes unused.
                    reportClick(view, false);
                }
            });
            playOrPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reportClick(view, false);
                }
            });
            ((LinearLayout) zanImgView.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reportClick(view, false);
                }
            });
            msgInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reportClick(view, false);
                }
            });
            deleteFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reportClick(view, false);
                }
            });
            processBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress set from code is not reported, only changes the user makes.
                    if(fromUser){
                        reportClick(seekBar, progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // -1 marks touch start and -2 touch end, so the listener can tell them apart
                    // from a progress value.
                    reportClick(seekBar, -1);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    reportClick(seekBar, -2);
                }
            });
        }

        /**
         * Shared entry for every tap and seek event in the row. The swipe value is stored only
         * when the view is processBar.
         */
        private void reportClick(View view, Object swipe){
            if(onItemClickListener != null){
                try {
                    // Read at event time, so a recycled holder reports the row it currently shows.
                    int position = getLayoutPosition();
                    JSONObject jsonObject = jsonArray.getJSONObject(position);
                    // For the zan tap this is the id of zanImgView's parent LinearLayout, because
                    // that is where the listener is attached, not the icon.
                    int id = view.getId();
                    if (id == R.id.deleteFollow) {
                        jsonObject.put("position", position);
                    } else if (id == R.id.processBar) {
                        // "swipe" stays on the shared JSONObject, so later taps on other views of
                        // this item still carry the last seek value.
                        jsonObject.put("swipe", swipe);
                    }
                    onItemClickListener.onItemClick(view, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return viewType == normalType ? new FollowWorkAdapter.Holder(View.inflate(cnt, R.layout.follow_work_item, null)) : initFootHolder();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FollowWorkAdapter.Holder) {
            FollowWorkAdapter.Holder followHolder = (FollowWorkAdapter.Holder) holder;
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(position);
                followHolder.workTitle.setText(jsonObject.getString("avTitle"));
                followHolder.endTime.setText(jsonObject.getString("endTime"));
                followHolder.thumb.setImageURL(jsonObject.getString("image"));
                followHolder.playNum.setText(jsonObject.getString("readNum"));
                followHolder.zanNum.setText(jsonObject.getString("zanNum"));
                // A missing or false "showMsg" hides the parent of msgInfo.
                if (jsonObject.has("showMsg") && jsonObject.getBoolean("showMsg")) {
                    ((LinearLayout)followHolder.msgInfo.getParent()).setVisibility(View.VISIBLE);
                    // When "showMsg" is true, "reason" and "display" must be present, or getString
                    // throws and the rest of the bind, including the zan icon, is skipped. An
                    // empty reason hides msgImgView.
                    if (jsonObject.getString("reason").length() > 0) {
                        followHolder.msgImgView.setVisibility(View.VISIBLE);
                    } else followHolder.msgImgView.setVisibility(View.GONE);
                    followHolder.msgText.setText(jsonObject.getString("display"));
                    followHolder.deleteFollow.setVisibility(View.VISIBLE);
                } else ((LinearLayout)followHolder.msgInfo.getParent()).setVisibility(View.GONE);
                // A missing "isZan" counts as false, and shows the icon off.
                if(jsonObject.has("isZan") && jsonObject.getBoolean("isZan")){
                    followHolder.zanImgView.setImageResource(R.mipmap.follow_zan_on);
                } else followHolder.zanImgView.setImageResource(R.mipmap.follow_zan);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Holders that are not follow rows come from initFootHolder and are filled by
            // footHolderSetText.
            footHolderSetText(holder);
        }
    }
}
