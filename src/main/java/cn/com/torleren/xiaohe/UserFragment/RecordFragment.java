/*
 * Lists the user's play history from "User/playlog" in a RecyclerView, ten entries per page. Pages
 * are appended to one JSONArray shared with the adapter. Further pages load as the user scrolls
 * down near the end. A tapped entry opens its player through redirectAv. The isOver flag both
 * blocks overlapping loads and marks the last page.
 */
package cn.com.torleren.xiaohe.UserFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.arch.core.util.Function;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.Adapter.BaseAdapter;
import cn.com.torleren.xiaohe.Adapter.PlayRecordAdapter;
import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
播放记录
 */
public class RecordFragment extends BaseFragment implements View.OnClickListener{
    private View view;
    private RecyclerView recyclerView;
    private PlayRecordAdapter playRecordAdapter;
    /**
     * Set true before each scroll-triggered load and recomputed from the reply. It stays true
     * while a request is pending and after a short final page.
     */
    private Boolean isOver = false;
    private int page = 1;
    private int pageSize = 10;
    /**
     * Holds the pairs in fixed order userId, page, pageSize; loadData relies on index 1 being the
     * page entry.
     */
    private ArrayList param = new ArrayList();
    private JSONArray records = new JSONArray();
    private boolean isPrepared = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.record_fragment,container,false);
        TextView title = view.findViewById(R.id.appTitle);
        title.setText("播放记录");
        view.findViewById(R.id.historyBack).setOnClickListener(this);
        recyclerView = view.findViewById(R.id.recycler);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        // A rebuilt view (back from the player) starts the list again from page 1.
        page = 1;
        param.clear();
        records = new JSONArray();
        playRecordAdapter = new PlayRecordAdapter(getActivity(),records);
        recyclerView.setAdapter(playRecordAdapter);
        playRecordAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, JSONObject json) {
                try {
                    // A record missing any of these three keys throws, the error is printed and no
                    // navigation happens.
                    redirectAv(json.getString("av_format"),json.getString("av_id"),json.getString("al_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Load the next page when scrolling down near the end of the list
                if (linearLayoutManager.findLastVisibleItemPosition()>linearLayoutManager.getItemCount()-4){
                    if (dy > 0 && !isOver) {
                        isOver = true;
                        page++;
                        loadData();
                    }
                }
            }
        });

        recyclerView.removeAllViews();
        recyclerView.setVisibility(View.VISIBLE);
        isPrepared = true;
        getData();
        return view;
    }

    /**
     * Loads only after onCreateView has built the adapter and list, since isPrepared is set there.
     */
    protected void getData() {
        if (!isPrepared) {
            return;
        }
        loadData();
    }
    private void loadData(){
        if (page == 1){
            param.add(new ArrayList<String>(){{add("userId");add(getUserId());}});
            param.add(new ArrayList<String>(){{add("page");add(""+page);}});
            param.add(new ArrayList<String>(){{add("pageSize");add(""+pageSize);}});
        }else {
            // Later pages only replace the page pair, reusing userId and pageSize from the first
            // load.
            param.set(1,new ArrayList<String>(){{add("page");add(""+page);}});
        }
        request("User/playlog", param, new Function() {
            @Override
            public Object apply(Object input) {
                try {
                    JSONObject json = (JSONObject)input;
                    JSONArray list = json.getJSONArray("list");
                    for (int i=0;i<list.length();i++){
                        // Appends to whichever array records points at now, the one the current
                        // adapter was built on, so notifyDataSetChanged shows the new rows.
                        records.put(list.getJSONObject(i));
                    }
                    playRecordAdapter.notifyDataSetChanged();
                    // A full page (10) leaves loading open; a page of 7 marks the end, so
                    // scrolling requests nothing more and the adapter is told the list is
                    // complete.
                    isOver = list.length()<pageSize;
                    playRecordAdapter.setIsOver(isOver);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.historyBack:
                historyBack();
                break;
        }
    }
}
