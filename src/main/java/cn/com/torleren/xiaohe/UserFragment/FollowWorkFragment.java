/*
 * Loads the works of followed accounts into a list whose state is inherited from
 * FollowBaseFragment: page, pageSize, works, share, followAdapter and isLoadingMore. This class
 * only builds the request and folds each response into that inherited state.
 */
package cn.com.torleren.xiaohe.UserFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.arch.core.util.Function;

import cn.com.torleren.xiaohe.Fragment.FollowBaseFragment;
import cn.com.torleren.xiaohe.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowWorkFragment extends FollowBaseFragment {
    private ArrayList param = new ArrayList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Clicks on the share button go to this fragment's click handler.
        view.findViewById(R.id.shareBtn).setOnClickListener(this);
        return view;
    }

    @Override
    public void loadData() {
        if (page == 1) {
            // A new list on page 1 drops the parameters from an earlier load. Later pages change
            // only the page entry at index 1 and keep pageSize from the first build.
            param = new ArrayList();
            param.add(new ArrayList<String>() {{add("userId"); add(getUserId());}});
            param.add(new ArrayList<String>() {{add("page"); add("" + page);}});
            param.add(new ArrayList<String>() {{add("pageSize"); add("" + pageSize);}});
        } else {
            param.set(1, new ArrayList<String>() {{add("page");add(page + "");}});
        }

        request("user/follow", param, new Function() {
            @Nullable
            @Override
            public Object apply(@Nullable Object input) {
                try {
                    JSONObject result = (JSONObject)input;
                    // This local array shadows the inherited works field, which is why the append
                    // below uses FollowWorkFragment.this.works.
                    JSONArray works = result.getJSONArray("data");
                    if (page == 1) {
                        // The share object is read only from the first page's response.
                        share = result.getJSONObject("share");
                    }

                    for (int i = 0; i < works.length(); i++) {
                        JSONObject work = works.getJSONObject(i);
                        // Each work is flagged showMsg before it is appended.
                        work.put("showMsg", true);
                        FollowWorkFragment.this.works.put(work);
                    }
                    followAdapter.notifyDataSetChanged();
                    // A page with fewer than pageSize items leaves isLoadingMore true and tells
                    // the adapter the list is over.
                    isLoadingMore = works.length() < pageSize;
                    followAdapter.setIsOver(isLoadingMore);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }
}
