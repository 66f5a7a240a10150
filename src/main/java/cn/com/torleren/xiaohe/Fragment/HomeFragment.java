/*
 * Builds and refreshes a home screen: a banner, an optional course image, a category grid, six
 * recommendation panels and a sign-in dialog, all filled from one "Home/index" response. Each
 * panel's page number and fetch time live in the JSON object `configs`, which is loaded from and
 * saved under the "homeConfig" key and sent back with later requests. A panel's reload button asks
 * "Home/recommend" for one panel, redraws only that panel and records the page it got. A shared
 * result launcher serves both the search screen and the code scanner, and `activityResult` turns a
 * search pick or a scanned link into an in-app redirect, a web page or a toast.
 */
package cn.com.torleren.xiaohe.Fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.arch.core.util.Function;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.torleren.xiaohe.Login.LoginActivity;
import cn.com.torleren.xiaohe.MainActivity;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.SearchActivity;
import cn.com.torleren.xiaohe.Util.CheckUpdate;
import cn.com.torleren.xiaohe.Util.Common;
import cn.com.torleren.xiaohe.Util.FunctionCallback;
import cn.com.torleren.xiaohe.Util.GlideImageLoader;
import cn.com.torleren.xiaohe.View.HomeImageView;
import cn.com.torleren.xiaohe.View.ShareView;
import cn.com.torleren.xiaohe.View.SignDialog;
import cn.com.torleren.xiaohe.WebActivity;

