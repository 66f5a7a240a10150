/*
 * Shows one album category page: a banner, an optional breadcrumb trail and an album list that
 * grows by pages as the user scrolls. onCreateView resets the paging state, reads the category id
 * and starts loadData. Each "Album/index" response appends albums, and the first page also fills
 * the banner, share data and breadcrumbs. The isOver flag is shared by the scroll listener and the
 * response callback. It both stops repeat loads while a request is in flight and marks the last
 * page. Breadcrumb and back-icon taps rebuild this fragment for another category id, or go home
 * for id "0".
 */
package cn.com.torleren.xiaohe.AlbumFragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import cn.com.torleren.xiaohe.Util.GlideImageLoader;
import cn.com.torleren.xiaohe.View.ShareView;

import com.yyydjk.library.BannerLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumCategoryFragment extends BaseFragment {

    private BannerLayout banner;
    private RecyclerView recycler;
    private NestedScrollView scrollView;
    private MainActivity cnt;
    private JSONObject share;
    private AlbumAdapter albumAdapter;
    /**
     * Holds every album loaded so far. The adapter is built on this same array, so appending to it
     * and then notifying is enough to refresh the list.
     */
    private JSONArray albums = new JSONArray();
    private JSONArray bannerList = new JSONArray();
    private int page = 1;
    private int pageSize = 20;
    /**
     * isOver is true while a page request is pending and stays true once a short page shows no
     * more data.
     */
    private Boolean isOver = false;
    private String cid;
    private LinearLayout crumbsLinearLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.album_category_fragment, container, false);

        TextView appTitle = currentView.findViewById(R.id.appTitle);
        appTitle.setText("专辑分类");

        banner = currentView.findViewById(R.id.banner);
        recycler = currentView.findViewById(R.id.recycler);
        crumbsLinearLayout = currentView.findViewById(R.id.crumbs);
        scrollView = currentView.findViewById(R.id.scrollView);

        currentView.findViewById(R.id.historyBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                historyBack();
            }
        });

        // Paging state is reset on each view creation, so a rebuilt view starts again at page 1
        // with empty lists.
        albums = new JSONArray();
        bannerList = new JSONArray();
        isOver = false;
        page = 1;

        currentView.findViewById(R.id.shareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ShareView(cnt, share).show();
            }
        });

        // cnt is set before any share tap can run; the share listener reads it only when clicked.
        cnt = (MainActivity) getActivity();
        cnt.initTabActive(3);

        Bundle bundle = getArguments();
        // With no arguments, the category id is "0".
        cid = bundle == null? "0":bundle.getString("id");
        loadData();

        banner.setOnBannerItemClickListener(new BannerLayout.OnBannerItemClickListener() {
            @Override
            public void onItemClick(int position) {
                try {
                    // The banner position indexes bannerList. That item's "param" object chooses
                    // where handleFragmentRedirect goes, and a missing key is only logged.
                    handleFragmentRedirect(bannerList.getJSONObject(position).getJSONObject("param"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(cnt);
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        recycler.setLayoutManager(linearLayoutManager);
        recycler.setHasFixedSize(true);
        // Nested scrolling is turned off so the outer NestedScrollView scrolls the whole page.
        // That is why paging is driven by the scroll view's listener, not the RecyclerView's.
        recycler.setNestedScrollingEnabled(false);

        albumAdapter = new AlbumAdapter(cnt, albums);
        recycler.setAdapter(albumAdapter);
        albumAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, final JSONObject jsonObject) {
                try {

                    Bundle bundle = new Bundle();
                    // The detail page receives the album's "aid" as its "id" argument.
                    bundle.putString("id", jsonObject.getString("aid"));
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
                // Load the next page once the bottom is within three rows' height
                ViewGroup item = (ViewGroup) recycler.getChildAt(0);
                // Before any row is laid out there is nothing to measure, so no page is requested.
                if (recycler.getChildAt(0) == null) {
                    return;
                }
                LinearLayout child = (LinearLayout) item.getChildAt(0);
                if (child == null) return;
                // The row height comes from the first row's first child. For example, with 100 px
                // rows, an 800 px viewport and 3000 px of content, the next page loads once
                // scrollY passes 1900 (3000 - 800 - 300).
                int distance = child.getMeasuredHeight() * 3;
                if ((scrollY + v.getMeasuredHeight() + distance) > v.getChildAt(0).getMeasuredHeight() && !isOver) {
                    // isOver is set before the request starts, so further scroll events don't
                    // start duplicate loads until the response recomputes it.
                    isOver = true;
                    page++;
                    loadData();
                }
            }
        });

        return currentView;
    }

    /**
     * Sends the cid, page and pageSize parameters to "Album/index" through request and handles the
     * JSON response in the callback. The page field must already hold the page to fetch.
     */
    private void loadData() {
        ArrayList<List<String>> params = new ArrayList<>();
        // Each parameter is a two-item list of name then value, built with an anonymous ArrayList
        // subclass whose initializer adds both items.
        params.add(new ArrayList<String>(){
            {
                add("cid");
                add(cid + "");
            }
        });
        params.add(new ArrayList<String>(){
            {
                add("page");
                add(page + "");
            }
        });
        params.add(new ArrayList<String>(){
            {
                add("pageSize");
                add(pageSize + "");
            }
        });

        request("Album/index", params, new Function() {
            @Override
            public Object apply(final Object o) {

                try {
                    JSONObject json = (JSONObject) o;
                    // currentContext is filled in case it is still null, since
                    // createCrumbsTextView needs it for building crumb views.
                    if (currentContext == null) currentContext = getContext();

                    // Only the first page carries the share data, banner and breadcrumbs; later
                    // pages only add albums.
                    if (page == 1) {
                        share = json.getJSONObject("share");
                        bannerList = json.getJSONArray("bannerList");
                        List<String> bannerUrlList = new ArrayList<>();
                        for(int i=0; i<bannerList.length(); i++)
                            bannerUrlList.add(bannerList.getJSONObject(i).getString("src"));

                        banner.setImageLoader(new GlideImageLoader());
                        banner.setViewUrls(bannerUrlList);

                        // optJSONArray returns null when "crumbs" is absent, so the trail stays
                        // hidden for responses without it.
                        JSONArray crumbs = json.optJSONArray("crumbs");

                        if (null != crumbs && crumbs.length() > 0) {

                            // The field is the outer container: its child 0 holds the crumb texts,
                            // and child 1 is the back icon.
                            LinearLayout crumbTexts = (LinearLayout) crumbsLinearLayout.getChildAt(0);
                            crumbsLinearLayout.setVisibility(View.VISIBLE);

                            // The home crumb uses id "0", which backToPrevFragment maps to
                            // backToHome.
                            TextView home = createCrumbsTextView("首页 > ", "0");// 添加首页按钮
                            if (null != home) crumbTexts.addView(home);

                            ImageView backIcon;
                            // i is advanced inside the body, so the separator check sees the next
                            // index. For 3 crumbs A, B, C, this gives "A > ", "B > ", "C".
                            for (int i = 0, len = crumbs.length(); i < len; ) {
                                JSONObject cur = crumbs.getJSONObject(i);
                                String appendStr = (++i != len) ? " > ":"";

                                TextView textView = createCrumbsTextView(cur.getString("name") + appendStr, cur.getString("id"));
                                if (null != textView) {
                                    crumbTexts.addView(textView);
                                }
                            }
                            backIcon = (ImageView) crumbsLinearLayout.getChildAt(1);
                            // The length is copied into a final local so the click listener can
                            // use it.
                            final int len = crumbs.length();
                            backIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // len - 2 is the parent of the last crumb. With 3 crumbs it
                                    // opens crumb 1's id; with a single crumb the index is -1, so
                                    // it goes home with "0".
                                    int i = len - 2;
                                    String id = (i > -1) ? crumbs.optJSONObject(i).optString("id"):"0";
                                    backToPrevFragment(id);
                                }
                            });
                        }
                    }

                    // New albums are appended, never replaced, so page 2 and later extend the list
                    // loaded so far.
                    JSONArray array = json.getJSONArray("albums");
                    for (int i=0;i<array.length();i++)
                        albums.put(array.getJSONObject(i));

                    albumAdapter.notifyDataSetChanged();
                    // A short page ends paging. For example, 20 albums with pageSize 20 keeps
                    // loading possible, while 7 sets isOver for good.
                    isOver = array.length() < pageSize;
                    albumAdapter.setIsOver(isOver);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * Builds one tappable crumb, or returns null when no context is available; callers skip null
     * crumbs. The 20 top margin is in pixels, because setMargins takes pixels.
     */
    private TextView createCrumbsTextView(String title, String id) {
        if (null == currentContext) currentContext = getActivity();
        if (null == currentContext) {
            return null;
        }

        TextView textView = new TextView(currentContext);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 20, 0, 0);

        textView.setLayoutParams(layoutParams);
        textView.setText(title);
        textView.setTextColor(Color.parseColor("#79c49d"));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToPrevFragment(id);
            }
        });
        return textView;
    }

    /**
     * Id "0" returns home. Any other id opens a new category fragment for that id, and
     * redirectThenClose is used so this page is not kept.
     */
    private void backToPrevFragment(String id) {
        if (id.equals("0")) {
            backToHome();
        } else {
            Fragment fragment = new AlbumCategoryFragment();
            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            fragment.setArguments(bundle);
            redirectThenClose(fragment);
        }
    }
}
