/*
 * Lists the user's in-app messages in pages, with two header actions that mark or clear messages
 * and then reload from the first page. loadData, the scroll listener and remarkDataThenRefreshData
 * share page, param, isOver and the jsonArray that MessageAdapter displays. Tapping a row updates
 * its status locally and opens MessageDetailFragment with its id. isOver is set when a load starts
 * and set again from the size of the response, so a page shorter than pageSize stops further
 * loading until an action resets it.
 */
package cn.com.torleren.xiaohe.UserFragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.arch.core.util.Function;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.Adapter.BaseAdapter;
import cn.com.torleren.xiaohe.Adapter.MessageAdapter;
import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.MainActivity;
import cn.com.torleren.xiaohe.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends BaseFragment implements View.OnClickListener {
    private View view;
    private RecyclerView recycler;
    private int page = 1;
    private int pageSize = 10;
    private ArrayList param = new ArrayList();
    private MessageAdapter mAdapter;
    /**
     * True while a page is loading or after the last, short page has arrived. It blocks the scroll
     * trigger.
     */
    private Boolean isOver = false;
    /**
     * Backing data for mAdapter. It is emptied in place rather than replaced, so the adapter keeps
     * reading the same instance.
     */
    private JSONArray jsonArray = new JSONArray();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.message, container, false);
        TextView title = view.findViewById(R.id.appTitle);
        title.setText("　　　　站内消息");
        recycler = view.findViewById(R.id.recycler);
        view.findViewById(R.id.historyBack).setOnClickListener(this);

        // The two action labels are added to the title's parent layout, after the title.
        LinearLayout parent = (LinearLayout) title.getParent();
        MainActivity activity = (MainActivity) getActivity();
        parent.addView(createView(activity, "remark"));
        parent.addView(createView(activity, "clear"));

        // The response callback uses mAdapter, so the request must not complete before the adapter
        // is assigned below.
        // A rebuilt view (back from a detail) loads again from page 1.
        page = 1;
        loadData();

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recycler.setLayoutManager(linearLayoutManager);
        mAdapter = new MessageAdapter(getActivity(), jsonArray);
        recycler.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, JSONObject jsonObject) {
                try {
                    // The row position is read from the clicked view's tag, which must hold an
                    // Integer or the cast fails.
                    int index = (int) view.getTag();
                    // Status 1 is changed to 0 and written back at that index so the list redraws
                    // the row with the new status. Other statuses are left as they are.
                    if (jsonObject.getInt("status") == 1) {
                        jsonObject.put("status", 0);
                        jsonArray.put(index, jsonObject);
                        mAdapter.notifyDataSetChanged();
                    }

                    Bundle bundle = new Bundle();
                    // The detail screen receives the message id as a string under detailId, the
                    // key that MessageDetailFragment reads.
                    bundle.putString("detailId", jsonObject.getString("id"));
                    MessageDetailFragment messageDetailFragment = new MessageDetailFragment();
                    messageDetailFragment.setArguments(bundle);
                    redirect(messageDetailFragment);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastPositions = linearLayoutManager.findLastVisibleItemPosition();//获取最后一个可见view的位置
                int itemCount = linearLayoutManager.getItemCount();               //获取总view的数量
                // 判断是否滚动到底部，并且是向下滚动
                if (lastPositions >= itemCount - 6 && dy > 0 && !isOver) {
                    // Set first so that repeated scroll events do not request the same page again.
                    isOver = true;
                    page += 1;
                    loadData();
                }
            }
        });

        return view;
    }

    private TextView createView(MainActivity activity, String action) {
        final TextView textView = new TextView(activity);
        // The action string is also stored as the tag, and the click listener checks the tag to
        // choose its branch.
        textView.setText(action == "clear" ? "清空" : "已读");
        textView.setTag(action);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A left margin of 20 pixels separates the labels.
        layoutParams.setMargins(20, 0, 0, 0);
        textView.setLayoutParams(layoutParams);
        textView.setTextColor(Color.WHITE);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing asks for confirmation first, while marking runs at once.
                if (view.getTag().toString().equals("clear")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("您确定要清空消息吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    remarkDataThenRefreshData("clear");
                                }
                            })
                            .setNegativeButton("取消", null);
                    builder.create();
                    builder.show();
                } else {
                    remarkDataThenRefreshData("remark");
                }
            }
        });
        textView.setTextSize(14);

        return textView;
    }

    private void remarkDataThenRefreshData(String action) {
        // Only the user id is sent, and the action selects either clearMsg or remarkMsg.
        ArrayList param = new ArrayList<ArrayList<String>>();
        param.add(new ArrayList<String>(){{add("userId");add(getUserId());}});
        request("Message/" + (action == "clear" ? "clearMsg" : "remarkMsg"), param, new Function() {
            @Nullable
            @Override
            public Object apply(@Nullable Object input) {
                // The response body is not read. Any reply resets paging and reloads from page 1.
                isOver = false;
                page = 1;
                clearJsonArrayData();
                // The list is told at once, so no redraw before the reload binds rows now gone.
                mAdapter.notifyDataSetChanged();
                loadData();
                return null;
            }
        });
    }

    private void clearJsonArrayData() {
        // Removes items from the last index down so earlier indexes do not shift. With 3 items it
        // removes 2, then 1, then 0.
        for (int i = jsonArray.length(); i > 0; i--) {
            jsonArray.remove(i - 1);
        }
    }

    private void loadData() {
        if (page == 1) {
            // Page 1 empties the list and rebuilds param, so a reload never appends to old rows.
            clearJsonArrayData();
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
            // Later pages replace only the page entry at index 1. userId and pageSize stay from
            // the page-1 build.
            param.set(1, new ArrayList<String>() {{
                add("page");
                add("" + page);
            }});
        }

        request("Message/index", param, new Function() {
            @Nullable
            @Override
            public Object apply(@Nullable Object input) {
                try {
                    JSONObject jsonObject = (JSONObject) input;
                    JSONArray list = jsonObject.getJSONArray("list");
                    for (int i = 0; i < list.length(); i++) {
                        jsonArray.put(list.getJSONObject(i));
                    }
                    mAdapter.notifyDataSetChanged();
                    // A page shorter than pageSize, for example 4 of 10, leaves isOver true so no
                    // more pages are requested. A full page clears it.
                    isOver = list.length() < pageSize;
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
        if (v.getId() == R.id.historyBack) {
            historyBack();
        }
    }
}
