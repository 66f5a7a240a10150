/*
 * Shows the user's profile page. On every resume it requests "User/index" for the current user id
 * and fills in the avatar, the display name, the VIP and credit line and the unread-message icon.
 * The back button and each view in idNodes share one click handler. When no user id is present,
 * that handler opens LoginActivity. Otherwise it maps the clicked view to a sub-fragment and
 * redirects to it.
 */
package cn.com.torleren.xiaohe.UserFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.arch.core.util.Function;
import androidx.fragment.app.Fragment;

import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.Login.LoginActivity;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.View.RoundImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Each id here gets a click listener in onCreateView, so every one of them has to exist in
     * user_fragment. A missing view would make findViewById return null and the setOnClickListener
     * call fail.
     */
    private ArrayList<Integer> idNodes = new ArrayList<Integer>() {{
        add(R.id.setting);
        add(R.id.message);
        add(R.id.nickname);
        add(R.id.buyvip);
        add(R.id.order);
        add(R.id.credit);
        add(R.id.vip);
        add(R.id.album);
        add(R.id.coupons);
        add(R.id.collect);
        add(R.id.share);
        add(R.id.play);
    }};
    private View view;

    /**
     * Set while a request is pending and cleared when its response arrives, so each resume fetches
     * again but two requests never overlap.
     */
    private boolean mHasLoadedOnce = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.user_fragment, container, false);
        view.findViewById(R.id.userBack).setOnClickListener(this);
        for (int i = 0; i < idNodes.size(); i++) {
            Integer id = idNodes.get(i);
            view.findViewById(id).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getData();
    }

    protected void getData() {
        if (mHasLoadedOnce) return;
        mHasLoadedOnce = true;
        ArrayList param = new ArrayList();
        param.add(new ArrayList() {
            {
                add("userId");
                add(getUserId());
            }
        });
        request("User/index", param, new Function() {
            @Override
            public Object apply(Object input) {
                try {
                    // The flag is cleared before the attached/hidden check, so a response that
                    // arrives while the fragment is detached or hidden still lets the next resume
                    // reload.
                    mHasLoadedOnce = false;
                    if (!isAdded() || isHidden()) return null;
                    JSONObject json = (JSONObject)input;
                    // When msgTip is true, the message icon is switched to the xiaoxi2 drawable.
                    // Nothing here switches it back.
                    if (json.getBoolean("msgTip")) {
                        if (null != view && null != currentContext) {
                            ImageView imageView = view.findViewById(R.id.message);
                            if (null != imageView) {
                                imageView.setImageDrawable(currentContext.getDrawable(R.mipmap.xiaoxi2));
                            }
                        }
                    }
                    JSONObject member = json.getJSONObject("member");
                    String headimgurl = member.getString("headimgurl");
                    // An empty URL leaves the layout's default avatar in place.
                    if (!headimgurl.equals("")) {
                        RoundImageView avatar = view.findViewById(R.id.avatar);
                        avatar.setImageURL(headimgurl);
                    }
                    String nickname = member.getString("nickname");
                    String phone = member.getString("phone");
                    // A non-empty phone takes priority. For example, phone "" with nickname "abc"
                    // shows "abc", while phone "123" shows "123".
                    nickname = phone.equals("") ? nickname : phone;
                    ((TextView)view.findViewById(R.id.nickname)).setText(nickname);
                    String text = "";
                    if (member.getBoolean("isVip")) {
                        text += "VIP到期时间：" + member.getString("vip_time");
                    } else {
                        text += "立即购买VIP";
                    }
                    ((TextView)view.findViewById(R.id.buyvip)).setText(text + "  " + getConfig("CREDIT_NAME") + member.getString("credit"));
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    public void onClick(View v) {
        // Any click with an empty user id, including the back button, opens the login screen
        // instead.
        if (getUserId().length() == 0) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
            return;
        }
        Fragment fragment = null;
        int id = v.getId();
        if (id == R.id.userBack) {
            historyBack();
        } else if (id == R.id.credit) {
            fragment = new CreditFragment();
        } else if (id == R.id.setting) {
            fragment = new SettingFragment();
        } else if (id == R.id.order) {
            fragment = new OrderFragment();
        } else if (id == R.id.nickname) {
        } else if (id == R.id.buyvip || id == R.id.vip) {
            fragment = new VipFragment();
        } else if (id == R.id.album) {
            fragment = new BookFragment();
        } else if (id == R.id.share) {
            fragment = new ShareFragment();
        } else if (id == R.id.coupons) {
            fragment = new CouponsFragment();
        } else if (id == R.id.play) {
            fragment = new RecordFragment();
        } else if (id == R.id.collect) {
            fragment = new CollectFragment();
        } else if (id == R.id.message) {
            fragment = new MessageFragment();
        }
        // Branches that set no fragment, such as back, stop here without a redirect.
        if (fragment != null) redirect(fragment);
    }
}
