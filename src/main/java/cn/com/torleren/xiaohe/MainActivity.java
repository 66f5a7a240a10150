/*
 * Main screen with five bottom tabs backed by a ViewPager, plus a container where detail fragments
 * open in place of the pager. Tab index i, pager page i and fragments.get(i) always correspond.
 * Selecting a tab clears the fragment back stack and shows the pager again. Opening a fragment
 * hides the pager and pushes a back stack entry named after the fragment class. The "from" extra
 * routes the launch: "music" opens the player, "url_scheme" picks a tab or fragment, and any other
 * value goes to push routing. A broadcast receiver opens the user center or album details. Back
 * pops fragments first, then returns to tab 0, then exits on a second press within two seconds.
 */
package cn.com.torleren.xiaohe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.com.torleren.xiaohe.Fragment.ActivityFragment;
import cn.com.torleren.xiaohe.Fragment.AlbumFragment;
import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.Fragment.CategoryFragment;
import cn.com.torleren.xiaohe.Fragment.HomeFragment;
import cn.com.torleren.xiaohe.Fragment.PlayFragment;
import cn.com.torleren.xiaohe.Util.Common;
import cn.com.torleren.xiaohe.Util.MusicStatus;
import cn.com.torleren.xiaohe.Util.RedirectActivity;
import cn.com.torleren.xiaohe.View.ViewPagerFixed;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener{

    private ViewPagerFixed viewPager;
    private FrameLayout rootFragment;
    private ArrayList<Fragment> fragments;
    /**
     * Filled in initView in the same order as the fragments, so a tab's list index is its page
     * index.
     */
    private ArrayList<LinearLayout> linearLayouts = new ArrayList<LinearLayout>();

    /**
     * Kept so closing the last fragment can restore the highlight of the tab that was active.
     */
    private int clickTabIndex = 0;  // 记录点击底部索引
    /**
     * Starts at 0, so the first Back on the home tab always shows the toast instead of exiting.
     */
    private long firstTime = 0; // 退出提示

    private FragmentManager fm;
    private OperatorReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        this.fullScreen(this);  // 全屏显示
        // fm must be set before initSelectTab, which reads the back stack. initView must run
        // before initListener, which attaches to the tabs initView finds.
        this.fm = getSupportFragmentManager();

        // 初始化常用 view
        this.initView();
        // 处理 view 事件
        this.initListener();
        // 初始化 default tab
        this.initSelectTab(0);

        // 注册接受播放器回调广播
        receiver = new OperatorReceiver();
        // Registered here and unregistered in onDestroy; the two must stay paired.
        IntentFilter filter = new IntentFilter("operator.usercenter");
        registerReceiver(receiver, filter);

        Intent intent = getIntent();
        String from = intent.getStringExtra("from");
        if (from != null) {
            if (from.equals("music")) { // 通知栏点击进入，需要跳转到播放页面
                this.redirectToAv();
            } else if (from.equals("url_scheme")) {  // url scheme
                JSONObject urlParams = Common.handleUrlParam(intent.getStringExtra("url"));
                // Only a non-empty parse is routed. A missing "type" throws JSONException, which
                // is caught, leaving tab 0 selected. "category" maps to tab 1, "albumtab" to 3,
                // "activityindex" to 4. Any other type goes to RedirectActivity.redirect, and a
                // null result opens nothing.
                if (urlParams.length() > 0) {
                    try {
                        String type = urlParams.getString("type");
                        if (type.equals("category")) {
                            this.initSelectTab(1);
                        } else if (type.equals("albumtab")) {
                            this.initSelectTab(3);
                        } else if (type.equals("activityindex")) {
                            this.initSelectTab(4);
                        } else {
                            Fragment fragment = RedirectActivity.redirect(urlParams);
                            if (fragment != null) this.redirectFragment(fragment);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {    // 阿里云通知栏跳转
                // Every other non-null "from" value is treated as push data and handed over with
                // the whole intent.
                Fragment fragment = RedirectActivity.redirectPushData(intent, from);
                if (fragment != null)  this.redirectFragment(fragment);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * 处理 view 事件
     */
    private void initListener(){
        for (int i = 0; i < this.linearLayouts.size(); i++) {
            this.linearLayouts.get(i).setOnClickListener(this);
        }
        // Swipes select tabs through the same initSelectTab path as taps. A tap's setCurrentItem
        // fires onPageSelected only when the page changes, and the nested call reaches the same
        // state without looping.
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                MainActivity.this.initSelectTab(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
    }

    /**
     * 初始化 view
     */
    private void initView(){
        this.viewPager = (ViewPagerFixed) findViewById(R.id.viewPager);
        this.rootFragment = (FrameLayout) findViewById(R.id.rootFragment);

        // 获取 tab 对应的 fragment
        this.fragments = new ArrayList<Fragment>(Arrays.asList(new BaseFragment[]{
            new HomeFragment(),
            new CategoryFragment(),
            new PlayFragment(),
            new AlbumFragment(),
            new ActivityFragment()
        }));

        // 开始初始化 view
        this.viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT));

        // Must keep the order of the fragments list, since page i is highlighted through
        // linearLayouts.get(i).
        ArrayList<Integer> tabViews = new ArrayList<Integer>(Arrays.asList(new Integer[]{
            R.id.activity_home,
            R.id.activity_category,
            R.id.activity_play,
            R.id.activity_album,
            R.id.activity_activity
        }));
        for (int i = 0; i < tabViews.size(); i++) {
            this.linearLayouts.add((LinearLayout) findViewById(tabViews.get(i)));
        }
    }

    /**
     * Returns the fragment instances created in initView, so a page the adapter rebuilds gets the
     * same instance back. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is
     * resumed.
     */
    class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
        public MyFragmentPagerAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * setOnClickListener - onClick 事件回调
     */
    @Override
    public void onClick(View v){
        for (int i = 0; i < this.linearLayouts.size(); i++) {
            LinearLayout tab = this.linearLayouts.get(i);
            // Compares by identity against the tab views, so only the five tab layouts map to an
            // index.
            if (v == tab) {
                this.initSelectTab(i);
                break;
            }
        }
    }

    public Boolean getViewPagerVisibility() {
        return this.viewPager.getVisibility() == View.VISIBLE;
    }

    public void setViewPagerVisibility(Boolean flag) {
        // The flag is inverted relative to the getter: true hides the pager and shows the fragment
        // container; false does the reverse.
        this.viewPager.setVisibility(flag ? View.GONE : View.VISIBLE);
        this.rootFragment.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * 跳转到播放页面
     */
    protected void redirectToAv() {
        String[] avPlayInfo = this.getAvPlayInfo();
        // Nothing stored means no redirect. Otherwise at least four comma-separated parts are
        // needed, passed in the order 2, 1, 0, 3, with "play" as the origin value that
        // onBackPressed checks.
        if (avPlayInfo.length == 0) return;
        Fragment fragment = RedirectActivity.redirectToAv(avPlayInfo[2], avPlayInfo[1], avPlayInfo[0], avPlayInfo[3], "play");

        this.redirectFragment(fragment);
    }

    /**
     * 窗口跳转
     */
    public void redirectFragment(Fragment fragment){
        // Skips the transaction once the manager is destroyed, as when a broadcast arrives late.
        if (this.fm.isDestroyed()) return;
        if (getViewPagerVisibility()) this.setViewPagerVisibility(true);
        String fragmentName = fragment.getClass().getSimpleName();
        // The class simple name serves as both tag and back stack name, which onBackPressed uses
        // to find AvAudioFragment or AvVideoFragment. commitAllowingStateLoss lets this run after
        // state is saved, at the cost of the transaction possibly not being restored.
        this.fm.beginTransaction().replace(R.id.rootFragment, fragment, fragmentName).addToBackStack(fragmentName).commitAllowingStateLoss();
    }

    /**
     * 先关闭当前所有 fragment，然后在跳转
     */
    public void closeThenRedirectFragment(Fragment fragment){
        // With a null name and flags 0 this pops only the top entry, if any, before the new
        // fragment is pushed.
        if (this.fm.getBackStackEntryCount() > 0) this.fm.popBackStackImmediate(null, 0);
        this.redirectFragment(fragment);
    }

    /**
     * 底部 tab 点击初始化
     */
    public void initSelectTab(int index) {
        // A hidden pager means the container is showing, so the view swaps back to the pager.
        if (!getViewPagerVisibility()) this.setViewPagerVisibility(false); // fragment 存在，需要隐藏掉
        // 如果 fragment 存在，则必须先关掉
        if (this.fm.getBackStackEntryCount() > 0) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving the back stack
            // empty.
            this.fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        this.clickTabIndex = index;
        this.viewPager.setCurrentItem(index);
        this.initTabActive(index);
    }

    /**
     * 重置 class
     */
    public void initTabActive(int index) {
        for (int i = 0; i < this.linearLayouts.size(); i++) {
            LinearLayout tab = this.linearLayouts.get(i);
            Boolean active = i == index;
            tab.setSelected(active);
            // Every tab must have at least two children, since the first two take the selected
            // state with the tab.
            tab.getChildAt(0).setSelected(active);
            tab.getChildAt(1).setSelected(active);
        }
    }

    public void onBackPressed(){
        // 如果 fragment 存在，则直接关闭当前 fragment
        int stackCount = this.fm.getBackStackEntryCount();
        if (stackCount > 0) {
            String prevName = this.fm.getBackStackEntryAt(stackCount - 1).getName();
            // 判断上一个是否为播放页面，跳转不能自跳转
            if (prevName.equals("AvAudioFragment") || prevName.equals("AvVideoFragment")) {
                Fragment fragment = fm.findFragmentByTag(prevName);
                if (fragment.getArguments().getString("from").equals("play")) {
                    this.initSelectTab(0);
                    return;
                }
            }
            // Pops the top fragment entry; the check below then sees the new count.
            super.onBackPressed();
        }

        if (this.fm.getBackStackEntryCount() == 0) {  // fragment 退出
            // The last fragment was just closed, so the pager returns with the previously active
            // tab highlighted.
            if (!getViewPagerVisibility()) {
                this.setViewPagerVisibility(false);
                this.initTabActive(this.clickTabIndex);
            } else {  // 系统退出提示，两秒内点击两次才能退出
                if (this.clickTabIndex == 0) {
                    // First press at 10000 ms stores 10000; a press at 11500 is 1500 ms later and
                    // exits; one at 12500 is 2500 ms later, so it shows the toast again and
                    // restarts the window.
                    if ((System.currentTimeMillis() - this.firstTime) < 2000) {
                        // 系统退出
                        super.onBackPressed();
                        // Tells any receiver of "operator.receiver" to stop playback as the app
                        // exits.
                        Intent it = new Intent("operator.receiver");
                        it.putExtra("cmd", MusicStatus.STOP);
                        sendBroadcast(it);
                    } else {
                        this.toast(this, "再按一次将退出APP");
                        this.firstTime = System.currentTimeMillis();
                    }
                } else {
                    // From any other tab, Back first returns to the home tab.
                    this.initSelectTab(0);
                }
            }
        }
    }

    public class OperatorReceiver extends BroadcastReceiver {
        public OperatorReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            // 处理播放页面操作
            int cmd = intent.getIntExtra("cmd", -1);
            // A missing "cmd" reads as -1 and falls to the no-op default.
            switch (cmd) {
                case 100: // 打开用户中心
                    MainActivity.this.redirectFragment(RedirectActivity.redirectToUserCenter());
                break;

                case 101: // 打开专辑详情
                    // If the extra is absent this is null, and JSONObject.put with null leaves
                    // "id" out of params.
                    String albumId = intent.getStringExtra("albumId");
                    try {
                        JSONObject params = new JSONObject();
                        params.put("type", "albuminfo");
                        params.put("id", albumId);
                        MainActivity.this.redirectFragment(RedirectActivity.redirect(params));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                break;

                default: break;
            }
        }
    }
}
