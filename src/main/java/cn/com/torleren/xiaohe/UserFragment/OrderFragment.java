/*
 * Shows the user's orders in pages of 10. The first page is requested when the view is built, and
 * scrolling down near the end requests the next. Each response is appended to the orders array
 * that OrderAdapter reads. page, param and isLoadingMore link the scroll listener and the response
 * callback. A page shorter than pageSize leaves isLoadingMore set, which ends loading.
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

import cn.com.torleren.xiaohe.Adapter.OrderAdapter;
import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderFragment extends BaseFragment implements View.OnClickListener {
    private View view;
    private RecyclerView recycler;
    private Integer page = 1;
    private Integer pageSize = 10;
    /**
     * Holds [name, value] pairs in the order userId, page, pageSize. loadData depends on the page
     * pair sitting at index 1.
     */
    private ArrayList param = new ArrayList();
    private OrderAdapter orderAdapter;
    /**
     * Rows read by orderAdapter. Each response appends to this array.
     */
    private JSONArray orders = new JSONArray();
    /**
     * True while a page is loading or once a short page has arrived. The scroll listener checks
     * it.
     */
    private Boolean isLoadingMore = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.order, container, false);
        TextView title = view.findViewById(R.id.appTitle);
        title.setText("我的订单");

        recycler = view.findViewById(R.id.recycler);
        view.findViewById(R.id.historyBack).setOnClickListener(this);

        // The first request goes out before orderAdapter is assigned below, and the callback uses
        // it, so the response must arrive after setAdapter.
        loadData();

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recycler.setLayoutManager(linearLayoutManager);
        orderAdapter = new OrderAdapter(getActivity(), orders);
        recycler.setAdapter(orderAdapter);

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastPositions = linearLayoutManager.findLastVisibleItemPosition();//获取最后一个可见view的位置
                int itemCount = linearLayoutManager.getItemCount();               //获取总view的数量
                // 判断是否滚动到底部，并且是向下滚动
                if (lastPositions >= itemCount - 6 && dy > 0 && !isLoadingMore) {
                    page += 1;
                    // Set before loadData so that later scroll events wait for this response.
                    isLoadingMore = true;
                    loadData();
                }
            }
        });

        return view;
    }

    private void loadData() {
        if (page == 1) {
            // Page 1 starts a fresh parameter list, so parameters from an earlier build are
            // dropped.
            param = new ArrayList();
            param.add(new ArrayList<String>() {{
                add("userId");
                add(getUserId());
            }});
            param.add(new ArrayList<String>() {{
                add("page");
                add("" + page);
            }});
            param.add(new ArrayList<String>() {{
                add("pageSize");
                add("" + pageSize);
            }});
        } else {
            // Later pages overwrite only the page entry and keep userId and pageSize.
            param.set(1, new ArrayList<String>() {{
                add("page");
                add("" + page);
            }});
        }

        request("Order/index", param, new Function() {
            @Nullable
            @Override
            public Object apply(@Nullable Object input) {
                try {
                    JSONObject jsonObject = (JSONObject) input;
                    JSONArray array = jsonObject.getJSONArray("list");
                    // New orders are placed after the existing ones.
                    for (int i = 0; i < array.length(); i++) {
                        orders.put(array.getJSONObject(i));
                    }
                    orderAdapter.notifyDataSetChanged();
                    // Fewer than pageSize rows, for example 3 of 10, means this is the last page.
                    // The flag stays true and the adapter is told the list is over.
                    isLoadingMore = array.length() < pageSize;
                    orderAdapter.setIsOver(isLoadingMore);
                } catch (JSONException e) {
                    // A parse failure is only logged. On a later page the flag then stays true and
                    // no further page loads.
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.historyBack) {
            historyBack();
        }
    }
}
