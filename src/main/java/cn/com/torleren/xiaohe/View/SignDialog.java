/*
 * Dialog that shows a credit value, a name and a tip. It uses the transparent dialog style unless
 * another theme is given. onCreate inflates sign_dialog, sets the window to 90% of the screen
 * width, centres it, and closes the dialog on a tap on the creditBg layout. setSignData looks up
 * views in that layout, so it works only after onCreate has run, which happens on the first
 * show().
 */
package cn.com.torleren.xiaohe.View;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.torleren.xiaohe.R;

import java.util.ArrayList;

public class SignDialog extends Dialog implements View.OnClickListener{
    private Context cnt;
    private LinearLayout layout;
    public SignDialog(Context context) {
        super(context, R.style.dialogTransparent);
        this.cnt = context;
    }

    public SignDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.cnt = context;
    }

    protected SignDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.cnt = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_dialog);

        this.layout = this.findViewById(R.id.creditBg);
        this.layout.setOnClickListener(this);

        Window window=this.getWindow();
        WindowManager.LayoutParams lp=window.getAttributes();

        //修改宽度为整个屏幕宽度的90%
        lp.width=(int)(this.cnt.getResources().getDisplayMetrics().widthPixels*0.9);
        window.setAttributes(lp);
        //将界面放在屏幕中央
        window.setGravity(Gravity.CENTER);
    }
    /**
     * Uses the first three elements in order: credit value, name and tip. Each is joined to "", so
     * a number 15 shows as "15" and a null shows as "null". A list shorter than three elements
     * throws IndexOutOfBoundsException.
     */
    public void setSignData(ArrayList datas){
        TextView credit = this.layout.findViewWithTag("creditValue");
        credit.setText(""+datas.get(0));
        TextView name = this.layout.findViewWithTag("creditName");
        name.setText(""+datas.get(1));
        TextView tip = this.layout.findViewWithTag("signTip");
        tip.setText(""+datas.get(2));
    }
    /**
     * Registered only on the creditBg layout, so a tap anywhere on that background closes the
     * dialog.
     */
    @Override
    public void onClick(View view) {
        this.dismiss();
    }
}
