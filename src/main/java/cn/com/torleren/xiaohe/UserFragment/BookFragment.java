/*
 * Shows the user's purchases in two tabs, albums and audio/video items, each a RecyclerView backed
 * by its own JSONArray, adapter and paging state. Both lists fetch from "User/book" and differ
 * only in the "type" parameter. The album list starts loading when the view is built, and the
 * second list loads only on the first tap of its tab. Scrolling near the bottom of either list
 * asks for the next page, and each response appends its items to that list's array. An item tap
 * leaves the screen, through handleFragmentRedirect for albums and redirectAv for the others.
 */
package cn.com.torleren.xiaohe.UserFragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.arch.core.util.Function;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.Adapter.BaseAdapter;
import cn.com.torleren.xiaohe.Adapter.BookAlbumAdapter;
import cn.com.torleren.xiaohe.Adapter.BookAvAdapter;
import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookFragment extends BaseFragment implements View.OnClickListener {
    private View view;
    private TextView bookAlbum;
    private TextView bookAv;
    private RecyclerView albumRecycler;
    private RecyclerView avRecycler;
    private int albumPage = 1;
    private int avPage = 1;
    private int albumPageSize = 10;
    private int avPageSize = 10;
    /**
     * Request parameters as [name, value] pairs in a fixed order: userId, type, page, pageSize.
     * Later pages overwrite the page and pageSize entries by position, so the order must not
     * change.
     */
    private ArrayList<ArrayList<String>> albumParam = new ArrayList<>();
    private ArrayList<ArrayList<String>> avParam = new ArrayList<>();
    private JSONArray albums = new JSONArray();
    private JSONArray avs = new JSONArray();
    /**
     * Each flag blocks a new request while one is outstanding and, once a response comes back,
     * records whether the last page has been reached.
     */
    private Boolean albumIsOver = false;
    private Boolean avIsOver = false;
    private BookAlbumAdapter bookAlbumAdapter;
    private BookAvAdapter bookAvAdapter;
    /**
     * Stays true for the life of the fragment, so the second list's first page is requested at
     * most once per instance.
     */
    private Boolean avClicked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.book, container, false);
        ((TextView) view.findViewById(R.id.appTitle)).setText("我的购买");

        initView();

        initClickEvent();

        initAlbumRecycler();

        initAvRecycler();

        return view;
    }

    private void initAlbumRecycler() {
        // The response handler uses bookAlbumAdapter, which is only assigned below. This relies on
        // request delivering its result after this method returns.
        // A rebuilt view (back from a page opened here) starts the list again from page 1.
        albumPage = 1;
        albumParam.clear();
        albums = new JSONArray();
        loadAlbumData();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        albumRecycler.setLayoutManager(linearLayoutManager);

        bookAlbumAdapter = new BookAlbumAdapter(getActivity(), albums);
        albumRecycler.setAdapter(bookAlbumAdapter);

        // The tapped album is opened by handing a link object of type "albuminfo" to the base
        // class. An item without "av_id" throws, which is caught, so the tap does nothing.
        bookAlbumAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item) {
                try {
                    JSONObject link = new JSONObject();
                    link.put("type", "albuminfo");
                    link.put("id", item.getString("av_id"));
                    handleFragmentRedirect(link);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        albumRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The next page is requested only while scrolling down with the last visible row
                // within six of the end. With 10 rows loaded, that is once row 4 is visible.
                // Setting albumIsOver first keeps further scroll events from sending a second
                // request before this one returns.
                if(linearLayoutManager.findLastVisibleItemPosition() >= linearLayoutManager.getItemCount() - 6 && dy > 0) {
                    if(!albumIsOver) {
                        albumIsOver = true;
                        albumPage++;
                        loadAlbumData();
                    }
                }
            }
        });
    }

    private void loadAlbumData() {
        // The first page builds all four parameters. Any later page assumes they already exist and
        // replaces the page and pageSize entries at positions 2 and 3.
        if(albumPage == 1) {
            albumParam.add(new ArrayList<String>() {{
                add("userId");
                add(getUserId());
            }});
            albumParam.add(new ArrayList<String>() {{
                add("type");
                add("album");
            }});
            albumParam.add(new ArrayList<String>() {{
                add("page");
                add("" + String.valueOf(albumPage));
            }});
            albumParam.add(new ArrayList<String>() {{
                add("pageSize");
                add("" + String.valueOf(albumPageSize));
            }});
        } else {
            albumParam.set(2, new ArrayList<String>() {{
                add("page");
                add("" + String.valueOf(albumPage));
            }});
            albumParam.set(3, new ArrayList<String>() {{
                add("pageSize");
                add("" + String.valueOf(albumPageSize));
            }});
        }

        request("User/book", albumParam, new Function() {
            @Override
            public Object apply(Object input) {
                try {
                    JSONArray jsonArray = ((JSONObject)input).getJSONArray("list");
                    for (int j = 0; j < jsonArray.length(); j++) {
                        albums.put(jsonArray.getJSONObject(j));
                    }
                    bookAlbumAdapter.notifyDataSetChanged();
                    // A short page marks the end. With pageSize 10, a response of 7 items sets the
                    // flag and no more loads happen. A full 10 clears it, so the next scroll can
                    // fetch the following page.
                    albumIsOver = jsonArray.length() < albumPageSize;
                    bookAlbumAdapter.setIsOver(albumIsOver);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    private void initAvRecycler() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        avRecycler.setLayoutManager(linearLayoutManager);

        bookAvAdapter = new BookAvAdapter(getActivity(), avs);
        avRecycler.setAdapter(bookAvAdapter);

        bookAvAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item) {
                try {
                    // The item's "av_format" and "av_id" are passed on with a fixed "0". A missing
                    // key is caught and ignores the tap.
                    redirectAv(item.getString("av_format"), item.getString("av_id"), "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        avRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if(linearLayoutManager.findLastVisibleItemPosition() >= linearLayoutManager.getItemCount() - 6 && dy > 0) {
                    if(!avIsOver) {
                        avIsOver = true;
                        avPage++;
                        loadAvData();
                    }
                }
            }
        });
    }

    private void loadAvData() {
        // Builds the same four-entry layout as the album list, but with type "av", so the
        // later-page branch can replace positions 2 and 3.
        if(avPage == 1) {
            avParam.add(new ArrayList<String>() {{
                add("userId");
                add(getUserId());
            }});
            avParam.add(new ArrayList<String>() {{
                add("type");
                add("av");
            }});
            avParam.add(new ArrayList<String>() {{
                add("page");
                add("" + String.valueOf(avPage));
            }});
            avParam.add(new ArrayList<String>() {{
                add("pageSize");
                add("" + String.valueOf(avPageSize));
            }});
        } else {
            avParam.set(2, new ArrayList<String>() {{
                add("page");
                add("" + String.valueOf(avPage));
            }});
            avParam.set(3, new ArrayList<String>() {{
                add("pageSize");
                add("" + String.valueOf(avPageSize));
            }});
        }

        request("User/book", avParam, new Function() {
            @Override
            public Object apply(Object input) {
                try {
                    JSONArray jsonArray = ((JSONObject)input).getJSONArray("list");
                    for (int j = 0; j < jsonArray.length(); j++) {
                        avs.put(jsonArray.getJSONObject(j));
                    }
                    bookAvAdapter.notifyDataSetChanged();
                    // Because avIsOver also serves as the in-flight guard, it is cleared here only
                    // when a full page arrives.
                    avIsOver = jsonArray.length() < avPageSize;
                    bookAvAdapter.setIsOver(avIsOver);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    private void initClickEvent() {
        view.findViewById(R.id.historyBack).setOnClickListener(this);
        bookAlbum.setOnClickListener(this);
        bookAv.setOnClickListener(this);
    }

    private void initView() {
        bookAlbum = view.findViewById(R.id.bookAlbum);
        bookAv = view.findViewById(R.id.bookAv);
        albumRecycler = view.findViewById(R.id.albumRecycler);
        avRecycler = view.findViewById(R.id.avRecycler);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.historyBack:
                historyBack();
                break;
            case R.id.bookAlbum:
                // Switching tabs only swaps the text colors and which list is visible, and it
                // triggers no request.
                bookAlbum.setTextColor(Color.parseColor("#79c49d"));
                bookAv.setTextColor(Color.parseColor("#494949"));
                albumRecycler.setVisibility(View.VISIBLE);
                avRecycler.setVisibility(View.GONE);
                break;
            case R.id.bookAv:
                // The second list is fetched only on the first tap. After that its loaded items
                // stay in avs, and tab switches just show them again.
                if(!avClicked) {
                    avClicked = true;
                    loadAvData();
                }
                bookAlbum.setTextColor(Color.parseColor("#494949"));
                bookAv.setTextColor(Color.parseColor("#79c49d"));
                albumRecycler.setVisibility(View.GONE);
                avRecycler.setVisibility(View.VISIBLE);
                break;
        }
    }
}
