/*
 * Shows one author's albums, taking the author id from the "id" argument (or "0" when there are no
 * arguments) and requesting "Album/author" one page at a time. Each response is appended to the
 * albums array that the adapter reads, and the first response also fills the author header and
 * title. The scroll listener asks for the next page when the user nears the bottom. isOver keeps
 * requests from overlapping and stops paging after a short page. Tapping an album opens
 * AlbumDetailFragment with that album's "aid".
 */
package cn.com.torleren.xiaohe.AlbumFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.arch.core.util.Function;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.Adapter.AlbumAdapter;
import cn.com.torleren.xiaohe.Adapter.BaseAdapter;
import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.MainActivity;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.View.RoundImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReaderFragment extends BaseFragment implements View.OnClickListener {

    private RecyclerView recycler;
    /**
     * The adapter is built on this same array, which is only appended to and never replaced, so
     * notifyDataSetChanged picks up the new pages.
     */
    private JSONArray albums = new JSONArray();
    private AlbumAdapter albumAdapter;
    private NestedScrollView scrollView;
    private String id;
    private int page = 1;
    private int pageSize = 20;
    /**
     * Holds two meanings: true while a page request is pending and true once the last page has
     * arrived; either one blocks further loads.
     */
    private Boolean isOver = false;
    /**
     * Holds [name, value] pairs in the fixed order id, page, pageSize, so index 1 is always the
     * page pair that later requests overwrite.
     */
    private ArrayList param = new ArrayList();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.author_fragment, container, false);
        ((TextView)currentView.findViewById(R.id.appTitle)).setText("作品信息");
        currentView.findViewById(R.id.historyBack).setOnClickListener(this);
        recycler = currentView.findViewById(R.id.recycler);
        scrollView = currentView.findViewById(R.id.scrollView);
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.initTabActive(3);
        Bundle bundle = getArguments();
        id = bundle == null ? "0" : bundle.getString("id");
        loadData();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity);
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        recycler.setLayoutManager(linearLayoutManager);
        recycler.setHasFixedSize(true);
        // With nested scrolling off, the outer NestedScrollView does all the scrolling, and its
        // listener below drives the paging.
        recycler.setNestedScrollingEnabled(false);
        albumAdapter = new AlbumAdapter(mainActivity, albums);
        recycler.setAdapter(albumAdapter);
        albumAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", data.getString("aid"));
                    Fragment fragment = new AlbumDetailFragment();
                    fragment.setArguments(bundle);
                    redirect(fragment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // load the next page once the view is within three item heights of the bottom
                // No row is laid out yet, or the footer (a LinearLayout) is the only one.
                ViewGroup row = (ViewGroup) recycler.getChildAt(0);
                if (row == null) return;
                // The height of the first row's first child is taken as one item height. For
                // example, with items of 100, scrollY 1000 and a viewport of 800, totalHeight is
                // 300+1000+800=2100. Against 2200 of content nothing happens yet; once scrollY
                // passes 1100 the next page loads.
                int totalHeight = row.getChildAt(0).getMeasuredHeight() * 3 + scrollY + v.getMeasuredHeight();
                int contentHeight = v.getChildAt(0).getMeasuredHeight();
                if(!(totalHeight <= contentHeight) && !isOver) {
                    // The flag is set before the request starts, so further scroll events can't
                    // send duplicate requests until the response resets it.
                    isOver = true;
                    page++;
                    loadData();
                }
            }
        });
        return currentView;
    }

    private void loadData() {
        // The first page builds all three pairs. Later pages only swap the page pair and keep id
        // and pageSize.
        if (page == 1) {
            // 第一次加载
            param.add(new ArrayList() {
                {
                    add("id");
                    add(id);
                }
            });
            param.add(new ArrayList() {
                {
                    add("page");
                    add(page + "");
                }
            });
            param.add(new ArrayList() {
                {
                    add("pageSize");
                    add(pageSize + "");
                }
            });
        } else{
            param.set(1, new ArrayList() {
                {
                    add("page");
                    add(page + "");
                }
            });
        }
        request("Album/author", param, new Function() {
            @Override
            public Object apply(Object input) {
                try {
                    JSONObject json = (JSONObject) input;
                    JSONArray pageAlbums;
                    // Only the first response carries the author header data used here.
                    if (page == 1) {
                        JSONObject reader = json.getJSONObject("reader");
                        LinearLayout authorInfo = currentView.findViewById(R.id.authorInfo);
                        ((TextView)currentView.findViewById(R.id.appTitle)).setText(reader.getString("reader_name") + "作品");
                        ((RoundImageView)authorInfo.getChildAt(0)).setImageURL(reader.getString("reader_image"));
                        ((TextView)authorInfo.getChildAt(1)).setText(reader.getString("description"));
                    }
                    // The field is first read as a string, and an empty value counts as no albums.
                    // Otherwise it is parsed as an array.
                    if (json.getString("albums").length() == 0) {
                        pageAlbums = new JSONArray();
                    } else {
                        pageAlbums = json.getJSONArray("albums");
                    }
                    for (int i = 0; i < pageAlbums.length(); i++) {
                        albums.put(pageAlbums.getJSONObject(i));
                    }
                    albumAdapter.notifyDataSetChanged();
                    // A page with fewer than pageSize items is taken as the last one. With 15
                    // items isOver becomes true and scrolling stops loading; with 20 it becomes
                    // false and another page can be fetched.
                    isOver = pageAlbums.length() < pageSize;
                    albumAdapter.setIsOver(isOver);
                } catch (Exception e) {
                    // If an exception happens before the reset above, isOver keeps the true value
                    // set by the scroll listener, so no more pages are requested.
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.historyBack) {
            historyBack();
        }
    }
}
