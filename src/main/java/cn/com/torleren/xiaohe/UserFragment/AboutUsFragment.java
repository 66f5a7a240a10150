/*
 * Shows the about screen: its title, the installed version name, a push-notification switch and
 * rows for the agreement, privacy and children's pages, phone numbers and account cancellation.
 * onCreateView reads the saved "msg_push" value into the switch and routes every tappable row to
 * the single onClick, which sends each row to a helper. Web rows go through redirectWeb to
 * WebActivity, and phone rows and the cancellation dialog go through doCall to the dialer. The
 * switch writes its new state back under the same "msg_push" key, so the next time the view is
 * built it shows that state.
 */
package cn.com.torleren.xiaohe.UserFragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.WebActivity;

public class AboutUsFragment extends BaseFragment implements View.OnClickListener {
    private Switch switchView;
    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.about_us, container, false);
        ((TextView) currentView.findViewById(R.id.appTitle)).setText("关于我们");

        switchView = currentView.findViewById(R.id.switchView);
        String msgPush = getData("msg_push");
        // The switch is on unless a value other than "yes" was saved. Nothing saved yet (empty)
        // shows on, "yes" shows on, and "no" shows off.
        switchView.setChecked(msgPush.isEmpty() || msgPush.equals("yes"));

        currentView.findViewById(R.id.historyBack).setOnClickListener(this);

        currentView.findViewById(R.id.agreement).setOnClickListener(this);
        currentView.findViewById(R.id.privacy).setOnClickListener(this);
        currentView.findViewById(R.id.ertong).setOnClickListener(this);

        currentView.findViewById(R.id.telephone1).setOnClickListener(this);
        currentView.findViewById(R.id.telephone2).setOnClickListener(this);
        currentView.findViewById(R.id.telephone3).setOnClickListener(this);
        currentView.findViewById(R.id.telephone4).setOnClickListener(this);

        currentView.findViewById(R.id.logoff).setOnClickListener(this);

        switchView.setOnClickListener(this);

        try {
            // activity is assigned here and used later by the logoff dialog and redirectWeb, so
            // taps depend on this line having run.
            activity = this.getActivity();
            // The version comes from the package manager entry for this app's own package, so the
            // label follows the installed build.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getApplication().getPackageName(), 0);
            ((TextView) currentView.findViewById(R.id.versionNum)).setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, only the stack trace is printed, and versionNum keeps whatever
            // text the layout gave it.
            e.printStackTrace();
        }

        return currentView;
    }

    @Override
    public void onClick(View view) {
        // Every listener registered in onCreateView lands here, and the view id alone picks the
        // action.
        switch (view.getId()) {
            case R.id.historyBack:
                historyBack();
                break;
            case R.id.agreement:
                redirectWeb("https://app.example/App/Webview/agreement");
                break;
            case R.id.privacy:
                redirectWeb("https://app.example/apk/xieyi.html?v=1");
                break;
            case R.id.ertong:
                redirectWeb("https://app.example/apk/ertong.html?v=1");
                break;
            case R.id.telephone1:
            case R.id.telephone2:
            case R.id.telephone3:
            case R.id.telephone4:
                // The number dialed is the text the tapped row displays, so each telephone row's
                // text must be a dialable number.
                doCall((String) ((TextView)view).getText());
                break;

            case R.id.logoff:
                // Confirming does not cancel anything itself. It only opens the dialer with a
                // fixed number, and the neutral button has no listener, so it just closes the
                // dialog.
                new AlertDialog.Builder(activity).setMessage("您确定要注销账户吗？若需要注销账户请点击”确定“联系我们！")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doCall("000-00000000");
                            }
                        }).setNeutralButton("取消", null).show();
                break;
            case R.id.switchView:
                // A Switch toggles itself before its click listener runs, so isChecked here is
                // already the new state, and it is stored as "yes" or "no".
                putData("msg_push", switchView.isChecked() ? "yes" : "no");
                break;
        }
    }

    private void doCall(String number) {
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + number);
        intent.setData(data);
        startActivity(intent);
    }

    private void redirectWeb(String url) {
        // WebActivity receives the page address under the "url" extra.
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }
}
