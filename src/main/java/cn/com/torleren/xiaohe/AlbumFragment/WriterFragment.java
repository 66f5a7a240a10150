/*
 * Shows a writer's profile and albums, paged from "Album/writer" using the id argument.
 * onCreateView resets the list state and sends page 1, then sets up the recycler and
 * scroll-triggered paging. The page-1 reply fills in the title, image, share data and a
 * description split to fit beside the image, with any overflow shown below. isOver blocks requests
 * while one is in flight and marks the last page.
 */
package cn.com.torleren.xiaohe.AlbumFragment;

import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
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
import cn.com.torleren.xiaohe.View.ShareView;
import cn.com.torleren.xiaohe.View.WebImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WriterFragment  extends BaseFragment implements View.OnClickListener {

    private JSONArray albums = new JSONArray();
    private String id;
    private RecyclerView recycler;
    private NestedScrollView scrollView;
    private AlbumAdapter albumAdapter;
    private LinearLayout rightLinear;
    private JSONObject share;
    private int page=1, pageSize =20;
    private Boolean isOver =false;
    /**
     * Key/value pairs for the request, with the page pair at index 1.
     */
    private ArrayList param = new ArrayList();
    private TextView bottomText;

    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.author_fragment, container, false);
        ((TextView)currentView.findViewById(R.id.appTitle)).setText("作品信息");
        currentView.findViewById(R.id.historyBack).setOnClickListener(this);
        currentView.findViewById(R.id.shareBtn).setOnClickListener(this);
        recycler = currentView.findViewById(R.id.recycler);
        scrollView = currentView.findViewById(R.id.scrollView);
        rightLinear =  currentView.findViewById(R.id.rightLinear);
        bottomText = currentView.findViewById(R.id.bottomText);
        MainActivity cnt = (MainActivity) getActivity();
        cnt.initTabActive(3);
        Bundle bundle = getArguments();
        // Without arguments the id is "0".
        id = bundle==null?"0":bundle.getString("id");
        // The instance outlives its view on the back stack: a view made again starts the list
        // afresh instead of appending page 1 to the albums shown before.
        albums = new JSONArray();
        page = 1;
        // Emptied so that loadData's page-1 branch adds exactly three pairs.
        param = new ArrayList();
        loadData();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(cnt);
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        recycler.setLayoutManager(linearLayoutManager);
        recycler.setHasFixedSize(true);
        recycler.setNestedScrollingEnabled(false);
        albumAdapter = new AlbumAdapter(cnt, albums);
        recycler.setAdapter(albumAdapter);
        albumAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener(){
            @Override
            public void onItemClick(View view, JSONObject data){
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", data.getString("aid"));
                    Fragment fragment = new AlbumDetailFragment();
                    fragment.setArguments(bundle);
                    redirect(fragment);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                ViewGroup row = (ViewGroup) recycler.getChildAt(0);
                if(row == null){
                    return;
                }
                int rowHeight = row.getChildAt(0).getMeasuredHeight();
                // Fires when the viewport bottom is within three rows of the content's end, the
                // same rule SearchFragment uses.
                if (rowHeight*3 + scrollY + v.getMeasuredHeight() > (v.getChildAt(0)).getMeasuredHeight())
                {
                    if (isOver) return;
                    // Set before sending so that repeated scroll events send only one request; the
                    // reply sets it again from the row count.
                    isOver = true;
                    page+=1;
                    loadData();
                }
            }
        });
        return currentView;
    }

    private void loadData(){
        // Page 1 appends the id, page and pageSize pairs in that order, which puts the page pair
        // at index 1 for the later set.
        if(page==1) {
            param.add(new ArrayList<String>() {{
                add("id");
                add(id);
            }});
            param.add(new ArrayList<String>() {{
                add("page");
                add("" + page);
            }});
            param.add(new ArrayList<String>() {{
                add("pageSize");
                add("" + pageSize);
            }});
        }else{
            param.set(1, new ArrayList<String>(){{add("page");add(""+page);}});
        }
        request("Album/writer", param, new Function() {
            @Override
            public Object apply(Object response) {
                try {
                    JSONObject result = (JSONObject) response;
                    // Header data is applied only from the first page's reply.
                    if(page==1) {
                        share = result.getJSONObject("share");
                        JSONObject writer = result.getJSONObject("writer");
                        LinearLayout authorInfo = currentView.findViewById(R.id.authorInfo);
                        ((TextView) currentView.findViewById(R.id.appTitle)).setText(writer.getString("writer_name") + "作品");
                        WebImageView imageView = (WebImageView) authorInfo.getChildAt(0);
                        imageView.setImageURL(writer.getString("writer_image"));
                        // The description is fitted to the image's current height.
                        setDescription(writer.getString("description"), imageView.getHeight());
                    }
                    // When the "albums" value's text is empty, no rows are added; otherwise the
                    // value must parse as an array, or the exception is logged and nothing
                    // changes.
                    JSONArray data = result.getString("albums").length() == 0 ? new JSONArray() : result.getJSONArray("albums");
                    for (int i = 0; i < data.length(); i++) {
                        albums.put(data.getJSONObject(i));
                    }
                    albumAdapter.notifyDataSetChanged();
                    // A short page, for example 5 of 20 rows, ends the paging; a full page of 20
                    // allows another load.
                    isOver = data.length()<pageSize;
                    albumAdapter.setIsOver(isOver);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    private void setDescription(String text, int imageHeight){
        if(text.equals(""))return;
        int viewWidth=rightLinear.getWidth();
        TextView textView = createTextView(text);
        rightLinear.addView(textView);
        // The paint comes from a TextView made by createTextView, so the measured lines match how
        // they will be drawn.
        StaticLayout staticLayout = new StaticLayout(text, textView.getPaint(), viewWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        int lineCount = staticLayout.getLineCount();
        // Integer division rounds down, so a partly fitting line moves below the image.
        int allowLineCount = imageHeight*lineCount/staticLayout.getHeight();
        if(lineCount>allowLineCount) {
            rightLinear.removeAllViews();
            for(int i = 0;i<allowLineCount;i++){
                TextView tempView = createTextView(text.substring(staticLayout.getLineStart(i),staticLayout.getLineEnd(i)));
                rightLinear.addView(tempView);
            }
            bottomText.setVisibility(View.VISIBLE);
            // Valid because allowLineCount is below lineCount in this branch.
            bottomText.setText(text.substring(staticLayout.getLineStart(allowLineCount)));
        }
    }

    private TextView createTextView(String text){
        TextView textView = new TextView(currentContext);
        textView.setText(text);
        // The single-argument setTextSize is in sp.
        textView.setTextSize(13);
        return textView;
    }

    public void onClick(View view) {
        // Ids other than these two are ignored.
        switch (view.getId()){
            case R.id.historyBack:{
                historyBack();
                break;
            }case R.id.shareBtn:{
                new ShareView(getActivity(), share).show();
                break;
            }
        }
    }
}
