/*
 * Shows search results for a keyword and a field code ("belong") in two tabs: albums (type 0) and
 * the av list (type 1). Both tabs are filled page by page from the "Search/index" request.
 * onCreateView resets the paging state, wires up the views and loads album page 1; the av tab
 * loads its first page only when it is first opened. Scrolling near the bottom of the shared
 * scroll view requests the next page for whichever tab is showing, and the IsOver flags also act
 * as an in-flight guard. A new search returned by SearchActivity rebuilds both adapters and starts
 * over.
 */
package cn.com.torleren.xiaohe.AlbumFragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.arch.core.util.Function;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.Adapter.AlbumAdapter;
import cn.com.torleren.xiaohe.Adapter.AvAdapter;
import cn.com.torleren.xiaohe.Adapter.BaseAdapter;
import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.MainActivity;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.SearchActivity;
import cn.com.torleren.xiaohe.Util.GlideImageLoader;
import cn.com.torleren.xiaohe.View.ShareView;

import com.yyydjk.library.BannerLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment  extends BaseFragment implements View.OnClickListener {

    private TextView initAlbum, initAv;
    private String belong, title;
    private JSONObject share;
    private AlbumAdapter albumAdapter;
    private AvAdapter avAdapter;
    /**
     * The adapters hold these arrays by reference and rows are appended with put, so replacing an
     * array also requires building a new adapter, as onActivityResult does.
     */
    private JSONArray albums = new JSONArray(), avs = new JSONArray(), bannerList = new JSONArray();
    private RecyclerView albumRecycler, avRecycler;
    private BannerLayout banner;
    /**
     * type 0 means the album tab is showing and 1 the av tab. Each page size of 20 is also the
     * threshold used to decide that a reply was the last page.
     */
    private int albumPage=1, albumPageSize = 20, avPage=1, avPageSize=20, type=0;
    /**
     * True while a next-page request is in flight, or once a reply returned fewer rows than the
     * page size. While it is set, the scroll listener loads nothing more.
     */
    private Boolean albumIsOver = false, avIsOver = false;
    private MainActivity cnt;
    /**
     * Request parameters as key/value pairs, with the page pair at index 2. The list object's
     * identity also tells a reply which tab it belongs to.
     */
    private ArrayList<List<String>> albumParam = new ArrayList<>(), avParam = new ArrayList<>();
    private NestedScrollView scrollView;
    /**
     * Whether the av tab has requested its first page for the current search.
     */
    private Boolean avIsInit =false;

    /**
     * Every paging field is reset here because the fragment instance can outlive its view.
     * initView must run before the recycler setup, because it finds both recyclers and sets cnt.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.album_search_fragment, container, false);
        currentView.findViewById(R.id.shareBtn).setOnClickListener(this);
        // Arguments are required and must carry "belong" and "title"; without a bundle this line
        // throws.
        Bundle bundle = getArguments();
        belong = bundle.getString("belong");
        title = bundle.getString("title");
        albums = new JSONArray();
        avs = new JSONArray();
        bannerList = new JSONArray();
        albumPage = 1;
        avPage = 1;
        albumIsOver = false;
        avIsOver = false;
        type = 0;
        avIsInit = false;
        initView();
        initAlbumRecycler();
        initAvRecycler();
        loadAlbumData();
        return currentView;
    }

    /**
     * Builds a fresh adapter over whatever albums currently references, so it has to be called
     * again whenever albums is replaced.
     */
    private void initAlbumRecycler(){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(cnt);
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        albumRecycler.setLayoutManager(linearLayoutManager);
        albumRecycler.setHasFixedSize(true);
        // Nested scrolling is off so that the outer NestedScrollView does the scrolling, and its
        // listener drives the paging.
        albumRecycler.setNestedScrollingEnabled(false);
        albumAdapter = new AlbumAdapter(cnt, albums);
        albumRecycler.setAdapter(albumAdapter);
        albumRecycler.setVisibility(View.VISIBLE);
        albumAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener(){
            @Override
            public void onItemClick(View view, JSONObject data){
                try {
                    Bundle bundle = new Bundle();
                    // Album rows carry "aid", which the detail fragment receives as "id".
                    bundle.putString("id", data.getString("aid"));
                    Fragment fragment = new AlbumDetailFragment();
                    fragment.setArguments(bundle);
                    redirect(fragment);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    private void initAvRecycler(){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(cnt);
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        avRecycler.setLayoutManager(linearLayoutManager);
        avRecycler.setHasFixedSize(true);
        avRecycler.setNestedScrollingEnabled(false);
        avAdapter = new AvAdapter(cnt, avs);
        avRecycler.setAdapter(avAdapter);
        // The av list starts hidden; changeTab(1) shows it.
        avRecycler.setVisibility(View.GONE);
        avAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener(){
            @Override
            public void onItemClick(View view, JSONObject data){
                try {
                    // If any of the three keys is missing from the row, the exception is logged
                    // and the click does nothing.
                    redirectAv(data.getString("av_format"), data.getString("av_id"), data.getString("aid"));
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initView(){
        ((TextView)currentView.findViewById(R.id.appTitle)).setText("搜索结果");
        ((TextView)currentView.findViewById(R.id.spinner)).setText(belong.equals("1")?"人名":(belong.equals("2")?"班级":"标题"));
        ((TextView)currentView.findViewById(R.id.searchKeyword)).setText(title);
        banner = currentView.findViewById(R.id.banner);
        banner.setOnBannerItemClickListener(new BannerLayout.OnBannerItemClickListener() {
            @Override
            public void onItemClick(int position) {
                try {
                    // Positions index bannerList, which is filled from the first album page of the
                    // reply. The row's "url" object is passed to handleFragmentRedirect.
                    handleFragmentRedirect(bannerList.getJSONObject(position).getJSONObject("url"));
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
        albumRecycler = currentView.findViewById(R.id.albumRecycler);
        avRecycler = currentView.findViewById(R.id.avRecycler);
        currentView.findViewById(R.id.historyBack).setOnClickListener(this);
        currentView.findViewById(R.id.searchArea).setOnClickListener(this);
        initAlbum = currentView.findViewById(R.id.initAlbum);
        initAv = currentView.findViewById(R.id.initAv);
        initAlbum.setOnClickListener(this);
        initAv.setOnClickListener(this);
        scrollView = currentView.findViewById(R.id.scrollView);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                int rowHeight;
                if(type==0) {
                    ViewGroup row = (ViewGroup) albumRecycler.getChildAt(0);
                    // No row is attached yet (the list is empty or not yet laid out), so there is
                    // nothing to measure.
                    if(row == null){
                        return;
                    }
                    rowHeight = row.getChildAt(0).getMeasuredHeight();
                }else{
                    ViewGroup row = (ViewGroup) avRecycler.getChildAt(0);
                    if(row == null){
                        return;
                    }
                    rowHeight = row.getChildAt(0).getMeasuredHeight();

                }
                // Loads more when the bottom of the viewport is within three rows of the content's
                // end. For example, with a row height of 100, a viewport of 800 and content of
                // 2000, this fires once scrollY passes 900.
                if (rowHeight*3 + scrollY + v.getMeasuredHeight() > (v.getChildAt(0)).getMeasuredHeight())
                {
                    if(type==0) {
                        if (albumIsOver) return;
                        // The flag is set before sending so that further scroll events don't send
                        // duplicate requests. The reply sets it again from the row count.
                        albumIsOver = true;
                        albumPage += 1;
                        loadAlbumData();
                    }else{
                        if (avIsOver) return;
                        avIsOver = true;
                        avPage += 1;
                        loadAvData();
                    }
                }
            }
        });
        // The host must be a MainActivity. cnt is assigned here, before initAlbumRecycler and
        // initAvRecycler pass it to their layout managers and adapters.
        cnt = (MainActivity) getActivity();
        cnt.initTabActive(3);
    }

    private void loadAlbumData(){
        // Page 1 builds a new list object, so replies still arriving for the previous list fail
        // the identity check in initRequest.
        if(albumPage==1) {
            albumParam = new ArrayList<>();
            albumParam.add(new ArrayList<String>(){{add("belong");add(belong);}});
            albumParam.add(new ArrayList<String>(){{add("search");add(title);}});
            albumParam.add(new ArrayList<String>(){{add("page");add(""+albumPage);}});
            albumParam.add(new ArrayList<String>(){{add("pageSize");add(""+albumPageSize);}});
            albumParam.add(new ArrayList<String>(){{add("type");add("0");}});
            // The user id is read only when page 1 is built; later pages reuse it.
            albumParam.add(new ArrayList<String>(){{add("userId");add(getUserId());}});
        }else{
            // Only the page pair is replaced, which keeps the keyword, field, type and user id of
            // the current search.
            albumParam.set(2, new ArrayList<String>(){{add("page");add(""+albumPage);}});
        }
        initRequest(albumParam);
    }

    private void loadAvData(){
        if(avPage==1) {
            avParam = new ArrayList<>();
            avParam.add(new ArrayList<String>(){{add("belong");add(belong);}});
            avParam.add(new ArrayList<String>(){{add("search");add(title);}});
            avParam.add(new ArrayList<String>(){{add("page");add(""+avPage);}});
            avParam.add(new ArrayList<String>(){{add("pageSize");add(""+avPageSize);}});
            avParam.add(new ArrayList<String>(){{add("type");add("1");}});
            avParam.add(new ArrayList<String>(){{add("userId");add(getUserId());}});
        }else{
            avParam.set(2, new ArrayList<String>(){{add("page");add(""+avPage);}});
        }
        initRequest(avParam);
    }

    /**
     * The same handler serves both tabs. The list that receives the rows is the tab the request was
     * sent for, whichever tab shows when the reply comes.
     */
    private void initRequest(ArrayList list){
        // The tab is fixed at send time by identity, so switching tabs while waiting doesn't
        // redirect the rows.
        final int sentType = list == avParam ? 1 : 0;
        request("Search/index", list, new Function() {
            @Override
            public Object apply(Object response) {
                try {
                    // A reply to an earlier search (its parameters were built afresh since) is dropped.
                    if (list != albumParam && list != avParam) return null;
                    JSONObject result = (JSONObject) response;
                    if(result.has("share"))
                        share = result.getJSONObject("share");
                    // The banner is refreshed only from the first album page, so av replies and
                    // later pages leave it alone.
                    if(albumPage==1&&sentType==0){
                        bannerList = result.getJSONArray("bannerlist");
                        List<String> bannerUrlList = new ArrayList();
                        for(int i=0;i<bannerList.length();i++){
                            bannerUrlList.add(bannerList.getJSONObject(i).getString("src"));
                        }
                        banner.setImageLoader(new GlideImageLoader());
                        banner.setViewUrls(bannerUrlList);
                        banner.setVisibility(View.VISIBLE);
                    }
                    // Both tabs read the "albums" key, because the request's type pair is what
                    // selects the content.
                    JSONArray data = result.getJSONArray("albums");
                    if(sentType==0) {
                        for (int i = 0; i < data.length(); i++) {
                            albums.put(data.getJSONObject(i));
                        }
                        albumAdapter.notifyDataSetChanged();
                        // A full page of 20 leaves the flag false, so scrolling may load more. A
                        // page of, for example, 7 rows sets it true and stops further loads.
                        albumIsOver = data.length()<albumPageSize;
                        albumAdapter.setIsOver(albumIsOver);
                    }else{
                        for (int i = 0; i < data.length(); i++) {
                            avs.put(data.getJSONObject(i));
                        }
                        avAdapter.notifyDataSetChanged();
                        avIsOver = data.length()<avPageSize;
                        avAdapter.setIsOver(avIsOver);
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * Request code 1 comes from the search area. A new belong and title reset every counter and
     * flag. The arrays are replaced and the adapters rebuilt over them, then album page 1 is
     * loaded, which builds a new albumParam.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 1:{
                if(resultCode== Activity.RESULT_OK) {
                    if (data != null) {
                        belong = data.getStringExtra("belong");
                        title = data.getStringExtra("title");
                        albumPage = 1;
                        avPage=1;
                        avIsOver = false;
                        albumIsOver = false;
                        albumAdapter.setIsOver(false);
                        avIsInit =false;
                        avAdapter.setIsOver(false);
                        ((TextView)currentView.findViewById(R.id.spinner)).setText(belong.equals("1")?"人名":(belong.equals("2")?"班级":"标题"));
                        ((TextView)currentView.findViewById(R.id.searchKeyword)).setText(title);
                        // Switching back to the album tab happens before the reload, so the first
                        // replies land in the visible list.
                        changeTab(0);
                        albums = new JSONArray();
                        avs = new JSONArray();
                        initAlbumRecycler();
                        initAvRecycler();
                        loadAlbumData();
                    }
                }
                break;
            }
        }
    }
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.historyBack: {
                historyBack();
                break;
            }
            case R.id.initAlbum:{
                changeTab(0);
                break;
            }
            case R.id.initAv:{
                changeTab(1);
                // Only the first opening per search loads page 1; later openings just switch
                // visibility.
                if(!avIsInit) {
                    avIsInit = true;
                    loadAvData();
                }
                break;
            }
            case R.id.searchArea:{
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("belong", belong);
                intent.putExtra("title", title);
                // The new keyword and field come back through onActivityResult with request code
                // 1.
                startActivityForResult(intent, 1);
                break;
            }
            case R.id.shareBtn:{
                // share stays null until a reply has carried a "share" object.
                new ShareView(getActivity(), share).show();
                break;
            }
            default:{}
        }

    }

    /**
     * Changes only the highlight and visibility; loading is left to the callers.
     */
    private void changeTab(int type){
        this.type = type;
        initAv.setBackgroundResource(type==1?R.color.colorPrimary:R.color.white);
        initAlbum.setBackgroundResource(type==1?R.color.white:R.color.colorPrimary);
        albumRecycler.setVisibility(type==1?View.GONE:View.VISIBLE);
        avRecycler.setVisibility(type==1?View.VISIBLE:View.GONE);
    }
}
