/*
 * Shows a banner and a paged list of activity articles fetched from the Activity/index endpoint.
 * The first resume loads page 1 through getData, and the scroll listener asks for later pages by
 * incrementing page and calling loadData. Each response is appended to the activities array, which
 * the adapter also reads, and page 1 also fills the banner and the share data. isOver does two
 * jobs: it is set before a request to block overlapping loads, and it is recomputed from each
 * response's size as the end-of-data flag.
 */
package cn.com.torleren.xiaohe.Fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.arch.core.util.Function;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.Adapter.ActivityAdapter;
import cn.com.torleren.xiaohe.Adapter.BaseAdapter;
import cn.com.torleren.xiaohe.MainActivity;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.Util.GlideImageLoader;
import cn.com.torleren.xiaohe.View.ShareView;
import cn.com.torleren.xiaohe.WebActivity;

import com.yyydjk.library.BannerLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFragment extends BaseFragment implements View.OnClickListener {
    private BannerLayout bannerLayout;
    private RecyclerView recyclerView;
    private ActivityAdapter activityAdapter;
    private NestedScrollView scrollView;
    /**
     * True while a page request is pending, or once a short page showed there is no more data; the
     * scroll listener only loads when it is false.
     */
    private Boolean isOver = false;
    private boolean mHasLoadedOnce = false;
    private int page = 1;
    private int pageSize = 10;
    /**
     * The adapter was given this same array instance, so pages are appended in place rather than
     * replaced.
     */
    private JSONArray activities = new JSONArray();
    private JSONArray bannerList;
    /**
     * Request parameters as [name, value] pairs, kept across loads: index 0 is page and index 1 is
     * pageSize.
     */
    private ArrayList param = new ArrayList();
    private JSONObject share;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.activity_fragment, container, false);
        recyclerView = currentView.findViewById(R.id.recycler);
        scrollView = currentView.findViewById(R.id.scrollView);
        bannerLayout = currentView.findViewById(R.id.banner);
        currentView.findViewById(R.id.shareBtn).setOnClickListener(this);
        currentView.findViewById(R.id.userCenter).setOnClickListener(this);

        bannerLayout.setOnBannerItemClickListener(new BannerLayout.OnBannerItemClickListener() {
            @Override
            public void onItemClick(int position) {
                try {
                    // Here a banner entry's redirect target is the object under "url". Positions
                    // match bannerList because the image list was built from it in the same order.
                    handleFragmentRedirect(bannerList.getJSONObject(position).getJSONObject("url"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        activityAdapter = new ActivityAdapter(getActivity(), activities);
        recyclerView.setAdapter(activityAdapter);
        activityAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, JSONObject jsonObject) {
                String url = "";
                try {
                    url = jsonObject.getString("url");
                    JSONObject param = new JSONObject();
                    // An empty url means an in-app article, so a redirect of type article with the
                    // item's id is built. Otherwise a supplied param object is used, and with
                    // neither, the url opens in WebActivity.
                    if (url.equals("")) {
                        param.put("id", jsonObject.getString("id"));
                        param.put("type", "article");
                    } else if (jsonObject.has("param")) {
                        param = jsonObject.getJSONObject("param");
                    }
                    if (param.length() > 0) {
                        handleFragmentRedirect(param);
                    } else {
                        Context context = getActivity();
                        Intent intent = new Intent(context, WebActivity.class);
                        intent.putExtra("url", url);
                        context.startActivity(intent);
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        });

        // Load the next page when the list is within three items of the bottom
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Row height is read from the first child of the first row, so there is nothing to page
            // while no row has come (only the footer, or no child yet).
            if (activities.length() == 0) return;
            int panelHeight = ((RelativeLayout) this.recyclerView.getChildAt(0)).getChildAt(0).getMeasuredHeight();
            int offHeight = v.getMeasuredHeight();
            int canScrollHeight = v.getChildAt(0).getMeasuredHeight();
            // With rows 200 high, a viewport of 1000 and content 3000 tall, this fires once
            // scrollY passes 1400 (3000 - 1000 - 3 * 200).
            if (scrollY + 3 * panelHeight + offHeight > canScrollHeight) {
                if (!this.isOver) {
                    // Set before requesting so that further scroll events during the load do not
                    // request the same page again.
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
        if (null == currentContext) {
            currentContext = getActivity();
        }
        ((MainActivity) currentContext).initTabActive(4);

        // The guard below lets only the first resume load; later pages come from scrolling.
        getData();
    }

    protected void getData() {
        if (mHasLoadedOnce) {
            return;
        }
        mHasLoadedOnce = true;
        loadData();
    }

    private void loadData() {
        // Only the first load builds the list. getData lets page 1 load once, so the pairs are
        // added once; later pages just replace the page pair at index 0 and leave pageSize in
        // place.
        if (page == 1) {
            param.add(new ArrayList<String>() {{
                add("page");
                add("" + page);
            }});
            param.add(new ArrayList<String>() {{
                add("pageSize");
                add("" + pageSize);
            }});
        } else {
            param.set(0, new ArrayList<String>() {{
                add("page");
                add("" + page);
            }});
        }
        request("Activity/index", param, new Function() {
            @Override
            public Object apply(Object input) {
                try {
                    JSONObject jsonObject = (JSONObject) input;
                    JSONArray articles = jsonObject.getJSONArray("articles");
                    // Banner images and share data come only with the first page.
                    if (page == 1) {
                        bannerList = jsonObject.getJSONArray("bannerList");
                        List<String> imageList = new ArrayList<>();
                        for (int i = 0; i < bannerList.length(); i++) {
                            imageList.add(bannerList.getJSONObject(i).getString("src"));
                        }
                        bannerLayout.setImageLoader(new GlideImageLoader());
                        bannerLayout.setViewUrls(imageList);
                        share = jsonObject.getJSONObject("share");
                    }

                    for (int i = 0; i < articles.length(); i++) {
                        activities.put(articles.getJSONObject(i));
                    }
                    activityAdapter.notifyDataSetChanged();
                    // A page shorter than pageSize ends paging: with pageSize 10, a response of 7
                    // articles sets isOver to true, so scrolling loads no more.
                    isOver = articles.length() < pageSize;
                    activityAdapter.setIsOver(isOver);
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
            // Passes the share object taken from the first page's response.
            new ShareView(
                    getActivity(),
                    share
            ).show();
        } else if (v.getId() == R.id.userCenter) {
            doUserCenter();
        }
    }
}
