/*
 * Drives the app under Robolectric as the launcher and a user would, and reaches the test server
 * directly for setup the screens cannot do. Replies from request threads arrive on the main
 * looper, so every wait goes through waitFor, which idles that looper in a loop until a condition
 * holds or twenty seconds pass. startController seeds preferences, runs SplashActivity and hands
 * on to MainActivity through nextController, and login and loginNewUser build on that. newUser,
 * sms and post talk to the server over plain HTTP, and Windows is the per-test rule that closes
 * every window a test left open.
 */
package cn.com.torleren.xiaohe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.Login.LoginActivity;
import cn.com.torleren.xiaohe.Util.RequestThread;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helpers: the app started as its launcher starts it, against the stand-in server, and the
 * main looper run until the server's replies have reached the screens.
 */
public final class AppRunner {
    /**
     * Same base URL the app's RequestThread uses, so a path given to post reaches the server the
     * app itself talks to.
     */
    public static final String SERVER = RequestThread.BASE_URL;
    /**
     * One shared instance, so waitFor can compare by identity and install it only once.
     */
    private static final Thread.UncaughtExceptionHandler PRINT = (thread, e) -> e.printStackTrace();
    /**
     * Unseeded, so phone numbers differ from run to run.
     */
    private static final Random RANDOM = new Random();

    /**
     * Every test class's rule: when a test ends, the windows it opened (activities, dialogs, popups)
     * close, so that a late reply to one of its threads lays out none of its views in a later test
     * or while Robolectric sets the next one up.
     */
    public static final class Windows extends ExternalResource {
        @Override
        protected void after() {
            WindowManagerGlobal g = WindowManagerGlobal.getInstance();
            // Removes every attached root view at once (the true flag), whatever opened it:
            // activity, dialog or popup.
            for (String name : g.getViewRootNames()) g.removeView(g.getRootView(name), true);
            // FileProvider keeps the folders of the first test's files for the whole JVM
            ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        }
    }

    /** Runs the main looper until cond holds: replies come back from RequestThread through it. */
    public static void waitFor(BooleanSupplier cond) {
        // The crash reporter the app starts (Bugly) ends the process on any uncaught exception;
        // here a stray one from a thread of an earlier test is only printed.
        if (Thread.getDefaultUncaughtExceptionHandler() != PRINT) Thread.setDefaultUncaughtExceptionHandler(PRINT);
        // The deadline is real wall time, not looper time, so a condition that never holds fails
        // with an AssertionError instead of hanging the run.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs everything queued on the main looper so far, including reply callbacks that
            // request threads posted.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            // Checked after the condition, so a condition met right at the deadline still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The short real sleep gives background threads time to post their replies before the
            // next idle.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    public static SharedPreferences prefs() {
        // The "common" file holds the keys these tests read back: userId, configs, avPlayInfo and
        // userCallbackResume.
        return RuntimeEnvironment.getApplication().getSharedPreferences("common", Context.MODE_PRIVATE);
    }

    /** SplashActivity on a later run (consent given, permissions answered) on to MainActivity. */
    public static MainActivity start() {
        return startController().get();
    }

    /** start, keeping MainActivity's controller, for tests that pause and resume it. */
    public static ActivityController<MainActivity> startController() {
        // commit writes synchronously, so SplashActivity already sees a later run when it is
        // created below.
        prefs().edit().putString("authAgreement", "yes").putString("noNotification", "yes").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Delivers an empty permission result under request code 3, so the splash goes on as
        // though its prompt had been answered.
        splash.onRequestPermissionsResult(3, new String[0], new int[0]);
        ActivityController<MainActivity> main = nextController(splash, MainActivity.class);
        shadowOf(splash).clearNextStartedActivities();  // the permission prompt, answered above
        return main;
    }

    /** Builds the activity that a started, as the system would, once a has asked for it. */
    public static Activity next(Activity a, Class<? extends Activity> type) {
        return nextController(a, type).get();
    }

