/*
 * Shows the user center tab. onCreateView makes this fragment the click listener of every view in
 * idNodes, and each onResume refreshes the header. With a stored user id, getData requests
 * User/index and fills the message icon, avatar, name and VIP/credit line from the reply. Without
 * one it shows the default avatar, a login prompt and the plain VIP label. Any tap while logged
 * out opens LoginActivity; otherwise the tapped id picks a fragment to redirect to, or opens
 * WebActivity for lotus.
 */
package cn.com.torleren.xiaohe.Fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.arch.core.util.Function;

import cn.com.torleren.xiaohe.Login.LoginActivity;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.UserFragment.AboutUsFragment;
import cn.com.torleren.xiaohe.UserFragment.BookFragment;
import cn.com.torleren.xiaohe.UserFragment.CollectFragment;
import cn.com.torleren.xiaohe.UserFragment.CouponsFragment;
import cn.com.torleren.xiaohe.UserFragment.CreditFragment;
import cn.com.torleren.xiaohe.UserFragment.FollowWorkFragment;
import cn.com.torleren.xiaohe.UserFragment.MessageFragment;
import cn.com.torleren.xiaohe.UserFragment.OrderFragment;
import cn.com.torleren.xiaohe.UserFragment.RecordFragment;
import cn.com.torleren.xiaohe.UserFragment.SettingFragment;
import cn.com.torleren.xiaohe.UserFragment.VipFragment;
import cn.com.torleren.xiaohe.UserFragment.VipShareFragment;
import cn.com.torleren.xiaohe.View.WebImageView;
import cn.com.torleren.xiaohe.WebActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFragment extends BaseFragment implements View.OnClickListener {

    private View view;
    /**
     * Every id here must exist in user_fragment, or findViewById returns null and
     * setOnClickListener throws. Ids without a branch in onClick, such as nickname, do nothing
     * when logged in.
     */
    private ArrayList<Integer> idNodes = new ArrayList<Integer>() {
        {
            add(R.id.setting);
            add(R.id.message);
            add(R.id.nickname);
            add(R.id.buyvip);
            add(R.id.order);
            add(R.id.credit);
            add(R.id.vip);
            add(R.id.album);
            add(R.id.collect);
            add(R.id.coupons);
            add(R.id.lotus);
            add(R.id.followWork);
            add(R.id.shareVip);
            add(R.id.play);
            add(R.id.contact);
        }
    };
    /**
     * Works as an in-flight flag: it is set before the request and cleared only inside the reply
     * callback, so resumes during a pending request send nothing.
     */
    private boolean mHasLoadedOnce = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.user_fragment, container, false);

        for (int i = 0; i < idNodes.size(); i++) {
            Integer id = idNodes.get(i);
            view.findViewById(id).setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentContext == null) {
            currentContext = getActivity();
        }

        getData();
    }

    private void getData() {
        String userId = getUserId();
        // An empty user id means logged out.
        if (userId.length() > 0) {
            if (mHasLoadedOnce == true) {
                return;
            }
            mHasLoadedOnce = true;
            ArrayList<String> data = new ArrayList<String>() {{
                add("userId");
                add(userId);
            }};
            ArrayList<ArrayList<String>> arrayList = new ArrayList<ArrayList<String>>() {{
                add(data);
            }};
            request("User/index", arrayList, new Function() {
                @Override
                public Object apply(Object object) {
                    try {
                        // Cleared first so the next resume fetches fresh data even if parsing
                        // below fails.
                        mHasLoadedOnce = false;
                        JSONObject result = (JSONObject) object;
                        // Only a true msgTip changes the icon; false leaves whatever icon is
                        // already shown.
                        if (result.getBoolean("msgTip")) {
                            if (view != null && currentContext != null) {
                                ImageView imageView = view.findViewById(R.id.message);
                                if (imageView != null) {
                                    imageView.setImageDrawable(currentContext.getDrawable(R.mipmap.xiaoxi2));
                                }
                            }
                        }
                        // vipHidden 1 keeps the VIP views as they are. This code only ever makes
                        // them visible and never hides them again.
                        Boolean isVipHidden = result.getInt("vipHidden") == 1;
                        if (!isVipHidden) {
                            view.findViewById(R.id.vip).setVisibility(View.VISIBLE);
                        }
                        JSONObject member = result.getJSONObject("member");
                        String str = member.getString("headimgurl");
                        // An empty headimgurl keeps the current avatar.
                        if (str.equals("") == false) {
                            WebImageView avatar = view.findViewById(R.id.avatar);
                            avatar.setImageURL(str);
                        }
                        str = member.getString("nickname");
                        String phone = member.getString("phone");
                        TextView nickname = view.findViewById(R.id.nickname);
                        // The phone is shown in preference to the nickname: phone "" shows the
                        // nickname, and any non-empty phone replaces it.
                        nickname.setText(phone.equals("") ? str : phone);
                        if (!isVipHidden) {
                            // A VIP member gets the expiry text and a non-member the buy prompt.
                            // Both are followed by two spaces, the CREDIT_NAME config value and
                            // the credit amount.
                            str = member.getBoolean("isVip") ? "VIP到期时间：" + member.getString("vip_time") : "立即购买VIP";
                            str += "  " + getConfig("CREDIT_NAME") + member.getString("credit");
                            TextView buyVip = view.findViewById(R.id.buyvip);
                            buyVip.setText(str);
                            buyVip.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        } else {
            // The logged-out reset relies on currentContext, which onResume sets before calling
            // getData.
            ImageView imageView = view.findViewById(R.id.message);
            if (imageView != null) {
                imageView.setImageDrawable(currentContext.getDrawable(R.mipmap.xiaoxi));
            }

            WebImageView avatar = view.findViewById(R.id.avatar);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.avatar);
            avatar.setImageBitmap(bitmap);
            TextView nickname = view.findViewById(R.id.nickname);
            nickname.setText("请先登录");
            TextView buyVip = view.findViewById(R.id.buyvip);
            buyVip.setText("立即购买VIP");
        }
    }

    @Override
    public void onClick(View view) {
        // The login check runs before any dispatch, so no page opens without a user id.
        if (getUserId().length() == 0) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
            return;
        }
        int id = view.getId();
        // lotus only sets this flag; the web page is opened after the branch chain.
        Boolean isRedirectH5 = false;
        if (id == R.id.setting) {
            redirect(new SettingFragment());
        } else if (id == R.id.message) {
            redirect(new MessageFragment());
        } else if (id == R.id.order) {
            redirect(new OrderFragment());
        } else if (id == R.id.credit) {
            redirect(new CreditFragment());
        } else if (id == R.id.vip || id == R.id.buyvip) {
            redirect(new VipFragment());
        } else if (id == R.id.album) {
            redirect(new BookFragment());
        } else if (id == R.id.collect) {
            redirect(new CollectFragment());
        } else if (id == R.id.coupons) {
            redirect(new CouponsFragment());
        } else if (id == R.id.lotus) {
            isRedirectH5 = true;
        } else if (id == R.id.followWork) {
            redirect(new FollowWorkFragment());
        } else if (id == R.id.shareVip) {
            redirect(new VipShareFragment());
        } else if (id == R.id.play) {
            redirect(new RecordFragment());
        } else if (id == R.id.contact) {
            redirect(new AboutUsFragment());
        }
        if (isRedirectH5) {
            // Opens the page in WebActivity, passing its address in the "url" extra.
            Intent intent = new Intent(getActivity(), WebActivity.class);
            intent.putExtra("url", "https://lotus.example/app/lotus");
            startActivity(intent);
        }
    }
}
