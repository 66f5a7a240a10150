/*
 * Lists the user's VIP purchase history from "Vip/history" in a single RecyclerView, adding
 * further pages as the user scrolls. loadData builds the request parameters, and its response
 * handler appends each returned item to datas, the array the adapter was built on. Paging state
 * lives in page, param and isLoadingMore.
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

import cn.com.torleren.xiaohe.Adapter.BuyRecordAdapter;
import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyRecordFragment extends BaseFragment implements View.OnClickListener {
    private View view;
    private JSONArray datas = new JSONArray();
    private RecyclerView recycler;
    private BuyRecordAdapter buyAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private Boolean isLoadingMore = false;
    /**
     * Parameters as [name, value] pairs in the order userId, page, pageSize, so the page entry
     * sits at position 1.
     */
    private ArrayList<ArrayList<String>> param = new ArrayList<>();
    private Integer page = 1;
    private Integer pageSize = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.buy_record, container, false);
        ((TextView) view.findViewById(R.id.appTitle)).setText("VIP购买记录");
        view.findViewById(R.id.historyBack).setOnClickListener(this);

        recycler = view.findViewById(R.id.recycler);
        // The request is sent before buyAdapter is assigned, so its response handler depends on
        // the result arriving after onCreateView has returned.
        loadData();
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        recycler.setLayoutManager(mLinearLayoutManager);
        buyAdapter = new BuyRecordAdapter(getActivity(), datas);
        recycler.setAdapter(buyAdapter);

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page only while scrolling down with the last visible row within
                // six of the end. isLoadingMore is set before the request, so scroll events that
                // arrive while it is outstanding are ignored.
                if(mLinearLayoutManager.findLastVisibleItemPosition() >= mLinearLayoutManager.getItemCount() - 6
                && dy > 0) {
                    if(!isLoadingMore) {
                        page++;
                        isLoadingMore = true;
                        loadData();
                    }
                }
            }
        });

        return view;
    }

    private void loadData() {
        if(page == 1) {
            param.add(new ArrayList<String>() {{
                add("userId");
                add(getUserId());
            }});
            param.add(new ArrayList<String>() {{
                add("page");
                add("" + String.valueOf(page));
            }});
            param.add(new ArrayList<String>() {{
                add("pageSize");
                add("" + String.valueOf(pageSize));
            }});
        } else {
            // Only the page entry changes on later pages, and the set relies on the first call
            // having built all three entries.
            param.set(1, new ArrayList<String>() {{
                add("page");
                add("" + String.valueOf(page));
            }});
        }

        request("Vip/history", param, new Function() {
            @Override
            public Object apply(Object input) {
                try {
                    JSONArray jsonArray = ((JSONObject)input).getJSONArray("list");
                    for (int j = 0; j < jsonArray.length(); j++) {
                        datas.put(jsonArray.getJSONObject(j));
                    }
                    buyAdapter.notifyDataSetChanged();
                    // The flag now means the end was reached. A response of fewer than 10 items
                    // keeps it true and stops paging, while a full page clears it so scrolling can
                    // load the next one.
                    isLoadingMore = jsonArray.length() < pageSize;
                    buyAdapter.setIsOver(isLoadingMore);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.historyBack:
                historyBack();
                break;
        }
    }
}
