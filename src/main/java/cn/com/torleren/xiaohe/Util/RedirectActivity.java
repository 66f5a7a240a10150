/*
 * Builds a new Fragment for a navigation request and packs its parameters as string arguments in a
 * Bundle. redirect chooses the fragment from a JSON "type" and copies "id" plus a few
 * type-specific keys. redirectToAv chooses the video or audio player from avType. redirectPushData
 * maps the activity names and "param" extra that PushMessageReceiver puts on the MainActivity
 * intent to a fragment. The methods keep no state and return a fresh instance on every call.
 * redirect and redirectPushData can return null, so callers must check before showing the result.
 */
package cn.com.torleren.xiaohe.Util;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import cn.com.torleren.xiaohe.ActivityFragment.ActivityDetailFragment;
import cn.com.torleren.xiaohe.ActivityFragment.ArticleFragment;
import cn.com.torleren.xiaohe.AlbumFragment.AlbumCategoryFragment;
import cn.com.torleren.xiaohe.AlbumFragment.AlbumDetailFragment;
import cn.com.torleren.xiaohe.AlbumFragment.AuthorFragment;
import cn.com.torleren.xiaohe.AlbumFragment.AvAudioFragment;
import cn.com.torleren.xiaohe.AlbumFragment.AvVideoFragment;
import cn.com.torleren.xiaohe.AlbumFragment.FollowDetailFragment;
import cn.com.torleren.xiaohe.AlbumFragment.FollowListFragment;
import cn.com.torleren.xiaohe.AlbumFragment.SearchFragment;
import cn.com.torleren.xiaohe.AlbumFragment.WriterFragment;
import cn.com.torleren.xiaohe.Fragment.ActivityFragment;
import cn.com.torleren.xiaohe.Fragment.CategoryFragment;
import cn.com.torleren.xiaohe.Fragment.UserFragment;
import cn.com.torleren.xiaohe.UserFragment.FollowWorkFragment;
import cn.com.torleren.xiaohe.UserFragment.MessageFragment;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RedirectActivity {
    /**
     * 根据type返回跳转的Fragment
     */
    public static Fragment redirect(JSONObject json) {
        try {
            // A missing "type" leaves this empty, which matches no case, so the method returns
            // null.
            String type = "";
            if (json.has("type")) {
                type = json.getString("type");
            }
            Bundle bundle = new Bundle();
            // "id" is optional and goes into the bundle for every type except "user", whose
            // fragment never receives this bundle.
            if (json.has("id")) {
                bundle.putString("id", json.getString("id"));
            }
            switch (type) {
                case "albuminfo":
                    AlbumDetailFragment albumDetailFragment = new AlbumDetailFragment();
                    albumDetailFragment.setArguments(bundle);
                    return albumDetailFragment;
                // Both type names open the same category fragment.
                case "albumindex": case "albumtab":
                    AlbumCategoryFragment albumCategoryFragment = new AlbumCategoryFragment();
                    albumCategoryFragment.setArguments(bundle);
                    return albumCategoryFragment;
                case "albumreader": case "albumauthor":
                    AuthorFragment authorFragment = new AuthorFragment();
                    authorFragment.setArguments(bundle);
                    return authorFragment;
                case "albumwriter":
                    WriterFragment writerFragment = new WriterFragment();
                    writerFragment.setArguments(bundle);
                    return writerFragment;
                case "activity":
                    ActivityDetailFragment activityDetailFragment = new ActivityDetailFragment();
                    activityDetailFragment.setArguments(bundle);
                    return activityDetailFragment;
                case "activityindex":
                    ActivityFragment activityFragment = new ActivityFragment();
                    activityFragment.setArguments(bundle);
                    return activityFragment;
                case "followdetail":
                    FollowDetailFragment followDetailFragment = new FollowDetailFragment();
                    // "followId" is required here; if it is missing, JSONException sends control
                    // to the catch and the method returns null.
                    bundle.putString("followId", json.getString("followId"));
                    followDetailFragment.setArguments(bundle);
                    return followDetailFragment;
                case "followindex":
                    FollowListFragment followListFragment = new FollowListFragment();
                    // "userId" takes priority; without it, both "albumId" and "avId" must be
                    // present or the method returns null.
                    if(json.has("userId")){
                        bundle.putString("userId", json.getString("userId"));
                    }else{
                        bundle.putString("albumId", json.getString("albumId"));
                        bundle.putString("avId", json.getString("avId"));
                    }
                    followListFragment.setArguments(bundle);
                    return followListFragment;
                case "category":
                    CategoryFragment categoryFragment = new CategoryFragment();
                    categoryFragment.setArguments(bundle);
                    return categoryFragment;
                case "article":
                    ArticleFragment articleFragment = new ArticleFragment();
                    articleFragment.setArguments(bundle);
                    return articleFragment;
                case "albumsearch":
                    SearchFragment searchFragment = new SearchFragment();
                    // "belong" defaults to "0". "title" falls back to "search", so one of the two
                    // keys must exist. For example, {"type":"albumsearch","search":"x"} gives
                    // belong "0" and title "x".
                    bundle.putString("belong", json.has("belong") ? json.getString("belong") : "0");
                    bundle.putString("title", json.has("title") ? json.getString("title") : json.getString("search"));
                    searchFragment.setArguments(bundle);
                    return searchFragment;
                case "user":
                    // The prepared bundle is dropped, so any "id" is not passed to the user
                    // center.
                    return redirectToUserCenter();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached for an unknown type or after any missing required key.
        return null;
    }

    /**
     * 跳转至音乐，视听专辑页，avType:3音频，4视频，其他的跳转音频
     */
    public static Fragment redirectToAv(String avType, String avId, String albumDetailId, String duration, String from) {
        Fragment fragment;
        // avType must be non-null. Only an exact "4" selects video; "3", an empty string or any
        // other value selects audio.
        if (avType.equals("4")) {
            fragment = new AvVideoFragment();
        } else {
            fragment = new AvAudioFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putString("avId", avId);
        // The album detail id is stored under the short key "aId".
        bundle.putString("aId", albumDetailId);
        bundle.putString("avDuration", duration);
        bundle.putString("from", from);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 推送打开跳转设置
     */
    public static Fragment redirectPushData(Intent intent, String activity) {
        Fragment fragment = null;
        // Names are matched case-sensitively, and an unmatched name leaves the fragment null.
        // activity must be non-null.
        if(activity.equals("albumDetail")){
            fragment = new AlbumDetailFragment();
        }else if(activity.equals("activityDetail")) {
            fragment = new ActivityDetailFragment();
        }else if(activity.equals("message")){
            fragment = new MessageFragment();
        }else if(activity.equals("FollowWork")){
            fragment = new FollowWorkFragment();
        }
        // Without a "param" extra the fragment is still returned, but with no arguments.
        if(fragment != null && intent.hasExtra("param")){
            Bundle bundle = new Bundle();
            String param = intent.getStringExtra("param");
            try {
                JSONObject json = new JSONObject(param);
                // Every top-level key is copied as a string. getString turns numbers and nested
                // values into text, so {"id":12} yields bundle key "id" set to "12".
                Iterator it = json.keys();
                while (it.hasNext()){
                    String item = it.next().toString();
                    bundle.putString(item, json.getString(item));
                }
                // Arguments are set only after all keys are copied. If the param text fails to
                // parse, the fragment is returned with no arguments.
                fragment.setArguments(bundle);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return fragment;
    }

    /**
     * 跳转至用户中心
     */
    public static Fragment redirectToUserCenter(){
        // A new UserFragment with no arguments is returned on each call.
        return new UserFragment();
    }
}
