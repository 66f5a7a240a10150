/*
 * Holds the shared plumbing for fragments hosted in MainActivity: host-tab navigation, permission
 * prompts, purchase and choice dialogs, preference storage, server requests and loading dialogs.
 * The helpers share one cached context, `currentContext`, which is set on attach, cleared on
 * detach and refilled from `getActivity()` when a helper finds it null. Calls to `request` build a
 * JSON body and hand it to a `RequestThread`. The reply comes back through a `Handler` to the
 * caller's `Function`. Navigation helpers cast the cached context to MainActivity and delegate
 * fragment switching to it.
 */
package cn.com.torleren.xiaohe.Fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.arch.core.util.Function;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.com.torleren.xiaohe.BaseActivity;
import cn.com.torleren.xiaohe.Buy.AlbumActivity;
import cn.com.torleren.xiaohe.Buy.AvActivity;
import cn.com.torleren.xiaohe.Login.LoginActivity;
import cn.com.torleren.xiaohe.MainActivity;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.SystemError;
import cn.com.torleren.xiaohe.UserFragment.VipFragment;
import cn.com.torleren.xiaohe.Util.Common;
import cn.com.torleren.xiaohe.Util.FunctionCallback;
import cn.com.torleren.xiaohe.Util.RedirectActivity;
import cn.com.torleren.xiaohe.Util.RequestThread;
import cn.com.torleren.xiaohe.WebActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragment extends Fragment {
    /**
     * Most helpers read this instead of calling `getActivity()` directly. Because `onDetach` nulls
     * it, helpers refill it lazily and return early when it is still null.
     */
    protected Context currentContext;
    protected View currentView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast requires the host to be MainActivity; attaching to any other activity throws
        // ClassCastException here.
        currentContext = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        currentContext = null;
    }

    /**
     * Sends a broadcast with action "operator.receiver" and the integer extra "cmd". Nothing is
     * sent while the fragment has no activity.
     */
    protected void playOrPauseMusic(int op) {
        if (currentContext == null) currentContext = getActivity();
        if (currentContext != null) {
            Intent music = new Intent("operator.receiver");
            music.putExtra("cmd", op);
            currentContext.sendBroadcast(music);
        }
    }

    /**
     * Only permissions not yet granted are requested. If any are missing, an explanation dialog is
     * shown first, and the system prompt appears only after the user confirms. Cancelling does
     * nothing, so `fun` is never called in that case.
     */
    public void requestPermissions(final String[] neededPermissions, final int requestCode, String descript, FunctionCallback.onCallback fun)
    {
        // 如果权限没有授权，需要权限授权
        final String[] deniedPermissions = getDeniedPermissions(neededPermissions);
        if (deniedPermissions != null && deniedPermissions.length > 0)
        {
            final BaseActivity activity = (BaseActivity) requireActivity();
            new AlertDialog.Builder(activity)
                    .setTitle("授权提醒")
                    .setMessage(descript)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() { // 授权按钮
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The callback is stored on the host before the system prompt so that
                            // the activity's permission-result handling can reach it. This
                            // requires the host to be a BaseActivity.
                            activity.setRequestPermissionsCallback(fun);
                            ActivityCompat.requestPermissions(
                                    activity,
                                    deniedPermissions,
                                    requestCode
                            );

                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() { // 取消
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    }).show();
        }
        else {
            // When every permission is already granted, no dialog is shown and the callback fires
            // at once.
            if (fun != null) fun.granted();
        }
    }

    /**
     * 获取授权失败的权限
     */
    private String[] getDeniedPermissions(String[] permissions)
    {
        // Each permission is checked against the current context, so this must run while the
        // fragment is attached; `requireContext()` throws otherwise.
        ArrayList<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }

        // 转成String[]返回
        if (deniedPermissions.size() > 0) {
            return deniedPermissions.toArray(new String[deniedPermissions.size()]);
        }

        // Returns null rather than an empty array, so callers must null-check, as
        // `requestPermissions` does.
        return null;
    }

    /**
     * Offers three purchase paths for an album (`aId`) and a chapter (`avId`). It does nothing if
     * the fragment has no activity.
     */
    protected void createPurchaseDialog(String aId, String avId) {
        final Context cnt = getActivity();
        if (cnt == null) return;
        this.alertMessage("购买提醒", "您可以选择购买该专辑或开通VIP会员", "购买VIP", "购买章节", "购买专辑", new Function() {
                    @Override
                    public Object apply(Object obj) {
                        // The tags come from `alertMessage`: "first" is the VIP button, "second"
                        // the chapter button and "third" the album button.
                        String tag = (String) obj;
                        if (tag.equals("first")) {
                            redirect(new VipFragment());
                        } else if (tag.equals("second")) {
                            Intent intent = new Intent(cnt, AvActivity.class);
                            intent.putExtra("avId", avId);
                            intent.putExtra("aId", aId);
                            startActivity(intent);
                        } else if (tag.equals("third")) {
                            Intent intent = new Intent(cnt, AlbumActivity.class);
                            intent.putExtra("aId", aId);
                            startActivity(intent);
                        }
                        return null;
                    }
        });
    }

    /**
     * Each of the three labels is optional; a null or empty label leaves that button out. The
     * positive, neutral and negative buttons report "first", "second" and "third" to `fun`.
     */
    protected void alertMessage(String title, String message, String one, String two, String three, Function fun) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        if (one != null && one.length() > 0) {
            builder.setPositiveButton(one, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (fun != null) fun.apply("first");
                }
            });
        }
        if (two != null && two.length() > 0) {
            builder.setNeutralButton(two, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (fun != null) fun.apply("second");
                }
            });
        }
        if (three != null && three.length() > 0) {
            builder.setNegativeButton(three, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (fun != null) fun.apply("third");
                }
            });
        }
        builder.show();
    }

    /**
     * `getUserId` returns "" when no id is stored or when there is no context, so both cases lead
     * to the login screen.
     */
    protected void doUserCenter() {
        String userId = getUserId();
        if (userId.length() == 0) {
            doLogin();
        } else {
            this.redirect(new UserFragment());
        }
    }

    protected void doLogin() {
        startActivity(new Intent(getActivity(), LoginActivity.class));
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds. For example, 3725 gives 62
     * minutes and 5 seconds, then 1 hour and 2 minutes, which is returned as "01:02:05".
     */
    protected String formatTime(int duration) {
        int hour = 0;
        int minute = 0;

        if (duration >= 60) {
            minute = duration / 60;
            duration = duration % 60;
            if (minute >= 60) {
                hour = minute / 60;
                minute = minute % 60;
            }
        }

        // Seconds below 10 get a leading zero, so 5 becomes "05". A zero stays as "00".
        String ns = (duration + "").length() == 2 ? "" : "0";
        ns += duration;

        // Minutes and hours of zero print as "00", so 45 seconds becomes "00:00:45".
        String nm = minute > 0 ? ((minute + "").length() == 2 ? "" : "0") + minute : "00";
        nm += ":" + ns;

        String nh = hour > 0 ? ((hour + "").length() == 2 ? "" : "0") + hour : "00";
        nh += ":" + nm;
        return nh;
    }

    protected void redirectAv(String aid, String avId, String isBuy) {
        this.redirectAv(aid, avId, isBuy, "0", "");
    }

    protected void redirectAv(String aid, String avId, String isBuy, String second) {
        this.redirectAv(aid, avId, isBuy, "0", second);
    }

    /**
     * The shorter overloads pass "0" for progress, and "" for `second` when it is not given.
     */
    protected void redirectAv(String aid, String avId, String isBuy, String progress, String second) {
        this.redirect(RedirectActivity.redirectToAv(aid, avId, isBuy, progress, second));
    }

    /**
     * An object with a "url" key opens WebActivity with that address. Any other object is turned
     * into a fragment by `RedirectActivity.redirect` and shown in the host. A missing or wrongly
     * typed field is only printed.
     */
    protected void handleFragmentRedirect(JSONObject object) {
        try {
            if (object.has("url")) {
                Intent intent = new Intent(currentContext, WebActivity.class);
                intent.putExtra("url", object.getString("url"));
                startActivity(intent);
            } else {
                Fragment fragment = RedirectActivity.redirect(object);
                this.redirect(fragment);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works only after `currentView` has been set, which subclasses do in `onCreateView`.
     */
    protected void setTextViewText(int viewId, String text) {
        TextView t = currentView.findViewById(viewId);
        t.setText(text);
    }

    /**
     * Hands the fragment to MainActivity, which performs the switch. It silently does nothing when
     * no context can be found.
     */
    protected void redirect(Fragment fragment) {
        if (this.currentContext == null) this.currentContext = this.getContext();
        if (this.currentContext == null) return;
        MainActivity mainActivity = (MainActivity) this.currentContext;
        if (mainActivity != null) {
            mainActivity.redirectFragment(fragment);
        }
    }

    /**
     * Same lookup as `redirect`, but delegates to `closeThenRedirectFragment` on the host.
     */
    protected void redirectThenClose(Fragment fragment) {
        if (this.currentContext == null) this.currentContext = this.getContext();
        if (this.currentContext == null) return;
        MainActivity mainActivity = (MainActivity) this.currentContext;
        if (mainActivity != null) {
            mainActivity.closeThenRedirectFragment(fragment);
        }
    }

    /**
     * Selects host tab 0.
     */
    protected void backToHome() {
        if (this.currentContext == null) this.currentContext = this.getContext();
        if (this.currentContext == null) return;
        MainActivity context = (MainActivity) this.currentContext;
        context.initSelectTab(0);
    }

    protected void historyBack() {
        if (this.currentContext == null) this.currentContext = this.getActivity();
        if (this.currentContext == null) return;
        MainActivity context = (MainActivity) this.currentContext;
        context.onBackPressed();
    }

    /**
     * Request without an error callback.
     */
    protected void request(String moduleAction, ArrayList dataParams, Function fun) {
        request(moduleAction, dataParams, fun, null);
    }

    /**
     * `dataParams` holds two-element lists of key and value, which are merged into one JSON body;
     * a repeated key keeps its last value. The `Handler` is created without an explicit Looper, so
     * it binds to the calling thread's Looper, and this method must be called from a thread that
     * has one, such as the main thread.
     */
    @SuppressLint("HandlerLeak")
    protected void request(final String moduleAction, ArrayList dataParams, final Function fun, final Function exceptionFun) {
        try {
            JSONObject params = new JSONObject();
            if (dataParams.size() > 0) {
                for(int i = 0; i < dataParams.size(); i++) {
                    ArrayList<String> p = (ArrayList<String>) dataParams.get(i);
                    params.put(p.get(0), p.get(1));
                }
            }
            @SuppressLint("HandlerLeak") Handler h = new Handler(new Handler.Callback() {
                public boolean handleMessage(@NonNull Message msg) {
                    // Only `what == 1` is treated as a reply. Any other value sends the user to
                    // the SystemError screen and finishes the host.
                    if (msg.what == 1) {
                        try {
                            // 获取 bundle 数据
                            Bundle bundle = msg.getData();
                            if (bundle == null) {
                                systemInfo();
                            }
                            if (currentContext == null) currentContext = getActivity();
                            if (currentContext == null) return false;
                            // When the converted reply has no keys, `fun` is not called. Callers
                            // that wait for their callback to reset state never see this reply.
                            JSONObject object = Common.fromJsonToObject(bundle, currentContext);
                            if (object.length() == 0) {
                                return false;
                            }
                            if (fun != null) {
                                fun.apply(object);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that cannot be read as JSON reaches the optional error
                            // callback as its message text.
                            if (exceptionFun != null) {
                                exceptionFun.apply(e.getMessage());
                            }
                        }
                    } else {
                        systemInfo();
                    }
                    return false;
                }
            });
            RequestThread thread = new RequestThread(moduleAction, h, params);
            thread.start();
        } catch (JSONException e) {
            e.printStackTrace();
            if (exceptionFun != null) {
                exceptionFun.apply(e.getMessage());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if (exceptionFun != null) {
                exceptionFun.apply(e.getMessage());
            }
        }
    }

    /**
     * Reads one key from the JSON stored under "configs". With nothing stored, `getData` yields
     * "", which `new JSONObject` rejects by throwing JSONException. A missing key also throws.
     */
    protected String getConfig(String key) throws JSONException {
        JSONObject object = new JSONObject(getData("configs"));
        if (object.length() == 0) return null;
        return object.getString(key);
    }

    public void setUserId(String userId) {
        this.putData("userId", userId);
    }

    protected String getUserId() {
        return this.getData("userId");
    }

    /**
     * Writes into the private "common" preferences. `apply()` updates memory at once and writes to
     * disk in the background. Nothing is stored when there is no context.
     */
    protected void putData(String key, String value) {
        if (this.currentContext == null) this.currentContext = this.getActivity();
        if (this.currentContext == null) return;
        SharedPreferences shPre = this.currentContext.getSharedPreferences("common", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shPre.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns "" both for a missing key and for a detached fragment, so callers cannot tell these
     * apart.
     */
    protected String getData(String key) {
        if (this.currentContext == null) this.currentContext = this.getActivity();
        if (this.currentContext == null) {
            return "";
        }
        return this.currentContext.getSharedPreferences("common", Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Opens SystemError and finishes the host activity. It does nothing without a cached context.
     */
    protected void systemInfo() {
        if (this.currentContext != null) {
            Intent intent = new Intent(this.currentContext, SystemError.class);
            startActivity(intent);
            ((Activity) this.currentContext).finish();
        }
    }

    /**
     * A null `context` falls back to the fragment's activity; with neither, no toast is shown.
     */
    protected void toast(Context context, String msg) {
        if (context == null) {
            context = this.getActivity();
        }
        if (context == null) {
            return;
        }
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Shows a dialog built from `R.layout.dialog` with `tips` in its `R.id.tip` text, or a default
     * text when `tips` is empty. The caller owns the returned dialog and must dismiss it. It
     * returns null when there is no context.
     */
    protected AlertDialog showLoading(String tips) {
        if (this.currentContext == null) this.currentContext = this.getActivity();
        if (this.currentContext == null) return null;
        // 使用dialog 加载
        if (tips == null || tips.isEmpty()) tips = "数据处理中...";
        AlertDialog.Builder builder = new AlertDialog.Builder(this.currentContext);
        View view = View.inflate(this.currentContext, R.layout.dialog, null);
        TextView tip = view.findViewById(R.id.tip);
        tip.setText(tips);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public AlertDialog showLoading() {
        return this.showLoading("数据处理中...");
    }

}
