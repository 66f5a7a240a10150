/*
 * Shows the signed-in user's saved items in two tabbed lists, albums and av entries, each filled
 * page by page from User/collect as the user scrolls. Each list keeps its own page number,
 * parameter list, row array and IsOver flag. Its load method builds or updates the parameters, and
 * the callback appends rows into the array the adapter holds, refreshes the adapter and decides
 * whether more pages remain. Album rows load as soon as the view is built, av rows only on the
 * first tap of their tab. A row tap either opens the item or, after a confirm dialog, asks
 * User/canclecollect to drop it and removes the row on success.
 */
package cn.com.torleren.xiaohe.UserFragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.arch.core.util.Function;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.Adapter.BaseAdapter;
import cn.com.torleren.xiaohe.Adapter.CollectAlbumAdapter;
import cn.com.torleren.xiaohe.Adapter.CollectAvAdapter;
import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectFragment extends BaseFragment implements View.OnClickListener{
    private View view;
    private RecyclerView albumRecycler,avRecycler;
    private TextView bookAlbum,bookAv;
    private CollectAlbumAdapter albumAdapter;
    private CollectAvAdapter avAdapter;

    /**
     * Page numbers start at 1, and each scroll-triggered load raises them by one.
     */
    private int albumPage = 1,avPage = 1;
    /**
     * A reply with fewer rows than these sizes marks its list as finished. Only avPageSize is sent
     * to the server; albumPageSize is only compared with the number of rows returned.
     */
    private int albumPageSize = 10,avPageSize = 10;
    /**
     * Request parameters are lists of [name, value] pairs. The page pair always sits at index 2,
     * and the load methods overwrite it for later pages.
     */
    private ArrayList albumParam = new ArrayList(),avParam = new ArrayList();
    /**
     * Row stores shared with the adapters. Loads append to them in place, so the adapters see the
     * new rows after notifyDataSetChanged.
     */
    private JSONArray albums = new JSONArray(),avs = new JSONArray();
    /**
     * An IsOver flag is true while a page request is in flight and once a short page has arrived,
     * and either state blocks scroll loads. avClicked lets the av tab load its first page only
     * once.
     */
    private Boolean albumIsOver = false,avIsOver = false,avClicked = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.collect,container,false);
        TextView title = view.findViewById(R.id.appTitle);
        title.setText("我的收藏");
        // initView must run before the click and list setup, because those use the views it looks
        // up.
        initView();
        initClickEvent();
        initAlbumRecycler();
        initAvRecycler();
        return view;
    }

    private void initAlbumRecycler() {
        // Starts the first page request. Rows returned are appended into albums, the same array
        // the adapter below is given.
        // A rebuilt view (back from a page opened here) starts the list again from page 1.
        albumPage = 1;
        // Clearing matters because loadAlbumData appends all three pairs again when the page is 1.
        // Without it the list would keep growing.
        albumParam.clear();
        // A fresh array, so page 1 appended again after a rebuild does not sit behind rows from
        // the earlier view.
        albums = new JSONArray();
        loadAlbumData();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        albumRecycler.setLayoutManager(linearLayoutManager);
        albumAdapter = new CollectAlbumAdapter(getActivity(),albums);
        albumRecycler.setAdapter(albumAdapter);
        albumAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item) {
                final String collectId;
                try {
                    // Rows carry the collect record id, which is used for cancelling, separately
                    // from al_id, the album to open.
                    collectId = item.getString("id");
                    // clickType 0 opens the album and 1 asks to cancel the collection; any other
                    // value does nothing.
                    int clickType = item.getInt("clickType");
                    if (clickType == 0) {
                        try {
                            JSONObject toBook = new JSONObject();
                            toBook.put("type","albuminfo");
                            toBook.put("id",item.getString("al_id"));
                            handleFragmentRedirect(toBook);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (clickType == 1) {
                        // The position is read at tap time and used only after the server replies,
                        // to remove that row from the adapter.
                        int position = item.getInt("position");
                        // The cancel request is sent only after the user confirms; the negative
                        // button just closes the dialog.
                        new AlertDialog.Builder(getActivity()).setMessage("您确定要取消收藏吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ArrayList param = new ArrayList();
                                param.add(new ArrayList<String>() {{
                                    add("userId");
                                    add(getUserId());
                                }});

                                param.add(new ArrayList<String>() {{
                                    add("id");
                                    add(collectId);
                                }});

                                request("User/canclecollect", param, new Function() {
                                    @Override
                                    public Object apply(Object input) {
                                        JSONObject data = (JSONObject) input;
                                        try {
                                            // The info text is toasted whatever the outcome; only
                                            // a reply whose msg is ok removes the row.
                                            toast(getActivity(),data.getString("info"));
                                            if (data.getString("msg").equals("ok")) {
                                                albumAdapter.removeItem(position);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        return null;
                                    }
                                });
                            }
                        }).setNegativeButton("取消", null).create().show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        albumRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page when the last visible row is within six of the end while
                // scrolling down. Example: with 10 rows, showing index 4 or later triggers it (4
                // >= 10-6). The dy > 0 check keeps upward scrolls from firing.
                if (linearLayoutManager.findLastVisibleItemPosition() >= (linearLayoutManager.getItemCount()-(5+1))
                        && dy > 0 && !albumIsOver) {
                    //当 最后可见item满足此下标条件时，发送网络请求获取更多收藏列表信息
                    albumIsOver = true;
                    // Setting albumIsOver just above stops later scroll events from sending the
                    // same page while it is in flight. The load callback sets the flag again from
                    // the reply size.
                    albumPage += 1;
                    loadAlbumData();
                }
            }
        });
    }
    /**
     * Page 1 builds the parameter list from scratch (userId, type album, page). Later pages only
     * replace the page pair at index 2, so a page 1 call must have built the list first.
     */
    private void loadAlbumData() {
        if (albumPage == 1) {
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
                add(""+albumPage);
            }});
        } else {
            albumParam.set(2,new ArrayList<String>() {{
                add("page");
                add(""+albumPage);
            }});
        }

        request("User/collect", albumParam, new Function() {
            @Override
            public Object apply(Object input) {
                try {
                    // A reply without a list array throws here and nothing is appended. The IsOver
                    // flag then keeps its old value, so after a scroll-triggered load it stays
                    // true and no further album pages are requested.
                    JSONArray list = ((JSONObject)input).getJSONArray("list");
                    for (int i = 0; i < list.length(); i++) {
                        albums.put(list.getJSONObject(i));
                    }
                    albumAdapter.notifyDataSetChanged();
                    // Example: a full page of 10 rows keeps loading open, while 7 rows ends it.
                    // setIsOver hands the same state to the adapter.
                    albumIsOver = list.length() < albumPageSize;
                    albumAdapter.setIsOver(albumIsOver);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * Unlike the album list, nothing here resets avPage, avParam or avs. The adapter gets whatever
     * rows avs already holds, and the first page waits for the first tap on the av tab.
     */
    private void initAvRecycler() {
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        avRecycler.setLayoutManager(linearLayoutManager);
        avAdapter = new CollectAvAdapter(getActivity(),avs);
        avRecycler.setAdapter(avAdapter);
        avAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item) {
                final String collectId;
                try {
                    collectId = item.getString("id");
                    int clickType = item.getInt("clickType");
                    if (clickType == 0) {
                        // clickType 0 opens the entry through redirectAv, passing its av_format
                        // and av_id.
                        redirectAv(item.getString("av_format"), item.getString("av_id"), "0");
                    } else if (clickType == 1) {
                        // Declared final because the dialog and request callbacks read it after
                        // this method returns.
                        final int position = item.getInt("position");
                        new AlertDialog.Builder(getActivity()).setMessage("您确定要取消收藏吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ArrayList param = new ArrayList();
                                param.add(new ArrayList<String>() {{
                                    add("userId");
                                    add(getUserId());
                                }});

                                param.add(new ArrayList<String>() {{
                                    add("id");
                                    add(collectId);
                                }});

                                // This is the same cancel request as in the album list; on ok the
                                // tapped row leaves avAdapter.
                                request("User/canclecollect", param, new Function() {
                                    @Override
                                    public Object apply(Object input) {
                                        JSONObject data= (JSONObject) input;
                                        try {
                                            toast(getActivity(),data.getString("info"));
                                            if (data.getString("msg").equals("ok")) {
                                                avAdapter.removeItem(position);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        return null;
                                    }
                                });
                            }
                        }).setNegativeButton("取消", null).create().show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        avRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Uses the same trigger as the album list: within six rows of the end, scrolling
                // down, and no av request pending or list finished.
                if (linearLayoutManager.findLastVisibleItemPosition() >= (linearLayoutManager.getItemCount()-(5+1))
                        && dy > 0 && !avIsOver) {
                    //当 最后可见item满足此下标条件时，发送网络请求获取更多收藏列表信息
                    avIsOver = true;
                    avPage += 1;
                    loadAvData();
                }
            }
        });
    }
    /**
     * Page 1 also sends pageSize, so the av list holds four pairs. The page pair is still at index
     * 2, which later pages replace.
     */
    private void loadAvData() {
        if (avPage == 1) {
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
                add(""+avPage);
            }});

            avParam.add(new ArrayList<String>() {{
                add("pageSize");
                add(""+avPageSize);
            }});
        } else {
            avParam.set(2,new ArrayList<String>() {{
                add("page");
                add(""+avPage);
            }});
        }

        request("User/collect", avParam, new Function() {
            @Override
            public Object apply(Object input) {
                try {
                    JSONArray list = ((JSONObject)input).getJSONArray("list");
                    for (int i = 0; i < list.length(); i++) {
                        avs.put(list.getJSONObject(i));
                    }
                    avAdapter.notifyDataSetChanged();
                    // A short page stops av paging, and a full page opens it again for the next
                    // scroll.
                    avIsOver = list.length() < avPageSize;
                    avAdapter.setIsOver(avIsOver);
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
    public void onClick(View v) {
        // Each tab label recolours both labels, shows its own list and hides the other. The back
        // button leaves through historyBack.
        switch (v.getId()) {
            case R.id.bookAlbum :
                bookAlbum.setTextColor(Color.parseColor("#79c49d"));
                bookAv.setTextColor(Color.parseColor("#494949"));
                albumRecycler.setVisibility(View.VISIBLE);
                avRecycler.setVisibility(View.GONE);
                break;
            case R.id.bookAv :
                // Only the first visit to the av tab loads page 1. Later taps just switch
                // visibility, and scrolling handles the further pages.
                if (!avClicked) {
                    avClicked = true;
                    loadAvData();
                }
                bookAlbum.setTextColor(Color.parseColor("#494949"));
                bookAv.setTextColor(Color.parseColor("#79c49d"));
                albumRecycler.setVisibility(View.GONE);
                avRecycler.setVisibility(View.VISIBLE);
                break;
            case R.id.historyBack :
                historyBack();
                break;
        }
    }
}
