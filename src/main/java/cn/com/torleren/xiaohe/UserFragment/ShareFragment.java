/*
 * Shows the signed-in user's shares as a paged list. loadData posts userId, page and pageSize to
 * "User/share" and appends each returned item to jsonArray, the array the adapter was built with.
 * A scroll listener asks for the next page near the end of the list. isOver serves both as the
 * end-of-data flag and as a guard against duplicate requests. Tapping an item redirects with type
 * "albuminfo" and the item's av_id.
 */
package cn.com.torleren.xiaohe.UserFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.arch.core.util.Function;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.Adapter.BaseAdapter;
import cn.com.torleren.xiaohe.Adapter.ShareAdapter;
import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareFragment extends BaseFragment implements View.OnClickListener {
    private View view;
    private RecyclerView recyclerView;
    private ShareAdapter mAdapter;

    /**
     * Set to true while a page request is pending and after a short page; the response handler
     * resets it.
     */
    private Boolean isOver = false;
    private int page = 1;
    private int pageSize = 10;

    /**
     * Appended in place, so the adapter sees new items after notifyDataSetChanged.
     */
    private JSONArray jsonArray = new JSONArray();
    /**
     * Positions are fixed: 0 is userId, 1 is page and 2 is pageSize, which later pages rely on
     * when replacing index 1.
     */
    private ArrayList param = new ArrayList<ArrayList<String>>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.share, container, false);
        TextView appTitle = view.findViewById(R.id.appTitle);
        appTitle.setText("我的分享");
        view.findViewById(R.id.historyBack).setOnClickListener(this);

        recyclerView = view.findViewById(R.id.recycler);
        loadData();
        initRecycler();
        return view;
    }

    private void initRecycler() {
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        mAdapter = new ShareAdapter(getActivity(), jsonArray);
        recyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, JSONObject object) {
                try {
                    JSONObject params = new JSONObject();
                    params.put("type", "albuminfo");
                    params.put("id", object.getString("av_id"));
                    handleFragmentRedirect(params);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int  lastPosition = linearLayoutManager.findLastVisibleItemPosition();
                // Triggers within six items of the end while scrolling down. For example, with 20
                // items loaded it fires once the last visible index reaches 14.
                if (lastPosition >= linearLayoutManager.getItemCount()-6 && dy>0 &&!isOver) {
                    isOver = true;//防止同一个位置多次加载（因为懒加载的时候需要先进行网络请求所以需要等待 这时候recycleview可能会预加载多次onScrolled）
                    page += 1;
                    loadData();
                }

            }
        });
    }

    private void loadData() {
        // The first call builds all three pairs; later calls only replace the page pair at index
        // 1.
        if (page == 1) {
            param.add(new ArrayList<String>() {
                {
                    add("userId");
                    add(getUserId());
                }
            });

            param.add(new ArrayList<String>() {
                {
                    add("page");
                    add(page + "");
                }
            });

            param.add(new ArrayList<String>() {
                {
                    add("pageSize");
                    add(pageSize + "");
                }
            });
        } else {
            param.set(1, new ArrayList<String>() {
                {
                    add("page");
                    add(page + "");
                }
            });
        }

        request("User/share", param, new Function<JSONObject, JSONObject>() {
            @Override
            public JSONObject apply(JSONObject input) {
                try {
                    JSONArray newData = input.getJSONArray("list");
                    for (int i = 0; i < newData.length(); i++) {
                        jsonArray.put(newData.getJSONObject(i));
                    }
                    mAdapter.notifyDataSetChanged();
                    // A page shorter than pageSize ends paging. Seven items sets isOver to true,
                    // while a full page of 10 clears it for the next scroll.
                    isOver = newData.length() < pageSize;
                    mAdapter.setIsOver(isOver);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.historyBack:
                historyBack();
                break;
        }
    }
}