import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;
import com.yyydjk.library.BannerLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the header buttons and for every panel reload button, and fills all views
 * from JSON responses. Most layout lookups work by child position and tag, so the XML structure is
 * part of the contract.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {// 按钮监听类
    private MainActivity mainActivity;
    private HomeImageView courseImageView;
    /**
     * Containers for the seven home sections. The six recommendation containers are read by child
     * position in the init methods, so their XML children must keep the order those methods
     * expect.
     */
    private LinearLayout categoryLayout,newLayout,albumLayout,hotLayout,audioLayout,writerLayout,randLayout;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Page numbers and fetch times per panel, for example "newPage" and "newPageTime". Reloaded
     * from storage at the start of each `getData` and saved again after each response.
     */
    private JSONObject configs;
    /**
     * Guards `getData` against overlapping loads. It is set before the request and cleared only in
     * the response callback.
     */
    private boolean mHasLoadedOnce = false;
    private Boolean isRefreshAction = false;
    private BannerLayout bannerLayout;
    /**
     * Single launcher for both the search and scanner activities. `activityResult` tells the two
     * apart by the "callback" extra.
     */
    private ActivityResultLauncher<Intent> launcher;
    // 相机权限获取后打开扫码页面
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 2) {
                Intent intent = new Intent(mainActivity, CaptureActivity.class);
                launcher.launch(intent);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment, container, false);
        View homeHeader = view.findViewById(R.id.scanning_qr);
        homeHeader.setOnClickListener(this);
        View homeSearch = view.findViewById(R.id.searchKeyword);
        homeSearch.setOnClickListener(this);
        View shareBtn = view.findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(this);
        View userCenter = view.findViewById(R.id.userCenter);
        userCenter.setOnClickListener(this);
        // mainActivity is assigned inside this call and used by CheckUpdate and all later view
        // creation, so this line must stay ahead of them.
        ZXingLibrary.initDisplayOpinion(mainActivity = (MainActivity) this.getActivity());
        bannerLayout = view.findViewById(R.id.banner);
        courseImageView = view.findViewById(R.id.englishCourse);
        categoryLayout = view.findViewById(R.id.categoryLayout);
        newLayout = view.findViewById(R.id.newLayout);
        albumLayout = view.findViewById(R.id.albumLayout);
        hotLayout = view.findViewById(R.id.hotLayout);
        audioLayout = view.findViewById(R.id.audioLayout);
        writerLayout = view.findViewById(R.id.writerLayout);
        randLayout = view.findViewById(R.id.randLayout);

        refreshLayout = view.findViewById(R.id.refreshLayout);
        // A pull-down gesture reruns the full home load. It has no effect while an earlier load is
        // still waiting for its response.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isRefreshAction = true;
                getData();
            }
        });
        // AndroidX requires result launchers to be registered before the fragment starts, which is
        // why this runs in `onCreateView`, not when a button is clicked.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::activityResult);
        new CheckUpdate(mainActivity);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // `currentContext` is filled from the host activity the first time it is needed. Each
        // resume then marks tab 0 on the host and starts a reload, subject to the `getData` guard.
        if(currentContext == null) {
            currentContext = getActivity();
        }
        ((MainActivity)currentContext).initTabActive(0);
        getData();
    }

    /**
     * Only `RESULT_OK` results carrying data are handled. A "callback" extra of 1 marks a search
     * pick, and any other value is treated as scanner output read from the extras bundle.
     */
    private void activityResult(ActivityResult result) {
        if(result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data == null) {
                return;
            }
            // A search pick becomes a redirect of type "albumsearch" carrying the returned
            // "belong" and "title" extras.
            if(data.getIntExtra("callback", 0) == 1) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("belong", data.getStringExtra("belong"));
                    json.put("type", "albumsearch");
                    json.put("title", data.getStringExtra("title"));
                    handleFragmentRedirect(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                //扫描二维码/条形码回传
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    return;
                }
                // Result type 1 carries decoded text and type 2 means decoding failed. Any other
                // type does nothing.
                switch (bundle.getInt("result_type")) {
                    case 1:
                        String result_string = bundle.getString("result_string");
                        if (result_string.toLowerCase().indexOf("http://") == 0 || result_string.toLowerCase().indexOf("https://") == 0) {
                            // 判断是否是小荷站点的链接
                            if (isSiteHost(Uri.parse(result_string).getHost())) {
                                // 是否是 welfare 页面的二维码
                                if (result_string.toLowerCase().indexOf("/home/welfare/") > 0) {
                                    // 是否是 welfare 首页地址
                                    if (result_string.toLowerCase().indexOf("/home/welfare/index") > 0) {
                                        // Only the index page is remapped here. Any other welfare
                                        // URL goes through the send mapping and stays unchanged if
                                        // it has neither path. Both match in any case, as the checks do.
                                        result_string = result_string.replaceAll("(?i)/home/welfare/index", "/app/webview/welfare");
                                    } else {
                                        // Example: ".../home/welfare/send?id=5" becomes
                                        // ".../app/webview/welfaresend?id=5", which then gains
                                        // "&userId=" plus the id below.
                                        result_string = result_string.replaceAll("(?i)/home/welfare/send", "/app/webview/welfaresend");
                                    }
                                    String userId = getUserId();
                                    // An empty user id stops the flow here. The dialog offers the
                                    // login screen, and the scanned link is dropped and not opened
                                    // after login.
                                    if (userId.length() == 0) {
                                        MainActivity activity = (MainActivity) getActivity();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setMessage("您需要登录“小荷听书”后才能继续操作！")
                                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        startActivity(new Intent(getActivity(), LoginActivity.class));
                                                    }
                                                }).setNegativeButton("取消", null);
                                        builder.create();
                                        builder.show();
                                        return;
                                    }
                                    // Joined with "&" to the query string the URL already carries,
                                    // or starts one with "?".
                                    result_string += (result_string.contains("?") ? "&" : "?") + "userId=" + userId;
                                } else {
                                    // Other site links are parsed into query fields. An empty
                                    // result falls through and opens the link as a web page.
                                    JSONObject json = Common.handleUrlParam(result_string);
                                    if (json.length() > 0) {
                                        // Links without "avid" are passed on whole as a redirect
                                        // description, so their query fields must match what
                                        // `handleFragmentRedirect` reads.
                                        if (!json.has("avid")) {
                                            handleFragmentRedirect(json);
                                            return;
                                        }
                                        try {
                                            String avid = json.getString("avid");
                                            // "aid" is optional and defaults to an empty string.
                                            // "from" is read later inside the callback, and a link
                                            // without it only logs the `JSONException` there.
                                            String aid = json.has("aid") ? json.getString("aid") : "";
                                            ArrayList<List<String>> params = new ArrayList<>();
                                            params.add(new ArrayList<String>() {
                                                {
                                                    add("avid");
                                                    add(avid);
                                                }
                                            });
                                            request("Chapter/format", params, new Function<Object, Object>() {
                                                @Override
                                                public Object apply(Object o) {
                                                    try {
                                                        String msg = ((JSONObject) o).getString("msg");
                                                        // A "msg" longer than one character is treated as
                                                        // text for the user. A value of length 0 or 1 is
                                                        // passed on as the first argument of `redirectAv`,
                                                        // for example "1" goes to `redirectAv("1", avid,
                                                        // aid, from)`.
                                                        if (msg.length() > 1) {
                                                            toast(getActivity(), msg);
                                                        } else {
                                                            redirectAv(msg, avid, aid, json.getString("from"));
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    return null;
                                                }
                                            });
                                            // Returns so that an "avid" link never also opens in
                                            // `WebActivity`. The redirect happens only when the
                                            // response arrives.
                                            return;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            return;
                                        }
                                    }
                                }
                            }
                            // Reached by foreign links, welfare links after the rewrite and the
                            // user id, and site links with no query fields.
                            Intent wb = new Intent(mainActivity, WebActivity.class);
                            wb.putExtra("url", result_string);
                            mainActivity.startActivity(wb);
                        } else {
                            toast(mainActivity, result_string);
                        }
                        break;
                    case 2:
                        toast(mainActivity, "解码失败");
                        break;

                }
            }

        }

    }

    /**
     * Sends one "Home/index" request with the user id, doSign=1 and the six panel pages from
     * `getPageParam`. The callback clears the guard and renders the response, so a new load is
     * possible only after a reply.
     */
    protected void getData() {
        if(mHasLoadedOnce) {
            return;
        }
        mHasLoadedOnce = true;
        try {
            // `configs` is replaced from storage here, so values set in memory but not yet saved
            // would be lost. `renderData` and `getRecommend` save after each change.
            configs = getPageConfig();
            ArrayList<List<String>> params = new ArrayList<>();
            params.add(new ArrayList<String>() {
                {
                    add("userId");
                    add(getUserId());
                }
            });
            params.add(new ArrayList<String>() {
                {
                    add("doSign");
                    add("1");
                }
            });
            params.add(new ArrayList<String>() {
                {
                    add("albumPage");
                    add(getPageParam("albumPage"));
                }
            });
            params.add(new ArrayList<String>() {
                {
                    add("newPage");
                    add(getPageParam("newPage"));
                }
            });
            params.add(new ArrayList<String>() {
                {
                    add("hotPage");
                    add(getPageParam("hotPage"));
                }
            });
            params.add(new ArrayList<String>() {
                {
                    add("writerPage");
                    add(getPageParam("writerPage"));
                }
            });
            params.add(new ArrayList<String>() {
                {
                    add("audioPage");
                    add(getPageParam("audioPage"));
                }
            });
            params.add(new ArrayList<String>() {
                {
                    add("linkInfoPage");
                    add(getPageParam("linkInfoPage"));
                }
            });
            request("Home/index", params, new Function<Object, Object>() {
                @Override
                public Object apply(Object o) {
                    // The guard is cleared before rendering, so an exception inside `renderData`
                    // still leaves later loads allowed.
                    mHasLoadedOnce = false;
                    isRefreshAction = true;
                    renderData((JSONObject) o);
                    return null;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Returns the stored page for `key`, "1" when none is stored, or "" once the stored fetch time
     * is an hour or more old. Example: page "3" fetched at 1000 s with now at 4600 s gives 1000 +
     * 3600 <= 4600, so "". At 4000 s it gives "3". A missing or zero time never expires.
     */
    private String getPageParam(String key) throws JSONException {
        String pageValue;
        pageValue = configs.has(key)
                ? configs.getString(key) : "1";
        long timestamp = 0;
        // Times are stored as seconds from `getCurrentTimeStamp`, which fit in `getInt` until
        // 2038.
        timestamp = configs.has(key + "Time") ? configs.getInt(key + "Time") : 0;
        if(timestamp > 0 && timestamp + 3600 <= getCurrentTimeStamp()) {
            pageValue = "";
        }
        return pageValue;
    }
    /**
     * Seconds since the Unix epoch, the unit used by every stored "...PageTime" value.
     */
    private long getCurrentTimeStamp() {
        return new Date().getTime() / 1000;
    }
    /**
     * Accepts the exact site host or any subdomain of it, ignoring case. The leading dot in the
     * suffix keeps hosts that only end in the same letters, without a dot before them, from
     * matching.
     */
    private boolean isSiteHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase();
        return h.equals("xiaohe.torleren.com.cn") || h.endsWith(".xiaohe.torleren.com.cn");
    }
    /**
     * "bannerList", "course", "sign" and "pages" are checked or optional in order, but the seven
     * recommendation arrays and "pages" are required. A missing one throws, and the catch then
     * skips every later step, including saving pages and stopping the refresh spinner.
     */
    private void renderData(JSONObject result) {
        try {
            if(result.has("bannerList")) {
                initBanner(result.getJSONArray("bannerList"));
            }
            if(result.has("course")) {
                JSONObject course = result.getJSONObject("course");
                String img = course.getString("img");
                String link = course.getString("link");
                // The course image shows only when both image and link are non-empty. Otherwise
                // the view keeps its earlier visibility.
                if(img.length() > 0 && link.length() > 0) {
                    LinearLayout pLayout = (LinearLayout)courseImageView.getParent();
                    ArrayList<Integer> imgInitParam = new ArrayList<Integer>();
                    // The parent's current width goes first, then 4 and 0, in the same three-value
                    // order that `setImgUrl` builds.
                    imgInitParam.add(pLayout.getWidth());
                    imgInitParam.add(4);
                    imgInitParam.add(0);
                    courseImageView.setImageURL(img, imgInitParam);
                    courseImageView.setVisibility(View.VISIBLE);
                    courseImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent wb = new Intent(getActivity(), WebActivity.class);
                            wb.putExtra("url", link);
                            startActivity(wb);
                        }
                    });
                }
            }

            initCategory(result.getJSONArray("category"));
            initNewRecommend(result.getJSONArray("newRecommend"));
            initAlbumRecommend(result.getJSONArray("albumRecommend"));
            initHotRecommend(result.getJSONArray("hotRecommend"));
            initWriterRecommend(result.getJSONArray("writerRecommend"));
            initAudioRecommend(result.getJSONArray("audioRecommend"));
            initRandRecommend(result.getJSONArray("randRecommend"));
            JSONObject sign;
            if(result.has("sign")) {
                sign = result.getJSONObject("sign");
            } else {
                sign = new JSONObject();
            }
            // An empty or missing "sign" object shows no dialog. Otherwise the dialog gets, in
            // order, the "num" value, the configured credit name and a streak text built from
            // "day".
            if(sign.length() > 0) {
                ArrayList<String> signData = new ArrayList<String>();
                signData.add(sign.getString("num"));
                signData.add(getConfig("CREDIT_NAME"));
                signData.add("连续登录" + sign.getString("day") + "天");
                SignDialog dialog = new SignDialog(mainActivity);
                dialog.create();
                dialog.setSignData(signData);
                dialog.show();
            }
            // Every key in "pages" is copied into `configs` as a string, overwriting older values,
            // and then saved. The "...PageTime" keys are not touched here.
            JSONObject pages = result.getJSONObject("pages");
            Iterator<String> keys = pages.keys();
            while (keys.hasNext()) {
                String currentKey = keys.next();
                String value = pages.getString(currentKey);
                configs.put(currentKey, value);
            }
            setPageConfig(configs);
            if(refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The banner shows the "src" of each entry in order. A tap at a position redirects using that
     * entry's "param" object, read from the same array when the tap happens.
     */
    private void initBanner(JSONArray bannerList) throws JSONException {
        List<String> bannerViews = new ArrayList<String>();
        for(int i = 0; i < bannerList.length(); i++) {
            bannerViews.add(bannerList.getJSONObject(i).getString("src"));
        }
        bannerLayout.setImageLoader(new GlideImageLoader());
        bannerLayout.setViewUrls(bannerViews);
        bannerLayout.setOnBannerItemClickListener(new BannerLayout.OnBannerItemClickListener() {
            @Override
            public void onItemClick(int position) {
                try {
                    handleFragmentRedirect(bannerList.getJSONObject(position).getJSONObject("param"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        ((LinearLayout)bannerLayout.getParent()).setVisibility(View.VISIBLE);
    }
    /**
     * Builds rows of three equal-width category cells, each 50 dp high with a 4 dp margin on every
     * side. Zero width with weight 1 splits each row into thirds. Each cell redirects as
     * "albumindex" with its category id.
     */
    private void initCategory(JSONArray category) throws JSONException {
        int elementMarginDp = 4;
        int dpSize = Common.dp2px(mainActivity, elementMarginDp);
        // Earlier rows are removed first, so a refresh replaces the grid and does not append to
        // it.
        categoryLayout.removeAllViews();
        for (int i = 0; i < category.length(); i+=3) {
            LinearLayout catWrap = new LinearLayout(mainActivity);
            catWrap.setOrientation(LinearLayout.HORIZONTAL);
            for(int k = 0; k < 3; k++) {
                JSONObject cat = category.getJSONObject(i + k);
                String categoryId = cat.getString("id");
                TextView tv = new TextView(mainActivity);

                LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(0,
                        Common.dp2px(mainActivity, 50),1);
                params.setMargins(dpSize, dpSize, dpSize, dpSize);
                tv.setLayoutParams(params);
                tv.setGravity(Gravity.CENTER);
                tv.setTextColor(Color.WHITE);
                tv.setText(cat.getString("name"));
                tv.setBackgroundResource(R.mipmap.cat_bg);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            JSONObject categoryLink = new JSONObject();
                            categoryLink.put("type", "albumindex");
                            categoryLink.put("id", categoryId);
                            handleFragmentRedirect(categoryLink);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                catWrap.addView(tv);
            }
            categoryLayout.addView(catWrap);
        }
    }
    /**
     * Fills one large tile (child 0) and two small tiles (row at child 1, cells 0 and 1). Tiles
     * with no matching entry or no "cover_image" are hidden with alpha 0 but stay in the layout.
     */
    private void initNewRecommend(JSONArray newRecommend) throws JSONException {
        setCommonAttr(newLayout);
        ArrayList<RelativeLayout> divs = new ArrayList<RelativeLayout>();
        divs.add(getTile(newLayout, 0));
        divs.add(getRowTile(newLayout, 0));
        divs.add(getRowTile(newLayout, 1));
        // Measured widths come from the last layout pass, so they are zero until the section has
        // been laid out once.
        int largeWidth = divs.get(0).getMeasuredWidth();
        int smallWidth = divs.get(1).getMeasuredWidth();
        for (int i = 0; i < divs.size(); i++) {
            RelativeLayout single = divs.get(i);
            JSONObject curRecommend = i < newRecommend.length()
                    ? newRecommend.getJSONObject(i) : null;
            if(curRecommend != null && curRecommend.has("cover_image")) {
                single.setAlpha(1.00f);
                // The key is chosen here, not the value. Tile 0 reads "cover_image", and tiles 1
                // and 2 read "cover_image1", while the presence check above tests only
                // "cover_image".
                String imgUrl = curRecommend.getString("cover_image"
                        .concat(i == 0 ? "" : "1"));

                // Large tile: width, 1, 0. Small tiles: their own width, 2, 15.
                setImgUrl(single, imgUrl,
                        i == 0 ? largeWidth : smallWidth, i == 0 ? 1 : 2, i == 0 ? 0 : 15);
                setTextView(single, "title", curRecommend.getString("title"));
                setTextView(single, "author", curRecommend.getString("author"));
                JSONObject obj = new JSONObject();
                obj.put("id", curRecommend.getString("pid"));
                obj.put("type", "albuminfo");
                single.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleFragmentRedirect(obj);
                    }
                });
            } else {
                single.setAlpha(0.00f);
            }
        }
    }
    /**
     * Five tiles: a large one at child 0 and a 2×2 grid of rows inside child 1. Each reads
     * "cover_image" and redirects as "albuminfo" with the entry's "pid".
     */
    private void initAlbumRecommend(JSONArray albumRecommend) throws JSONException {
        setCommonAttr(albumLayout);
        ArrayList<RelativeLayout> divs = new ArrayList<RelativeLayout>();
        divs.add(getTile(albumLayout, 0));
        divs.add(getTile(getGridRow(albumLayout, 0), 0));
        divs.add(getTile(getGridRow(albumLayout, 0), 1));
        divs.add(getTile(getGridRow(albumLayout, 1), 0));
        divs.add(getTile(getGridRow(albumLayout, 1), 1));
        int largeWidth = divs.get(0).getMeasuredWidth();
        int smallWidth = divs.get(1).getMeasuredWidth();
        for (int i = 0; i < 5; i++) {
            RelativeLayout single = divs.get(i);
            JSONObject curRecommend = i < albumRecommend.length()
                    ? albumRecommend.getJSONObject(i) : null;
            if(curRecommend != null && curRecommend.has("cover_image")) {
                single.setAlpha(1.00f);
                String imgUrl = curRecommend.getString("cover_image");

                // The small tiles pass margin 12, and the large tile passes 0. The second value is
                // 1 for all five tiles.
                setImgUrl(single, imgUrl,
                        i == 0 ? largeWidth : smallWidth, 1, i == 0 ? 0 : 12);
                setTextView(single, "title", curRecommend.getString("title"));
                setTextView(single, "author", curRecommend.getString("author"));
                JSONObject obj = new JSONObject();
                obj.put("id", curRecommend.getString("pid"));
                obj.put("type", "albuminfo");
                single.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleFragmentRedirect(obj);
                    }
                });
            } else {
                single.setAlpha(0.00f);
            }
        }
    }
    /**
     * Same three-tile shape, "cover_image1" key choice and image values as the new-release panel.
     */
    private void initHotRecommend(JSONArray hotRecommend) throws JSONException {
        setCommonAttr(hotLayout);
        ArrayList<RelativeLayout> divs = new ArrayList<RelativeLayout>();
        divs.add(getTile(hotLayout, 0));
        divs.add(getRowTile(hotLayout, 0));
        divs.add(getRowTile(hotLayout, 1));
        int largeWidth = divs.get(0).getMeasuredWidth();
        int smallWidth = divs.get(1).getMeasuredWidth();
        for (int i = 0; i < 3; i++) {
            RelativeLayout single = divs.get(i);
            JSONObject curRecommend = i < hotRecommend.length()
                    ? hotRecommend.getJSONObject(i) : null;
            if(curRecommend != null && curRecommend.has("cover_image")) {
                single.setAlpha(1.00f);
                String imgUrl = curRecommend.getString("cover_image"
                        .concat(i == 0 ? "" : "1"));

                setImgUrl(single, imgUrl,
                        i == 0 ? largeWidth : smallWidth, i == 0 ? 1 : 2, i == 0 ? 0 : 15);
                setTextView(single, "title", curRecommend.getString("title"));
                setTextView(single, "author", curRecommend.getString("author"));
                JSONObject obj = new JSONObject();
                obj.put("id", curRecommend.getString("pid"));
                obj.put("type", "albuminfo");
                single.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleFragmentRedirect(obj);
                    }
                });
            } else {
                single.setAlpha(0.00f);
            }
        }
    }
    /**
     * Four tiles that are direct children of the layout, all sized from tile 0's width with values
     * 3 and 0. They show only a title and redirect as "albumwriter".
     */
    private void initWriterRecommend(JSONArray writerRecommend) throws JSONException {
        setCommonAttr(writerLayout);
        ArrayList<RelativeLayout> divs = new ArrayList<RelativeLayout>();
        divs.add(getTile(writerLayout, 0));
        divs.add(getTile(writerLayout, 1));
        divs.add(getTile(writerLayout, 2));
        divs.add(getTile(writerLayout, 3));
        int largeWidth = divs.get(0).getMeasuredWidth();
        for (int i = 0; i < 4; i++) {
            RelativeLayout single = divs.get(i);
            JSONObject curRecommend = i < writerRecommend.length()
                    ? writerRecommend.getJSONObject(i) : null;
            if(curRecommend != null && curRecommend.has("cover_image")) {
                single.setAlpha(1.00f);
                String imgUrl = curRecommend.getString("cover_image");

                setImgUrl(single, imgUrl, largeWidth, 3, 0);
                setTextView(single, "title", curRecommend.getString("title"));
                JSONObject obj = new JSONObject();
                obj.put("id", curRecommend.getString("pid"));
                obj.put("type", "albumwriter");
                single.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleFragmentRedirect(obj);
                    }
                });
            } else {
                single.setAlpha(0.00f);
            }
        }
    }
    /**
     * Same four-tile layout as the writer panel, but a tap redirects with type "albumauthor".
     */
    private void initAudioRecommend(JSONArray audioRecommend) throws JSONException {
        setCommonAttr(audioLayout);
        ArrayList<RelativeLayout> divs = new ArrayList<RelativeLayout>();
        divs.add(getTile(audioLayout, 0));
        divs.add(getTile(audioLayout, 1));
        divs.add(getTile(audioLayout, 2));
        divs.add(getTile(audioLayout, 3));
        int largeWidth = divs.get(0).getMeasuredWidth();
        for (int i = 0; i < 4; i++) {
            RelativeLayout single = divs.get(i);
            JSONObject curRecommend = i < audioRecommend.length()
                    ? audioRecommend.getJSONObject(i) : null;
            if(curRecommend != null && curRecommend.has("cover_image")) {
                single.setAlpha(1.00f);
                String imgUrl = curRecommend.getString("cover_image");

                setImgUrl(single, imgUrl, largeWidth, 3, 0);
                setTextView(single, "title", curRecommend.getString("title"));
                JSONObject obj = new JSONObject();
                obj.put("id", curRecommend.getString("pid"));
                obj.put("type", "albumauthor");
                single.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleFragmentRedirect(obj);
                    }
                });
            } else {
                single.setAlpha(0.00f);
            }
        }
    }
    /**
     * Four tiles sized from tile 0's width with values 1 and 0. A tap redirects as "albuminfo".
     * This panel's reload uses type "like" and the "linkInfoPage" config key.
     */
    private void initRandRecommend(JSONArray randRecommend) throws JSONException {
        setCommonAttr(randLayout);
        ArrayList<RelativeLayout> divs = new ArrayList<RelativeLayout>();
        divs.add(getTile(randLayout, 0));
        divs.add(getTile(randLayout, 1));
        divs.add(getTile(randLayout, 2));
        divs.add(getTile(randLayout, 3));
        int largeWidth = divs.get(0).getMeasuredWidth();
        for (int i = 0; i < 4; i++) {
            RelativeLayout single = divs.get(i);
            JSONObject curRecommend = i < randRecommend.length()
                    ? randRecommend.getJSONObject(i) : null;
            if(curRecommend != null && curRecommend.has("cover_image")) {
                String imgUrl = curRecommend.getString("cover_image");

                setImgUrl(single, imgUrl, largeWidth, 1, 0);
                setTextView(single, "title", curRecommend.getString("title"));
                single.setAlpha(1.00f);

                JSONObject obj = new JSONObject();
                obj.put("id", curRecommend.getString("pid"));
                obj.put("type", "albuminfo");
                single.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleFragmentRedirect(obj);
                    }
                });
            } else {
                single.setAlpha(0.00f);
            }
        }
    }
    /**
     * Direct child at `order`. The cast fails if the XML puts anything other than a
     * `RelativeLayout` there.
     */
    private RelativeLayout getTile(LinearLayout parent, int order) {
        return (RelativeLayout) parent.getChildAt(order);
    }
    /**
     * Child `order` of the `LinearLayout` that sits at index 1, the row that holds the small
     * tiles.
     */
    private RelativeLayout getRowTile(LinearLayout parent, int order) {
        return (RelativeLayout) ((LinearLayout)(parent.getChildAt(1))).getChildAt(order);
    }
    /**
     * Row `order` of the grid `LinearLayout` at index 1, used for the 2×2 album block.
     */
    private LinearLayout getGridRow(LinearLayout parent, int order) {
        LinearLayout grid = (LinearLayout) parent.getChildAt(1);
        return (LinearLayout) grid.getChildAt(order);
    }
    /**
     * Packs width, `subWidth` and margin into a list in that order for the tile's `HomeImageView`
     * tagged "thumb". A tile without that tag would give a null view here.
     */
    private void setImgUrl(RelativeLayout parent, String url, int width, int subWidth, int margin) {
        ArrayList<Integer> imgInitParam = new ArrayList<Integer>();
        imgInitParam.add(width);
        imgInitParam.add(subWidth);
        imgInitParam.add(margin);
        HomeImageView iv = parent.findViewWithTag("thumb");
        iv.setImageURL(url, imgInitParam);
    }
    /**
     * The tile's text views are found by tag ("title", "author"). The writer, audio and random
     * panels set only "title".
     */
    private void setTextView(RelativeLayout parent, String tag, String text) {
        TextView tv = parent.findViewWithTag(tag);
        tv.setText(text);
    }
    /**
     * Shows the section's wrapper and its header, then routes clicks on the header's second child
     * (index 1) to `onClick`. That child's id must be one of the "...LayoutLoop" cases for the tap
     * to reload anything.
     */
    private void setCommonAttr(LinearLayout parent) {
        LinearLayout wrapper = (LinearLayout) parent.getParent();
        LinearLayout header = (LinearLayout) wrapper.getChildAt(0);
        wrapper.setVisibility(View.VISIBLE);
        header.setVisibility(View.VISIBLE);
        View reloadButton = header.getChildAt(1);
        reloadButton.setOnClickListener(this);
    }
    /**
     * An empty stored string yields an empty config, so every page falls back to "1". Text that is
     * not valid JSON throws, and `getData` catches that.
     */
    private JSONObject getPageConfig() throws JSONException {
        String config = getData("homeConfig");
        JSONObject pageConfig;
        if(config.length() > 0) {
            pageConfig = new JSONObject(config);
        } else {
            pageConfig = new JSONObject();
        }
        return pageConfig;
    }
    private void setPageConfig(JSONObject obj) {
        putData("homeConfig", obj.toString());
    }
    /**
     * Dispatches by view id. Ids with no matching case, such as a reload button given another id,
     * do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scanning_qr:
                // The request code and explanation text are passed to `requestPermissions`, which
                // reports through `granted` or `denied`.
                int permissionCode = 1014;
                String title = "APP请求获取相机的权限用于对二维码的扫码，您可以点击“确定”按钮以便继续操作，或者“取消”按钮。";
                FunctionCallback.onCallback callback = new FunctionCallback.onCallback() {
                    @Override
                    public void granted() {
                        handler.sendEmptyMessage(2);
                    }

                    @Override
                    public void denied() {
                        alertMessage("权限申请", "为保证您正常“扫一扫”功能，请前往" +
                                "系统设置->“权限”->“相机”，然后开启相机权限。",
                                "去设置", "", "取消", new Function<Object, Object>() {
                                    @Override
                                    public Object apply(Object o) {
                                        // "first" marks the first button ("去设置"), which opens this
                                        // app's system settings page. The flag starts it in a new
                                        // task.
                                        if (o.toString().equals("first")) {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                        }
                                        return null;
                                    }
                                });
                    }
                };
                requestPermissions(new String[]{Manifest.permission.CAMERA}, permissionCode, title, callback);
                break;
            case R.id.searchKeyword:
                launcher.launch(new Intent(mainActivity, SearchActivity.class));
                break;
            case R.id.userCenter:
                doUserCenter();
                break;
            case R.id.shareBtn:
                // The share view is given an empty JSON object, not page data.
                ShareView shareView = new ShareView(this.getActivity(), new JSONObject());
                shareView.show();
                break;
            // Each reload asks for its panel's stored page. After an hour that is "", and the
            // reply's "page" then replaces the stored value.
            case R.id.newLayoutLoop:
                ArrayList<String> newData = new ArrayList<String>();
                try {
                    newData.add("new");
                    newData.add(getPageParam("newPage"));
                    getRecommend(newData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.albumLayoutLoop:
                ArrayList<String> albumData = new ArrayList<String>();
                try {
                    albumData.add("album");
                    albumData.add(getPageParam("albumPage"));
                    getRecommend(albumData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.hotLayoutLoop:
                ArrayList<String> hotData = new ArrayList<String>();
                try {
                    hotData.add("hot");
                    hotData.add(getPageParam("hotPage"));
                    getRecommend(hotData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.audioLayoutLoop:
                ArrayList<String> audioData = new ArrayList<String>();
                try {
                    audioData.add("audio");
                    audioData.add(getPageParam("audioPage"));
                    getRecommend(audioData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.writerLayoutLoop:
                ArrayList<String> writerData = new ArrayList<String>();
                try {
                    writerData.add("writer");
                    writerData.add(getPageParam("writerPage"));
                    getRecommend(writerData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.randLayoutLoop:
                ArrayList<String> linkInfoData = new ArrayList<String>();
                try {
                    linkInfoData.add("like");
                    linkInfoData.add(getPageParam("linkInfoPage"));
                    getRecommend(linkInfoData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

        }
    }
    /**
     * `param` holds the panel type at index 0 and the page at index 1. The reply must carry a
     * "recommend" array and a "page" string, or nothing is redrawn or saved.
     */
    private void getRecommend(ArrayList<String> param) {
        ArrayList<List<String>> params = new ArrayList<>();
        params.add(new ArrayList<String>() {
            {
                add("type");
                add(param.get(0));
            }
        });
        params.add(new ArrayList<String>() {
            {
                add("page");
                add(param.get(1));
            }
        });
        params.add(new ArrayList<String>() {
            {
                add("userId");
                add(getUserId());
            }
        });
        request("Home/recommend", params, new Function<Object, Object>() {
            @Override
            public Object apply(Object o) {
                try {
                    JSONArray recommend = ((JSONObject) o).getJSONArray("recommend");
                    String page = ((JSONObject) o).getString("page");
                    String type = param.get(0);
                    // Each type redraws its own panel and stores the returned page plus the
                    // current time in seconds. That time restarts the one-hour window in
                    // `getPageParam`. Unknown types change nothing but still save the current
                    // `configs`.
                    switch (type) {
                        case "new":
                            initNewRecommend(recommend);
                            configs.put("newPage", page);
                            configs.put("newPageTime", getCurrentTimeStamp());
                            break;
                        case "album":
                            initAlbumRecommend(recommend);
                            configs.put("albumPage", page);
                            configs.put("albumPageTime", getCurrentTimeStamp());
                            break;
                        case "hot":
                            initHotRecommend(recommend);
                            configs.put("hotPage", page);
                            configs.put("hotPageTime", getCurrentTimeStamp());
                            break;
                        case "writer":
                            initWriterRecommend(recommend);
                            configs.put("writerPage", page);
                            configs.put("writerPageTime", getCurrentTimeStamp());
                            break;
                        case "audio":
                            initAudioRecommend(recommend);
                            configs.put("audioPage", page);
                            configs.put("audioPageTime", getCurrentTimeStamp());
                            break;
                        case "like":
                            initRandRecommend(recommend);
                            configs.put("linkInfoPage", page);
                            configs.put("linkInfoPageTime", getCurrentTimeStamp());
                            break;

                    }
                    // Saves all of `configs`, so the other panels' page values are written again
                    // unchanged.
                    setPageConfig(configs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }
}
