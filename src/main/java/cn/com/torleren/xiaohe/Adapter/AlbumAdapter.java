/*
 * Binds album records from a JSON array into rows showing title, formatted price, click count and
 * cover image, plus info lines built at bind time. Which info lines appear depends on al_theme:
 * each recognized theme adds its own labelled fields through createTextView, and the
 * suitable-audience line follows them. The last position is BaseAdapter's footer, and tapping a
 * row passes its JSON object to the shared item click listener.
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

public class AlbumAdapter extends BaseAdapter {
    public AlbumAdapter(Context cnt, JSONArray jsonArray){
        this.cnt = cnt;
        this.jsonArray =jsonArray;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == this.normalType ? new Holder(View.inflate(this.cnt, R.layout.album_fragment_item, null)) : this.initFootHolder();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      if (viewHolder instanceof Holder) {
          try {
              Holder holder = (Holder) viewHolder;
              JSONObject jsonObject = this.jsonArray.getJSONObject(position);
              holder.title.setText(jsonObject.getString("al_title"));
              holder.price.setText(Common.money(jsonObject.getString("al_price")));
              holder.playNum.setText(jsonObject.getString("click_num"));
              holder.thumb.setImageURL(jsonObject.getString("cover_image"));
              // Holders are reused and createTextView only appends, so without this clear a
              // rebound row would keep the previous album's lines below its own.
              holder.baseInfo.removeAllViews();
              // The album theme decides which info lines are shown
              int theme_case;
              // An unknown theme maps to -1, which no case below handles, so such a row shows only
              // the audience line.
              switch (jsonObject.getString("al_theme")){
                  case "albuminfo": theme_case = 0;break;
                  case "albummusic": theme_case = 1;break;
                  case "albumvideo": theme_case = 2;break;
                  case "albuminterview": theme_case = 3;break;
                  default: theme_case = -1;break;
              }
              // Example: theme albuminterview with al_reader "X" and an empty al_play adds just
              // "主讲人：X", then the audience line.
              switch (theme_case){
                  case 0: {
                      createTextView(holder.baseInfo,"作者",jsonObject.getString("al_author"));
                      createTextView(holder.baseInfo,"朗读",jsonObject.getString("reader_name"));
                      createTextView(holder.baseInfo,"体裁",jsonObject.getString("al_type"));
                      break;
                  }
                  case 1: {
                      // Only reader_name is checked with has. Every other key read in these cases
                      // must be present, or getString throws and the remaining lines are not
                      // added.
                      if(jsonObject.has("reader_name"))
                      createTextView(holder.baseInfo,"演唱",jsonObject.getString("reader_name"));
                      createTextView(holder.baseInfo,"演奏",jsonObject.getString("al_play"));
                      createTextView(holder.baseInfo,"体裁",jsonObject.getString("al_type"));
                      break;
                  }
                  case 2: {
                      createTextView(holder.baseInfo,"原著",jsonObject.getString("al_author"));
                      createTextView(holder.baseInfo,"编剧",jsonObject.getString("al_play"));
                      createTextView(holder.baseInfo,"体裁",jsonObject.getString("al_type"));
                      break;
                  }
                  case 3: {
                      createTextView(holder.baseInfo,"主讲人",jsonObject.getString("al_reader"));
                      createTextView(holder.baseInfo,"关键词",jsonObject.getString("al_play"));
                      break;
                  }

              }
              // This line is added for every theme, after the theme lines; an empty al_crowd adds
              // nothing.
              createTextView(holder.baseInfo,"适合人群",jsonObject.getString("al_crowd"));
          } catch (JSONException e) {
              e.printStackTrace();
          }
      } else {
          this.footHolderSetText(viewHolder);
      }
    }

    /**
     * Appends one line to parent, with the label and value joined by a full-width colon. An empty
     * value adds no view, so its label disappears too, and value must not be null because equals
     * is called on it.
     */
    private void createTextView(LinearLayout parent, String title, String value){
        if(value.equals("")){
            return;
        }else{
            TextView tv = new TextView(cnt);
            // MATCH_PARENT and WRAP_CONTENT give full width and a height fitted
            // to the text. Text size is in sp, the bottom padding in pixels.
            tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setTextSize(12f);
            tv.setText(title+"："+value);
            tv.setPadding(0,0,0,6);
            parent.addView(tv);
        }
    }
    class Holder extends RecyclerView.ViewHolder{
        private TextView title;
        private TextView price;
        private TextView playNum;
        private LinearLayout baseInfo;
        private WebImageView thumb;
        public Holder(@NonNull View view){
            super(view);
            this.title = view.findViewById(R.id.title);
            this.price = view.findViewById(R.id.price);
            this.playNum = view.findViewById(R.id.playNum);
            this.baseInfo = view.findViewById(R.id.baseInfo);
            this.thumb = view.findViewById(R.id.thumb);
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (AlbumAdapter.this.onItemClickListener != null) {
                        try {
                            // The position is taken when tapped, so the listener receives the
                            // object currently at that row.
                            AlbumAdapter.this.onItemClickListener.onItemClick(v, jsonArray.getJSONObject(Holder.this.getLayoutPosition()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
