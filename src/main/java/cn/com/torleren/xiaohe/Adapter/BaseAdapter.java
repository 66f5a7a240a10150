/*
 * Holds the state and footer handling shared by the list adapters: the backing JSON array, the
 * context for inflating, an end-of-data flag and one item click listener. The count adds one slot
 * for a footer, which reads "数据加载中" until setIsOver(true) and "没有更多了" after. Subclasses build and
 * bind their own rows and use initFootHolder and footHolderSetText for the footer type.
 */
package cn.com.torleren.xiaohe.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected JSONArray jsonArray;
    protected Context cnt;
    protected int normalType = 0;
    protected int footType = 1;
    protected Boolean isOver = false;

    protected BaseAdapter.OnItemClickListener onItemClickListener;
    /**
     * Removes the entry from the array and tells RecyclerView, which shifts later rows and the
     * footer up by one.
     */
    public void removeItem(int position){
        this.jsonArray.remove(position);
        this.notifyItemRemoved(position);
    }
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

    }

    protected void footHolderSetText(RecyclerView.ViewHolder holder) {
        FootHolder footHolder = (FootHolder)holder;
        // isOver is a boxed Boolean, so a null set through setIsOver would throw here when
        // unboxed.
        footHolder.tip.setText(this.isOver?"没有更多了":"数据加载中");
    }

    protected FootHolder initFootHolder() {
        return new FootHolder(View.inflate(this.cnt, R.layout.recycler_footer, null));
    }

    // The last position is always the footer
    public int getItemViewType(int position) {
        return position == this.getItemCount() - 1?this.footType:this.normalType;
    }

    public int getItemCount() {
        // Example: three entries give 4, with position 3 as the footer; an empty array gives 1,
        // only the footer.
        return this.jsonArray.length()+1;
    }

    public void setIsOver(Boolean isOver){
        this.isOver = isOver;
    }

    public void setOnItemClickListener(BaseAdapter.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
    public interface OnItemClickListener {
        void onItemClick(View view, JSONObject jsonObject);
    }

    public class FootHolder extends RecyclerView.ViewHolder {
        protected TextView tip;
        public FootHolder(View itemView) {
            super(itemView);
            this.tip = itemView.findViewById(R.id.tip);
            ((LinearLayout)this.tip.getParent()).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
