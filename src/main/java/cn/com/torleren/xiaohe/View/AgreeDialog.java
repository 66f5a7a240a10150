/*
 * Shows a centred consent dialog whose body text links to a registration agreement and a privacy
 * policy, and reports the user's choice through OnAgreeDialog. Tapping either link calls the
 * listener with "register" or "privacy" and leaves the dialog open. Tapping agree calls it with
 * "agree" and then closes the dialog. Tapping disagree closes the dialog and ends the whole
 * process without calling the listener.
 */
package cn.com.torleren.xiaohe.View;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.com.torleren.xiaohe.R;

public class AgreeDialog extends Dialog implements View.OnClickListener {
    private Context      cnt;
    private OnAgreeDialog listener;

    public AgreeDialog(Context cnt, OnAgreeDialog listener) {
        // The listener must not be null, because both links and the agree button call it directly.
        super(cnt, R.style.dialogTransparent);
        this.cnt = cnt;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agree_dialog);
        TextView disagree = findViewById(R.id.disagree);
        TextView agree = findViewById(R.id.agree);
        disagree.setOnClickListener(this);
        agree.setOnClickListener(this);

        TextView webViewText = findViewById(R.id.webViewText);
        // The linked sentence is built from five spans appended in order. Only the two bracketed
        // titles are clickable, and each span covers its title's full length.
        SpannableString introSpannable = new SpannableString("1.您可以查看完整版");
        SpannableString registerSpannable = new SpannableString("《用户注册协议》");
        registerSpannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {listener.clickCallBack("register");}

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Calling super first applies the default link look, and the next three lines then
                // override its colour, underline and background.
                super.updateDrawState(ds);
                ds.setColor(getContext().getColor(R.color.colorPrimary));
                ds.setUnderlineText(false);
                ds.bgColor = Color.WHITE;
            }
        }, 0, registerSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString andSpannable = new SpannableString("和");
        SpannableString privacySpannable = new SpannableString("《隐私政策》");
        privacySpannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {listener.clickCallBack("privacy");}

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getContext().getColor(R.color.colorPrimary));
                ds.setUnderlineText(false);
                ds.bgColor = Color.WHITE;
            }
        }, 0, privacySpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Plain text after the second link, so taps on it reach no span.
        SpannableString closingSpannable = new SpannableString("以便了解我们收集、使用、共享、存储信息的情况，以及对信息的保护措施。");
        webViewText.append(introSpannable);
        webViewText.append(registerSpannable);
        webViewText.append(andSpannable);
        webViewText.append(privacySpannable);
        webViewText.append(closingSpannable);
        // Without LinkMovementMethod the ClickableSpans would still be drawn but would never
        // receive taps.
        webViewText.setMovementMethod(LinkMovementMethod.getInstance());

        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The window width is 90% of the screen width in pixels, for example 972 on a
        // 1080-pixel-wide display. The height stays as the style and layout set it.
        layoutParams.width = (int) (cnt.getResources().getDisplayMetrics().widthPixels * 0.9);
        window.setAttributes(layoutParams);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onClick(View view) {
        // Any view using this listener other than disagree counts as agree. Only the two buttons
        // register it here.
        if (view.getId() == R.id.disagree) {
            dismiss();
            // System.exit ends the whole process right after dismissing, so the listener is never
            // told about disagree.
            System.exit(0);
        } else {
            // The callback runs before dismiss, so the listener sees the dialog still showing.
            listener.clickCallBack("agree");
            dismiss();
        }
    }

    /**
     * Receives exactly one of "register", "privacy" or "agree".
     */
    public interface OnAgreeDialog {
        void clickCallBack(String type);
    }
}
