/*
 * Lists follow-read works from Follow/index, either for one chapter (albumId and avId) or for one
 * user's shares (userId, sent as shareId). onCreateView checks the arguments, empties the set that
 * is not used, then leaves the layout to FollowBaseFragment. loadData builds the parameter list on
 * page 1; on later pages it replaces only the page entry. Each reply is appended to works, after
 * which the adapter and the end-of-list flag are updated.
 */
package cn.com.torleren.xiaohe.AlbumFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.arch.core.util.Function;

import cn.com.torleren.xiaohe.Fragment.FollowBaseFragment;
import cn.com.torleren.xiaohe.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowListFragment extends FollowBaseFragment {

  private String albumId;
  private String avId;
  private String userId;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Bundle args = getArguments();
    if (args != null) {
      albumId = args.getString("albumId");
      avId = args.getString("avId");
      userId = args.getString("userId");
    }

    if (args == null) {
      toast(getActivity(), "参数错误");
    }
    // Without userId the list is chapter mode and needs avId, and shareId is sent empty; with
    // userId the album and av ids are emptied instead.
    if (userId==null) {
      userId = "";
      if (avId == null || avId.length() == 0) {
        toast(getActivity(), "参数错误");
      }
    } else {
      albumId = "";
      avId = "";
      if (userId.length() == 0) {
        toast(getActivity(), "参数错误");
      }
    }

    View retView = super.onCreateView(inflater, container, savedInstanceState);
    retView.findViewById(R.id.shareBtn).setOnClickListener(this);
    return retView;
  }

  /**
   * Kept across pages so later requests reuse the first page's filters; index 1 must stay the page
   * pair.
   */
  private ArrayList param = new ArrayList();

  @Override
  public void loadData() {

    if (page == 1) {
      param = new ArrayList();
      ArrayList arr = new ArrayList<String>() {
        {
          add("userId");
          add(getUserId());
        }
      };
      param.add(arr);
      arr = new ArrayList<String>() {
        {
          add("page");
          add(page+"");
        }
      };
      param.add(arr);
      arr = new ArrayList<String>() {
        {
          add("pageSize");
          add(pageSize+"");
        }
      };
      param.add(arr);
      arr = new ArrayList<String>() {
        {
          add("albumId");
          add(albumId);
        }
      };
      param.add(arr);
      arr = new ArrayList<String>() {
        {
          add("avId");
          add(avId);
        }
      };
      param.add(arr);
      arr = new ArrayList<String>() {
        {
          add("shareId");
          add(userId);
        }
      };
      param.add(arr);
    } else {
      // Relies on a page 1 call having built the list first, with "page" as its second pair.
      param.set(1, new ArrayList<String>() {
        {
          add("page");
          add(page+"");
        }
      });
    }

    request("Follow/index", param, new Function() {
      @Override
      public Object apply(Object response) {

        JSONObject data = null;
        try {
          data = (JSONObject)response;
          JSONArray array = data.getJSONArray("data");
          int length = array.length();
          if (page == 1) {
            // The share payload is taken only from the first page's reply.
            share = data.getJSONObject("share");
          }
          for (int i = 0; i < length; i++) {
            JSONObject itemObj = array.getJSONObject(i);
            works.put(itemObj);
          }
          followAdapter.notifyDataSetChanged();
          // A page shorter than pageSize sets isLoadingMore true: with pageSize 10, a reply of 7
          // items gives true and 10 items gives false, and that value goes to setIsOver.
          isLoadingMore = !(length >= pageSize);
          followAdapter.setIsOver(isLoadingMore);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        return null;
      }
    });
  }

}
