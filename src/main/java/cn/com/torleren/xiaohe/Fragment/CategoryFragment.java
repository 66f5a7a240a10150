/*
 * Shows a two-pane category browser as host tab 1. Each resume marks the tab active and loads
 * "Category/index", unless a load is already pending. The reply fills the left pane with one row
 * per top-level category and keeps the "share" object for the share button. The first row is
 * selected and its children are drawn on the right. Tapping a left row redraws the right pane for
 * that index. Tapping any right-hand entry opens that category's album list through
 * `handleFragmentRedirect`.
 */
package cn.com.torleren.xiaohe.Fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.arch.core.util.Function;

import cn.com.torleren.xiaohe.MainActivity;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.View.ShareView;

import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The top-level array from the last reply. Left-row clicks index into it, so it must be filled
     * before any row exists.
     */
    private JSONArray data;
    /**
     * Passed to ShareView as it is; it stays null until the first reply arrives.
     */
    private JSONObject share;
    private LinearLayout pCategory, categories;
    /**
     * True while a load is in flight and reset when the reply arrives, or when the tab pauses, so a
     * reply that never reaches the callback (empty or failed) doesn't keep later resumes from loading.
     */
    private boolean mHasLoadedOnce = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.category_fragment, container, false);

        pCategory = currentView.findViewById(R.id.pCategory);
        categories = currentView.findViewById(R.id.categories);

        ImageView shareBtn = currentView.findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(this);

        View userCenter = currentView.findViewById(R.id.userCenter);
        userCenter.setOnClickListener(this);
        return currentView;
    }

    protected void getData() {
        if (mHasLoadedOnce) return;
        // Set before the request starts so that a second resume during the same load does not fire
        // another request.
        mHasLoadedOnce = true;
        request("Category/index", new ArrayList(), new Function() {
            public Object apply(Object arg) {
                try {
                    if (currentContext == null) currentContext = getActivity();
                    // Cleared as soon as a reply reaches this callback, so the next resume reloads
                    // fresh data.
                    mHasLoadedOnce = false;
                    JSONObject object = (JSONObject) arg;
                    share = object.getJSONObject("share");
                    data = object.getJSONArray("category");
                    // Removing old rows first keeps a reload from duplicating the list.
                    pCategory.removeAllViews();
                    for (int i = 0; i < data.length(); i++) {
                        final LinearLayout layout = getLinearLayout();
                        JSONObject d = data.getJSONObject(i);
                        String name = d.getString("name");
                        TextView textView = getLeftTextView(name);
                        layout.addView(textView);
                        layout.setBackgroundResource(R.drawable.category_left_bg);
                        if (i == 0) {
                            layout.setSelected(true);
                            // Only the first row starts selected, and the right pane is filled
                            // from index 0 without waiting for a click.
                            initRightData(i);
                        }
                        pCategory.addView(layout);
                        // Left rows carry their array index, while right-hand entries carry the
                        // server "id". `ItemClick` relies on the "left" or "right" tag to tell the
                        // two apart.
                        layout.setOnClickListener(new ItemClick(i, "left"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    private LinearLayout getLinearLayout() {
        LinearLayout layout = new LinearLayout(currentContext);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    private FlowLayout getFlowLayout() {
        FlowLayout flowLayout = new FlowLayout(currentContext);
        // Padding and spacing values are in pixels, not dp.
        flowLayout.setPadding(20, 20, 20, 25);
        flowLayout.setBackgroundResource(R.color.white);
        flowLayout.setChildSpacingForLastRow(0);
        flowLayout.setRowSpacing(10);
        flowLayout.setChildSpacing(30);
        return flowLayout;
    }

    private TextView getLeftTextView(String text) {
        TextView textView = new TextView(currentContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 40, 0, 40);
        textView.setLayoutParams(layoutParams);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    /**
     * `big` marks a full-width second-level heading with vertical margins. Otherwise the text is a
     * compact 13sp chip with side margins for the flow layout.
     */
    private TextView getRightTextView(String text, Boolean big) {
        TextView textView = new TextView(currentContext);
        int vertical = big ? 15 : 0;
        int sides = big ? 0 : 6;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                big ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(sides, vertical, sides, vertical);
        textView.setLayoutParams(layoutParams);
        textView.setText(text);
        textView.setMaxLines(1);
        if (!big) textView.setTextSize(13);
        return textView;
    }

    /**
     * Each child of the chosen category becomes a heading followed by a flow layout of its own
     * children. Both the heading and the chips open an album list. A child without a "children"
     * array throws JSONException, which stops the loop and leaves the views drawn so far.
     */
    private void initRightData(int index) {
        try {
            categories.removeAllViews();
            JSONArray cates = data.getJSONObject(index).getJSONArray("children");
            for(int i = 0; i < cates.length(); i++) {
                JSONObject c = cates.getJSONObject(i);
                TextView textView = getRightTextView(c.getString("name"), true);
                textView.setOnClickListener(new ItemClick(c.getInt("id"), "right"));
                categories.addView(textView);
                JSONArray children = c.getJSONArray("children");
                FlowLayout flowLayout = getFlowLayout();
                for (int j = 0; j < children.length(); j++) {
                    JSONObject d = children.getJSONObject(j);
                    TextView tv = getRightTextView(d.getString("name"), false);
                    tv.setOnClickListener(new ItemClick(d.getInt("id"), "right"));
                    flowLayout.addView(tv);
                }
                this.categories.addView(flowLayout);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class ItemClick implements View.OnClickListener {
        private int itemId;
        private String position;
        public ItemClick(int itemId, String position) {
            this.itemId = itemId;
            this.position = position;
        }

        public void onClick(View clickView) {
            // `itemId` here is a row index, so exactly one row matches and is selected, and the
            // others are cleared.
            if (this.position.equals("left")) {
                for (int i = 0; i < pCategory.getChildCount(); i++) {
                    LinearLayout row = (LinearLayout) pCategory.getChildAt(i);
                    row.setSelected(i == this.itemId);
                }
                initRightData(this.itemId);
            } else {
                try {
                    JSONObject object = new JSONObject();
                    object.put("id", this.itemId);
                    // Without a "url" key, `handleFragmentRedirect` passes this object to
                    // `RedirectActivity.redirect` to build the album-index fragment.
                    object.put("type", "albumindex");
                    handleFragmentRedirect(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.shareBtn) {
            ShareView shareView = new ShareView(this.getActivity(), share);
            shareView.show();
        } else if (view.getId() == R.id.userCenter) {
            this.doUserCenter();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag on pause means a request whose reply never reached the callback does
        // not block loading on the next resume.
        mHasLoadedOnce = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentContext == null) currentContext = getActivity();
        // The cast assumes the host is MainActivity, as `onAttach` in the base class already
        // requires.
        MainActivity context = (MainActivity) currentContext;
        context.initTabActive(1);
        getData();
    }
}