    /**
     * Takes the first start a recorded, failing with the intent's text if it names another class,
     * then builds that class from the same intent; setup() runs create, start and resume.
     */
    private static <T extends Activity> ActivityController<T> nextController(Activity a, Class<T> type) {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(type.getName())) throw new AssertionError(intent.toString());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Logs in through LoginActivity as the user would (the seed user unless told otherwise). */
    public static void login(Activity from, String name, String pwd) {
        // Robolectric only records this start, and next then builds the recorded activity.
        from.startActivity(new Intent(from, LoginActivity.class));
        Activity login = next(from, LoginActivity.class);
        ((EditText) login.findViewById(R.id.userName)).setText(name);
        ((EditText) login.findViewById(R.id.userPwd)).setText(pwd);
        login.findViewById(R.id.loginBtn).performClick();
        // LoginActivity finishes once the server accepts the login, so with wrong credentials this
        // wait times out.
        waitFor(login::isFinishing);
    }

    public static void login(Activity from) {
        login(from, "13800000000", "123456");
    }

    /** A phone number of 13[5-7]xxxxxxxx, drawn at random so no earlier run has used it. */
    public static String phone() {
        // nextInt(300000000) gives 0 to 299999999, so numbers run from 13500000000 to 13799999999;
        // an offset of 123 gives 13500000123.
        return String.valueOf(13500000000L + RANDOM.nextInt(300000000));
    }

    /** The code the stand-in server sent to phone by SMS. */
    public static String sms(String phone) throws Exception {
        return new JSONObject(post("__test__/sms", "phone=" + phone)).getJSONObject("data").getString("code");
    }

    /** A new user registered straight at the server (name "u" + phone, password 123456): its phone. */
    public static String newUser() throws Exception {
        String phone = phone();
        post("login/regcode", "phone=" + phone);
        // regcode is sent first so that there is a code for sms to read back before reg uses it.
        post("login/reg", "memberName=u" + phone + "&password=123456&phone=" + phone + "&code=" + sms(phone));
        return phone;
    }

    /** A new user logged in through LoginActivity: its userId. */
    public static String loginNewUser(Activity from) throws Exception {
        login(from, newUser(), "123456");
        // Reads the userId the app stored on logging in, or "" if none was stored.
        return prefs().getString("userId", "");
    }

    public static void click(View v) {
        // performClick returns false when the view has no click listener; after a click, the idle
        // runs the work the click posted.
        if (!v.performClick()) throw new AssertionError("not clickable: " + v);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown texts under v, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A hidden or gone view contributes nothing, and neither do any of its children.
        if (v.getVisibility() != View.VISIBLE) return out;
        // Empty texts are skipped; buttons and edit fields are TextViews, so their texts count
        // too.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            // Depth first, in child order, so the list follows the layout from top to bottom.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Waits until no request to the server is running any more, each reply handed on. */
    public static void waitForReplies() {
        // Checks only live threads, and waitFor idles the looper before each check, so replies
        // already posted have been handled by the time it returns.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof RequestThread));
    }

    /** One holder of the adapter bound to the given rows in turn, as a list reuses it: its view. */
    public static View rebound(RecyclerView.Adapter<RecyclerView.ViewHolder> a, int... bind) {
        // The FrameLayout serves only as the parent for inflation, and view type 0 is always asked
        // for.
        RecyclerView.ViewHolder h = a.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        // Binding the same holder in turn shows what a row leaves behind: rebound(a, 0, 1) gives
        // row 1 bound over row 0.
        for (int i : bind) a.onBindViewHolder(h, i);
        return h.itemView;
    }

    /** A direct call to the stand-in server, for what only a test may do (mark an order paid). */
    public static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        // setDoOutput makes the request a POST carrying the form as its body.
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes("UTF-8")); }
        // The "\\A" delimiter makes the whole reply a single token; an empty body makes next()
        // throw.
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) { return in.useDelimiter("\\A").next(); }
    }
}
