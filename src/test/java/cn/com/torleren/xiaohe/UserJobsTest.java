/*
 * Covers the account screens starting from MainActivity: password and WeChat login, registration
 * with an SMS code, password recovery, the user centre rows, profile editing, password and phone
 * change, logout and the about page. Pages shown inside MainActivity are fragments on its back
 * stack, reached through top and topName by the name of the last entry. Login, registration and
 * recovery are activities taken with AppRunner.next, and other launches are read from the recorded
 * intents. The userId preference is the login state checked throughout, and SMS codes are read
 * back with AppRunner.sms.
 */
package cn.com.torleren.xiaohe;

import static cn.com.torleren.xiaohe.AppRunner.click;
import static cn.com.torleren.xiaohe.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.com.torleren.xiaohe.Login.FindPwdActivity;
import cn.com.torleren.xiaohe.Login.LoginActivity;
import cn.com.torleren.xiaohe.Login.RegActivity;
import cn.com.torleren.xiaohe.Util.Enum;
import cn.com.torleren.xiaohe.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Log in, register, find password, the user centre, edit profile, password and phone, log out
 * and about us, each from the app's start. Users who change a password or phone are new ones.
 */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {
    @Rule public final AppRunner.Windows windows = new AppRunner.Windows();
    /**
     * Text of the latest toast Robolectric recorded.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void waitToast(String text) {
        waitFor(() -> text.equals(toast()));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static View top(MainActivity main) {
        FragmentManager fm = main.getSupportFragmentManager();
        // The top back-stack entry's name is used as the fragment tag; with an empty back stack
        // getBackStackEntryAt(-1) throws, so it is only called while a page is stacked.
        Fragment f = fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
        return f.getView();
    }

    private static String topName(MainActivity main) {
        FragmentManager fm = main.getSupportFragmentManager();
        // An empty string stands for no stacked page, so waits can compare names without a null
        // check.
        return fm.getBackStackEntryCount() == 0 ? "" : fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
    }

    /** Home's user-centre icon; logged in, on to the row given (0: none). */
    private static View userCentre(MainActivity main, int row) {
        click(main.findViewById(R.id.userCenter));
        // Row 0 keeps the user centre page; any other id is tapped and the page it pushes is
        // returned.
        if (row != 0) click(top(main).findViewById(row));
        return top(main);
    }

    private static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Component starts read as short class name plus the url extra; implicit ones as action
        // plus data, e.g. a dial intent gives its action and a tel: URI.
        return i.getComponent() != null ? i.getComponent().getShortClassName() + " " + i.getStringExtra("url") : i.getAction() + " " + i.getData();
    }

    /** Sets the shown option pickers to the given indexes and submits. */
    private static void pick(int... values) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The first NumberPicker found leads to its parent, whose children are the columns in
        // order, so values[i] goes to column i.
        ViewGroup columns = (ViewGroup) ((NumberPicker) findPicker(d.getWindow().getDecorView())).getParent();
        for (int i = 0; i < values.length; i++) ((NumberPicker) columns.getChildAt(i)).setValue(values[i]);
        click(((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static View findPicker(View v) {
        if (v instanceof NumberPicker) return v;
        // Depth-first search; the loop condition also stops at leaves that are not ViewGroups, and
        // null comes back when no picker exists.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View p = findPicker(((ViewGroup) v).getChildAt(i));
            if (p != null) return p;
        }
        return null;
    }

    @Test
    public void logsInWithPasswordOnly() {
        MainActivity main = AppRunner.start();
        click(main.findViewById(R.id.userCenter));
        Activity login = AppRunner.next(main, LoginActivity.class);
        View v = login.getWindow().getDecorView();
        click(v.findViewById(R.id.loginBtn));
        // An empty name, a short password, a wrong password and WeChat not installed each leave
        // userId empty and the login screen open.
        assertEquals("请输入用户名或手机号", toast());
        type(v, R.id.userName, "13800000000");
        // Seven characters with the spaces, but rejected as too short, so the spaces do not count
        // toward the length.
        type(v, R.id.userPwd, " 12345 ");
        click(v.findViewById(R.id.loginBtn));
        assertEquals("密码长度要大于5位", toast());
        type(v, R.id.userPwd, "654321");
        click(v.findViewById(R.id.loginBtn));
        waitToast("用户名或密码错误");
        click(v.findViewById(R.id.weiXin));
        assertEquals("未安装微信客户端", toast());
        assertEquals("", AppRunner.prefs().getString("userId", ""));
        assertFalse(login.isFinishing());
        type(v, R.id.userPwd, "123456");
        click(v.findViewById(R.id.loginBtn));
        // The right password finishes LoginActivity and stores userId "1" for this account.
        waitFor(login::isFinishing);
        assertEquals("登录成功！", toast());
        assertEquals("1", AppRunner.prefs().getString("userId", ""));
    }

    /** WeChat's answer to the login request, handed to the started WXEntryActivity as the SDK hands it. */
    private static String weChat(String code, int errCode) {
        // Clears toasts so the wait below ends on this answer's toast; LOGIN_STATE marks the
        // response as the login request's.
        ShadowToast.reset();
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.state = Enum.LOGIN_STATE;
        resp.code = code;
        resp.errCode = errCode;
        wx.onResp(resp);
        waitFor(() -> toast() != null && wx.isFinishing());
        // The userId preference after the answer, empty when no login happened.
        return AppRunner.prefs().getString("userId", "");
    }

    @Test
    public void logsInWithWeChatsAnswer() {
        MainActivity main = AppRunner.start();
        click(main.findViewById(R.id.userCenter));
        ActivityController<LoginActivity> login = BuyJobsTest.open(main, LoginActivity.class);
        // A fresh phone number makes the code new, so the first successful answer creates a user.
        String code = "wx" + AppRunner.phone();
        assertEquals("", weChat(code, BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals("已取消微信登录", toast());
        String userId = weChat(code, BaseResp.ErrCode.ERR_OK);
        assertEquals("登录成功！", toast());
        assertFalse(userId.isEmpty());
        // Resuming LoginActivity after a WeChat login finishes it.
        login.pause().resume();
        assertTrue(login.get().isFinishing());
        // the same WeChat account again: the same user
        AppRunner.prefs().edit().putString("userId", "").commit();
        assertEquals(userId, weChat(code, BaseResp.ErrCode.ERR_OK));
    }

    @Test
    public void registersWithSmsCodeAndAgreement() throws Exception {
        MainActivity main = AppRunner.start();
        click(main.findViewById(R.id.userCenter));
        Activity login = AppRunner.next(main, LoginActivity.class);
        click(login.findViewById(R.id.regBtn));
        assertTrue(login.isFinishing());
        Activity reg = AppRunner.next(login, RegActivity.class);
        View v = reg.getWindow().getDecorView();
        String phone = AppRunner.phone();
        // A seven-digit number fails the format check before any code is sent.
        type(v, R.id.phone, "1350000");
        click(v.findViewById(R.id.sendCode));
        assertEquals("手机格式不正确", toast());
        type(v, R.id.phone, phone);
        click(v.findViewById(R.id.sendCode));
        waitToast("验证码发送成功");
        // After sending, the button counts down; the pattern accepts any second in the fifties.
        waitFor(() -> text(v, R.id.sendCode).matches("5\\d秒后发送"));
        type(v, R.id.userName, "u" + phone);
        type(v, R.id.userPwd, "abc123");
        type(v, R.id.code, AppRunner.sms(phone));
        click(v.findViewById(R.id.regBtn));
        // Without the checkbox a toast blocks registration; with it, a dialog appears whose agree
        // button completes it.
        assertEquals("请先同意《用户注册协议》", toast());
        click(v.findViewById(R.id.checkBox));
        click(v.findViewById(R.id.regBtn));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.agree));
        waitFor(reg::isFinishing);
        assertEquals("恭喜，注册成功！", toast());
        assertFalse(AppRunner.prefs().getString("userId", "").isEmpty());
    }

    @Test
    public void findsPasswordThenLogsInWithIt() throws Exception {
        // newUser creates the account first, so recovery runs on a phone the server knows.
        String phone = AppRunner.newUser();
        MainActivity main = AppRunner.start();
        click(main.findViewById(R.id.userCenter));
        Activity login = AppRunner.next(main, LoginActivity.class);
        click(login.findViewById(R.id.findPwd));
        Activity find = AppRunner.next(login, FindPwdActivity.class);
        View v = find.getWindow().getDecorView();
        type(v, R.id.phone, phone);
        click(v.findViewById(R.id.sendCode));
        waitToast("验证码发送成功");
        type(v, R.id.code, "x");
        click(v.findViewById(R.id.firstStepBtn));
        waitToast("验证码不正确");
        type(v, R.id.code, AppRunner.sms(phone));
        click(v.findViewById(R.id.firstStepBtn));
        // The second step shows only after the right code, and its two passwords must match before
        // they are sent.
        waitFor(() -> v.findViewById(R.id.secondStep).getVisibility() == View.VISIBLE);
        type(v, R.id.userPwd, "newpw1");
        type(v, R.id.reUserPwd, "newpw2");
        click(v.findViewById(R.id.secondStepBtn));
        assertEquals("两处密码不一致", toast());
        type(v, R.id.reUserPwd, "newpw1");
        click(v.findViewById(R.id.secondStepBtn));
        waitFor(find::isFinishing);
        assertEquals("密码修改成功", toast());
        // Logging in with the new password shows the server stored it.
        AppRunner.login(main, phone, "newpw1");
        assertFalse(AppRunner.prefs().getString("userId", "").isEmpty());
    }

    @Test
    public void userCentreAsksToLogInThenFillsAndOpensEachRow() {
        // Fourteen rows against thirteen screens: every row but the last opens a fragment, while
        // lotus, the last, starts a web page.
        int[] rows = {R.id.setting, R.id.message, R.id.order, R.id.credit, R.id.vip, R.id.buyvip, R.id.album, R.id.collect,
                R.id.coupons, R.id.followWork, R.id.shareVip, R.id.play, R.id.contact, R.id.lotus};
        String[] screens = {"SettingFragment", "MessageFragment", "OrderFragment", "CreditFragment", "VipFragment", "VipFragment",
                "BookFragment", "CollectFragment", "CouponsFragment", "FollowWorkFragment", "VipShareFragment", "RecordFragment", "AboutUsFragment"};
        MainActivity main = AppRunner.start();
        // A cmd 100 broadcast on operator.usercenter opens the user centre while logged out.
        main.sendBroadcast(new Intent("operator.usercenter").putExtra("cmd", 100));
        waitFor(() -> topName(main).equals("UserFragment"));
        View v = top(main);
        assertEquals("请先登录", text(v, R.id.nickname));
        // Logged out, every row starts LoginActivity instead of its page.
        for (int id : rows) {
            click(v.findViewById(id));
            assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        main.onBackPressed();
        AppRunner.login(main);
        View u = userCentre(main, 0);
        waitFor(() -> text(u, R.id.nickname).equals("13800000000"));
        // The VIP line is either a buy prompt or an expiry time, then two spaces and the credit
        // points.
        assertTrue(text(u, R.id.buyvip), text(u, R.id.buyvip).matches("(立即购买VIP|VIP到期时间：.+)  积分\\d+"));
        assertEquals(View.VISIBLE, u.findViewById(R.id.vip).getVisibility());
        // The avatar is awaited until its drawable is 64 px wide.
        waitFor(() -> ((android.widget.ImageView) u.findViewById(R.id.avatar)).getDrawable().getIntrinsicWidth() == 64);
        for (int i = 0; i < rows.length; i++) {
            click(top(main).findViewById(rows[i]));
            // i indexes both arrays; vip and buyvip both lead to VipFragment.
            if (i < screens.length) {
                assertEquals(screens[i], topName(main));
                main.onBackPressed();
                waitFor(() -> topName(main).equals("UserFragment"));
            } else {
                assertEquals(".WebActivity https://lotus.example/app/lotus", started(main));
            }
        }
    }

    @Test
    public void editsProfileAndReloadShowsIt() throws Exception {
        String phone = AppRunner.newUser();
        MainActivity main = AppRunner.start();
        AppRunner.login(main, phone, "123456");
        // tapped before the profile has come: a save sends no sex or birthday, the date picker opens at today
        userCentre(main, 0).findViewById(R.id.setting).performClick();
        // executePendingTransactions makes the setting page exist at once, before anything else
        // runs on the looper.
        main.getSupportFragmentManager().executePendingTransactions();
        View v = top(main);
        v.findViewById(R.id.saveSetting).performClick();
        v.findViewById(R.id.birthday).performClick();
        // The date picker opened from the empty birthday is only dismissed; the save before it
        // produces the toast awaited next.
        ShadowDialog.getLatestDialog().dismiss();
        waitToast("保存成功");
        waitFor(() -> text(v, R.id.loginName).equals("u" + phone));
        assertEquals(phone, text(v, R.id.phone));
        assertEquals("修改手机号", text(v, R.id.phoneEdit));
        assertEquals("请完善资料，您将获得20积分", text(v, R.id.creditTip));
        type(v, R.id.nickName, "小名");
        type(v, R.id.realName, "张三");
        type(v, R.id.job, "老师");
        click(v.findViewById(R.id.sex));
        // The sex picker has one column, set to value 2 through pick.
        pick(2);
        assertEquals("女", text(v, R.id.sex));
        click(v.findViewById(R.id.birthday));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months start at 0 in DatePickerDialog, so month 4 shows as 5, with no zero padding on
        // month or day.
        date.updateDate(2015, 4, 9);
        click(date.getButton(DatePickerDialog.BUTTON_POSITIVE));
        assertEquals("2015-5-9", text(v, R.id.birthday));
        Dialog sex = ShadowDialog.getLatestDialog();
        // The area dialog may not open at once, so the field is clicked until a dialog other than
        // the sex picker is latest; pick then sets its three columns.
        waitFor(() -> v.findViewById(R.id.area).performClick() && ShadowDialog.getLatestDialog() != sex);
        pick(0, 0, 2);
        assertEquals("北京市 北京市 朝阳区", text(v, R.id.area));
        click(v.findViewById(R.id.saveSetting));
        // The first complete save awards 20 credit; reopening shows every field and hides the
        // credit tip.
        waitToast("保存成功，获得20积分");
        main.onBackPressed();
        click(top(main).findViewById(R.id.setting));
        View r = top(main);
        waitFor(() -> text(r, R.id.nickName).equals("小名"));
        assertEquals("张三 老师 女 2015-5-9", text(r, R.id.realName) + " " + text(r, R.id.job) + " " + text(r, R.id.sex) + " " + text(r, R.id.birthday));
        waitFor(() -> text(r, R.id.area).equals("北京市 北京市 朝阳区"));
        assertEquals(View.GONE, r.findViewById(R.id.creditTip).getVisibility());
    }

    @Test
    public void changesPasswordAndPhone() throws Exception {
        String phone = AppRunner.newUser(), phone2 = AppRunner.phone();
        MainActivity main = AppRunner.start();
        AppRunner.login(main, phone, "123456");
        View s = userCentre(main, R.id.setting);
        waitFor(() -> text(s, R.id.pwdEdit).equals("修改密码"));
        click(s.findViewById(R.id.pwdEdit));
        View p = top(main);
        type(p, R.id.oldPwd, "12345");
        click(p.findViewById(R.id.btn));
        // A five-character old password is refused locally before the server is asked.
        assertEquals("旧密码要大于6位", toast());
        type(p, R.id.oldPwd, "654321");
        type(p, R.id.newPwd, "abcdef");
        type(p, R.id.reNewPwd, "abcdeg");
        click(p.findViewById(R.id.btn));
        assertEquals("两处密码不一致", toast());
        type(p, R.id.reNewPwd, "abcdef");
        click(p.findViewById(R.id.btn));
        // Order of checks: old-password length, matching new passwords, then the server refusing a
        // wrong old password.
        waitToast("原密码不正确");
        type(p, R.id.oldPwd, "123456");
        click(p.findViewById(R.id.btn));
        waitToast("密码修改成功");
        waitFor(() -> topName(main).equals("SettingFragment"));
        click(top(main).findViewById(R.id.phoneEdit));
        View ph = top(main);
        type(ph, R.id.phone, "13800000000");
        click(ph.findViewById(R.id.sendCode));
        // A number already registered is refused when the code is requested.
        waitToast("该手机号已被使用");
        type(ph, R.id.phone, phone2);
        click(ph.findViewById(R.id.sendCode));
        waitToast("验证码发送成功");
        waitFor(() -> text(ph, R.id.sendCode).matches("5\\d秒后发送"));
        type(ph, R.id.code, "12345");
        click(ph.findViewById(R.id.btn));
        // A five-character code is refused locally with the enter-code toast.
        assertEquals("请输入验证码", toast());
        type(ph, R.id.code, AppRunner.sms(phone2));
        click(ph.findViewById(R.id.btn));
        waitToast("手机号修改成功");
        waitFor(() -> topName(main).equals("SettingFragment") && text(top(main), R.id.phone).equals(phone2));
        // The server's login with the new phone and the new password must answer ok.
        assertTrue(AppRunner.post("login/login", "memberName=" + phone2 + "&memberPwd=abcdef").contains("\"ok\""));
    }

    @Test
    public void logsOutAfterConfirming() {
        MainActivity main = AppRunner.start();
        AppRunner.login(main);
        View s = userCentre(main, R.id.setting);
        click(s.findViewById(R.id.logout));
        // The negative button keeps the user logged in; the positive one clears userId, empties
        // the back stack and returns to Home.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("1", AppRunner.prefs().getString("userId", ""));
        click(s.findViewById(R.id.logout));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("", AppRunner.prefs().getString("userId", ""));
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(main.getViewPagerVisibility());
        assertTrue(main.findViewById(R.id.activity_home).isSelected());
        click(main.findViewById(R.id.userCenter));
        AppRunner.next(main, LoginActivity.class);
    }

    @Test
    public void aboutUsShowsVersionPagesNumbersAndStoresPush() throws Exception {
        MainActivity main = AppRunner.start();
        AppRunner.login(main);
        View a = userCentre(main, R.id.contact);
        // versionNum must show the installed package's versionName.
        assertEquals(main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName, text(a, R.id.versionNum));
        click(a.findViewById(R.id.agreement));
        assertEquals(".WebActivity https://app.example/App/Webview/agreement", started(main));
        click(a.findViewById(R.id.privacy));
        assertEquals(".WebActivity https://app.example/apk/xieyi.html?v=1", started(main));
        click(a.findViewById(R.id.ertong));
        assertEquals(".WebActivity https://app.example/apk/ertong.html?v=1", started(main));
        click(a.findViewById(R.id.telephone2));
        assertEquals(Intent.ACTION_DIAL + " tel:000-00000002", started(main));
        click(a.findViewById(R.id.logoff));
        // Account deletion asks through an AppCompat dialog and then dials a number other than the
        // telephone2 row's.
        click(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Intent.ACTION_DIAL + " tel:000-00000000", started(main));
        // The push switch starts on, and each tap writes msg_push; reopening the page shows the
        // stored no as unchecked.
        assertTrue(((Switch) a.findViewById(R.id.switchView)).isChecked());
        click(a.findViewById(R.id.switchView));
        assertEquals("no", AppRunner.prefs().getString("msg_push", ""));
        main.onBackPressed();
        click(top(main).findViewById(R.id.contact));
        Switch push = top(main).findViewById(R.id.switchView);
        assertFalse(push.isChecked());
        click(push);
        assertEquals("yes", AppRunner.prefs().getString("msg_push", ""));
    }
}
