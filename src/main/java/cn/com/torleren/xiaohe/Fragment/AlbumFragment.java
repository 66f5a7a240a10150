/*
 * Shows a banner and a paged list of albums from the Album/index endpoint, loading page 1 on
 * resume and further pages of 20 as the user scrolls near the bottom. onCreateView resets the
 * list, page and load flag, so each new view starts from an empty list. loadData appends each
 * response into the albums array shared with the adapter, and page 1 also fills the banner and the
 * share data. Tapping an album opens AlbumDetailFragment with the album's aid as its id argument.
 */
package cn.com.torleren.xiaohe.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.arch.core.util.Function;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.Adapter.AlbumAdapter;
import cn.com.torleren.xiaohe.Adapter.BaseAdapter;
import cn.com.torleren.xiaohe.AlbumFragment.AlbumDetailFragment;
import cn.com.torleren.xiaohe.MainActivity;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.Util.GlideImageLoader;
import cn.com.torleren.xiaohe.View.ShareView;

import com.yyydjk.library.BannerLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumFragment extends BaseFragment implements View.OnClickListener {

    private BannerLayout banner;
    private NestedScrollView scrollView;
    private RecyclerView recycler;
    private AlbumAdapter albumAdapter;
    /**
     * Starts as an empty array, so a banner tap before page 1 arrives throws JSONException, which
     * the listener catches, instead of hitting a null field.
     */
    private JSONArray bannerList = new JSONArray();
    private JSONArray albums = new JSONArray();
    private boolean mHasLoadedOnce = false;
    private int page = 1;
    private int pageSize = 20;
    /**
     * Blocks overlapping requests and marks the end of data; it is reset on every resume.
     */
    private Boolean isOver = false;
    private JSONObject share;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.album_fragment, container, false);
        banner = currentView.findViewById(R.id.banner);
        recycler = currentView.findViewById(R.id.recycler);
        scrollView = currentView.findViewById(R.id.scrollView);
        currentView.findViewById(R.id.shareBtn).setOnClickListener(this);
        currentView.findViewById(R.id.userCenter).setOnClickListener(this);

        banner.setOnBannerItemClickListener(new BannerLayout.OnBannerItemClickListener() {
            @Override
            public void onItemClick(int position) {
                try {
                    // Album banner entries keep their redirect target under "param".
                    handleFragmentRedirect(bannerList.getJSONObject(position).getJSONObject("param"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        recycler.removeAllViews();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        recycler.setLayoutManager(linearLayoutManager);
        recycler.setHasFixedSize(true);
        recycler.setNestedScrollingEnabled(false);

        // The pager drops this tab's view and later makes it again on the same instance: the
        // list starts afresh then, so the next resume loads page 1 into an empty list.
        albums = new JSONArray();
        page = 1;
        mHasLoadedOnce = false;
        // The adapter gets the fresh array, so rows appended in loadData show up after
        // notifyDataSetChanged.
        albumAdapter = new AlbumAdapter(getActivity(), albums);
        recycler.setAdapter(albumAdapter);
        albumAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, JSONObject jsonObject) {
                try {
                    Bundle bundle = new Bundle();
                    // The detail screen gets the album's aid under the key id.
                    bundle.putString("id", jsonObject.getString("aid"));
                    Fragment detailFragment = new AlbumDetailFragment();
                    detailFragment.setArguments(bundle);
                    redirect(detailFragment);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Load the next page when the list is within four items of the bottom
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Needs at least one row whose root is a RelativeLayout: nothing to page before then.
            if (albums.length() == 0) return;
            int panelHeight = ((RelativeLayout)this.recycler.getChildAt(0)).getChildAt(0).getMeasuredHeight();
            int offHeight = v.getMeasuredHeight();
            int canScrollHeight = v.getChildAt(0).getMeasuredHeight();
            // Fires within four row heights of the bottom: with rows 150 high, a viewport of 1200
            // and content 4000 tall, it triggers once scrollY passes 2200 (4000 - 1200 - 4 * 150).
            if (scrollY + 4 * panelHeight + offHeight > canScrollHeight) {
                if (!this.isOver) {
                    this.isOver = true;
                    page++;
                    loadData();
                }
            }
        });
        return currentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing isOver on each resume lets a later scroll near the bottom request another page,
        // even when the last page came back short.
        isOver = false;
        if (null == currentContext) {
            currentContext = getActivity();
        }
        ((MainActivity) currentContext).initTabActive(3);

        getData();
    }

    private void getData() {
        if (mHasLoadedOnce) {
            return;
        }
        loadData();
    }

    private void loadData() {
        // Set here rather than in getData, so any load counts, including one from scrolling; only
        // onCreateView clears it.
        mHasLoadedOnce = true;
        // Each request builds a fresh parameter list, with cid fixed at 0 plus the current page
        // and pageSize, each as a [name, value] pair.
        ArrayList param = new ArrayList();
        param.add(new ArrayList<String>(){{add("cid");add("0");}});
        param.add(new ArrayList<String>(){{add("page");add("" + page);}});
        param.add(new ArrayList<String>(){{add("pageSize");add("" + pageSize);}});
        request("Album/index", param, new Function() {
            @Override
            public Object apply(Object input) {
                try {
                    JSONObject jsonObject = (JSONObject) input;
                    // Share data and banner images come only with page 1.
                    if (page == 1) {
                        share = jsonObject.getJSONObject("share");
                        bannerList = jsonObject.getJSONArray("bannerList");
                        List<String> imageList = new ArrayList<>();
                        for (int i = 0; i < bannerList.length(); i++) {
                            imageList.add(bannerList.getJSONObject(i).getString("src"));
                        }
                        banner.setImageLoader(new GlideImageLoader());
                        banner.setViewUrls(imageList);
                    }

                    JSONArray jsonArray = jsonObject.getJSONArray("albums");

                    for (int i = 0; i < jsonArray.length(); i ++) {
                        albums.put(jsonArray.getJSONObject(i));
                    }

                    albumAdapter.notifyDataSetChanged();
                    // With pageSize 20, a page of 12 albums sets isOver so scrolling stops, while
                    // a full page of 20 clears it for the next load.
                    isOver = jsonArray.length() < pageSize;
                    albumAdapter.setIsOver(isOver);
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
                return null;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.shareBtn) {
            // Passes the share object read from the page 1 response.
            new ShareView(
                    getActivity(),
                    share
            ).show();
        } else if (v.getId() == R.id.userCenter) {
            doUserCenter();
        }
    }
}
