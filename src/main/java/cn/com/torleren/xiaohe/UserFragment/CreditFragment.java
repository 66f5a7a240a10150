/*
 * Shows the user's credit records in pages. The view is built and the first page is requested, and
 * scrolling down near the end requests the next page. Each response is appended to one shared
 * JSONArray that the adapter reads. The scroll listener and the response callback share paging
 * state through page, param and isLoadingMore. isLoadingMore is set when a request starts and set
 * again from the size of the response, so a short page leaves it set and stops further loading.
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

import cn.com.torleren.xiaohe.Adapter.CreditAdapter;
import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditFragment extends BaseFragment implements View.OnClickListener {
    private View view;
    private RecyclerView recycler;
    /**
     * Page number starting at 1. On page 1 loadData adds the parameter pairs; on later pages it
     * overwrites the page and size entries.
     */
    private Integer page = 1;
    private Integer pageSize = 20;
    /**
     * Holds [name, value] string pairs sent with each request. Index 0 is userId, 1 is page and 2
     * is pageSize, and the else branch in loadData relies on that order.
     */
    private ArrayList param = new ArrayList();
    private CreditAdapter creditAdapter;
    /**
     * Rows shown by creditAdapter. Responses append to this same instance, so the adapter sees new
     * rows after notifyDataSetChanged.
     */
    private JSONArray credits = new JSONArray();
    /**
     * Guards the scroll trigger. It is true while a page is loading, and it stays true after a
     * page shorter than pageSize arrives, which means there are no more pages.
     */
    private Boolean isLoadingMore = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.credit, container, false);
        TextView title = view.findViewById(R.id.appTitle);
        title.setText("莲子记录");
        view.findViewById(R.id.historyBack).setOnClickListener(this);

        recycler = view.findViewById(R.id.recycler);

        // The first page is requested before the adapter exists, and the callback calls
        // creditAdapter, so the response has to arrive after the assignment below.
        loadData();

        final LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity());
        recycler.setLayoutManager(mLinearLayoutManager);

        creditAdapter = new CreditAdapter(getActivity(), credits);
        recycler.setAdapter(creditAdapter);

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastPositions = mLinearLayoutManager.findLastVisibleItemPosition();//获取最后一个可见view的位置
                int itemCount = mLinearLayoutManager.getItemCount();               //获取总view的数量
                // 判断是否滚动到底部，并且是向下滚动
                if (lastPositions >= itemCount - 6 && dy > 0 && !isLoadingMore) {
                    page += 1;
                    // Set before the request so that further scroll events do nothing until the
                    // response resets it.
                    isLoadingMore = true;
                    loadData();
                }
            }
        });
        return view;
    }

    private void loadData() {
        if (page == 1) {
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
            // Later pages replace entries 1 and 2 in place and keep the userId pair at index 0.
            param.set(1, new ArrayList<String>() {{
                add("page");
                add("" + page);
            }});
            param.set(2, new ArrayList<String>() {{
                add("pageSize");
                add("" + pageSize);
            }});
        }

        request("User/credit", param, new Function() {
            @Nullable
            @Override
            public Object apply(@Nullable Object input) {
                try {
                    JSONObject result = (JSONObject) input;
                    // Each record in the response's list array is appended, so earlier pages stay
                    // in front.
                    JSONArray jsonArray = result.getJSONArray("list");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        credits.put(jsonArray.getJSONObject(i));
                    }

                    creditAdapter.notifyDataSetChanged();
                    // A page shorter than pageSize marks the end. For example, 7 of 20 leaves
                    // isLoadingMore true so scrolling loads nothing more, while a full page of 20
                    // clears it for the next page.
                    isLoadingMore = jsonArray.length() < pageSize;
                    // The same flag tells the adapter that the list is complete.
                    creditAdapter.setIsOver(isLoadingMore);
                } catch (JSONException e) {
                    // A malformed response is only logged. For a later page, isLoadingMore then
                    // stays true and paging stops.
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
