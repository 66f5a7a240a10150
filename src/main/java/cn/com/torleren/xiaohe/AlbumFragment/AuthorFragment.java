/*
 * Shows an author's profile and a paged list of their albums inside one NestedScrollView. loadData
 * requests Album/author for the current page. The first reply also fills the title, avatar,
 * description and share data, and every reply appends its albums to the array the adapter shows.
 * Scrolling near the bottom raises page and loads the next one, guarded by isOver, which each
 * reply resets from how many albums came back. Tapping an album opens AlbumDetailFragment for its
 * aid.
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

/**
 * 作者详情
 */
public class AuthorFragment extends BaseFragment implements View.OnClickListener {

    private String id;
    private LinearLayout rightLinear;
    private TextView bottomText;
    private RecyclerView recycler;
    private NestedScrollView scrollView;
    private AlbumAdapter albumAdapter;
    private JSONObject share;
    /**
     * Backing array shared with the adapter; each page is appended to it in place.
     */
    private JSONArray albums = new JSONArray();
    private int page = 1;
    private int pageSize = 20;
    /**
     * True while a page is loading or once the last page has arrived; either way it blocks further
     * loads.
     */
    private Boolean isOver = false;
    /**
     * Request pairs for Album/author; loadData relies on the page pair sitting at index 1.
     */
    private ArrayList param = new ArrayList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.author_fragment, container, false);
        ((TextView) currentView.findViewById(R.id.appTitle)).setText("作品信息");
        currentView.findViewById(R.id.historyBack).setOnClickListener(this);
        currentView.findViewById(R.id.shareBtn).setOnClickListener(this);

        recycler = currentView.findViewById(R.id.recycler);
        scrollView = currentView.findViewById(R.id.scrollView);
        rightLinear = currentView.findViewById(R.id.rightLinear);
        bottomText = currentView.findViewById(R.id.bottomText);
        MainActivity mActivity = (MainActivity) getActivity();
        mActivity.initTabActive(3);

        Bundle param = getArguments();
        // Missing arguments give "0", while arguments without an id give null.
        this.id = param == null ? "0" : param.getString("id");
        // The instance outlives its view on the back stack: a view made again starts the list
        // afresh instead of appending page 1 to the albums shown before.
        albums = new JSONArray();
        page = 1;
        this.param = new ArrayList();

        loadData();

        LinearLayoutManager layout = new LinearLayoutManager(mActivity);
        layout.setSmoothScrollbarEnabled(true);
        recycler.setLayoutManager(layout);
        recycler.setHasFixedSize(true);
        // Disabled so the outer NestedScrollView does the scrolling, and the listener below pages
        // on its offset.
        recycler.setNestedScrollingEnabled(false);
        albumAdapter = new AlbumAdapter(mActivity, albums);
        recycler.setAdapter(albumAdapter);

        albumAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data) {
                try {
                    Bundle param = new Bundle();
                    param.putString("id", data.getString("aid"));
                    AlbumDetailFragment albumDetailFragment = new AlbumDetailFragment();
                    albumDetailFragment.setArguments(param);
                    redirect(albumDetailFragment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The first row's first child gives the row height. This loads ahead when fewer
                // than three rows remain below the viewport. For example, scrollY 1000, row 200
                // and viewport 800 give 2400, which is above a content height of 2300, so it
                // triggers. Before any row is laid out there is no child, and with no albums the
                // first child is the footer (a LinearLayout), so the row is read as a ViewGroup.
                ViewGroup childView = (ViewGroup) recycler.getChildAt(0);
                if (childView == null) return;
                if (scrollY + childView.getChildAt(0).getMeasuredHeight() * 3 + nestedScrollView.getMeasuredHeight() > nestedScrollView.getChildAt(0).getMeasuredHeight() && !isOver) {
                    // Set before the request so further scroll events do not start another page;
                    // the reply sets it again from the page size.
                    isOver = true;
                    page++;
                    loadData();
                }
            }
        });
        return currentView;
    }

    private void loadData() {
        // On page 1 the pairs go in as id, page, pageSize; later pages swap only index 1, so page
        // 3 sends ["page","3"] with the same id and size.
        if (this.page == 1) {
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
        } else {
            param.set(1, new ArrayList<String>() {{
                add("page");
                add("" + page);
            }});
        }
        request("Album/author", param, new Function() {
            @Override
            public Object apply(Object input) {
                try {
                    JSONObject data = (JSONObject) input;
                    // Only the first page carries profile and share data into the view.
                    if (page == 1) {
                        share = data.getJSONObject("share");
                        JSONObject reader = data.getJSONObject("reader");
                        LinearLayout authorInfo = currentView.findViewById(R.id.authorInfo);
                        ((TextView) currentView.findViewById(R.id.appTitle)).setText(reader.getString("reader_name") + "作品");
                        WebImageView avatar = (WebImageView) authorInfo.getChildAt(0);
                        avatar.setImageURL(reader.getString("reader_image"));
                        // The avatar's current height limits how many description lines sit beside
                        // it.
                        setDescription(reader.getString("description"), avatar.getHeight());
                    }
                    JSONArray albumArr = data.getJSONArray("albums");
                    for (int i = 0; i < albumArr.length(); i++) {
                        albums.put(albumArr.getJSONObject(i));
                    }
                    albumAdapter.notifyDataSetChanged();
                    // A short page ends paging: with pageSize 20, a reply of 20 albums leaves it
                    // open and one of 7 closes it.
                    isOver = albumArr.length() < pageSize;
                    albumAdapter.setIsOver(isOver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * Splits the description so the part beside the avatar fills its height and the rest flows
     * into bottomText below.
     */
    private void setDescription(String description, int avatarHeight) {
        if (description.equals("")) {
            return;
        }
        int width = rightLinear.getWidth();
        TextView fullTextView = createTextView(description);
        rightLinear.addView(fullTextView);
        StaticLayout sl = new StaticLayout(description, fullTextView.getPaint(), width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        int lineCount = sl.getLineCount();
        int height = sl.getHeight();
        // Lines that fit beside the avatar, by average line height: an avatar of 150, with 5 lines
        // of total height 250, gives 150*5/250 = 3. An avatar height of 0 gives 0 and sends all
        // the text to bottomText.
        int stayLine = avatarHeight * lineCount / height;
        // When every line fits, the single full TextView stays; otherwise it is replaced by one
        // TextView per kept line.
        if (lineCount > stayLine) {
            rightLinear.removeAllViews();
            for (int i = 0; i < stayLine; i++) {
                int start = sl.getLineStart(i);
                int end = sl.getLineEnd(i);
                TextView textView = createTextView(description.substring(start, end));
                rightLinear.addView(textView);
            }
            bottomText.setVisibility(View.VISIBLE);
            // The rest starts at the first line not kept, so no text is lost or shown twice.
            bottomText.setText(description.substring(sl.getLineStart(stayLine)));
        }
    }

    private TextView createTextView(String val) {
        TextView textView = new TextView(currentContext);
        textView.setText(val);
        // 13 in sp, the default unit of setTextSize.
        textView.setTextSize(13);
        return textView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.historyBack:
                historyBack();
                break;
            case R.id.shareBtn:
                // share is null until the first page has loaded.
                ShareView sv = new ShareView(getActivity(), share);
                sv.show();
                break;
        }
    }
}
