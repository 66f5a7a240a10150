/*
 * Shows an inflated layout as a bottom popup with two choices and a cancel button, dimming the
 * host activity's window while the popup is open. Tapping any of the three buttons closes the
 * popup. Only the two choices are reported to the OnPopViewItemClicked callback, as "firstItem" or
 * "secondItem".
 */
package cn.com.torleren.xiaohe.View;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import cn.com.torleren.xiaohe.R;

public class PopUpWithChoiceView extends View implements View.OnClickListener {
    private View        view;
    private PopupWindow popupWindow;
    private Window      window;

    private OnPopViewItemClicked popBack;

    public PopUpWithChoiceView(Context context) {
        super(context);
    }

    /**
     * context must be an Activity. The layout must contain views with the ids cancel, firstItem
     * and secondItem, or initData fails on a null view.
     */
    public PopUpWithChoiceView(Context context, int layout, OnPopViewItemClicked popBack) {
        super(context);
        this.popBack = popBack;
        // The window is looked up once here and reused for every dim and restore.
        window = ((Activity) context).getWindow();
        view = inflate(context, layout, null);
        view.setFocusableInTouchMode(true);

        initData();
    }

    private void initData() {
        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.firstItem).setOnClickListener(this);
        view.findViewById(R.id.secondItem).setOnClickListener(this);
    }

    public void show() {
        // Builds a new full-width, content-height PopupWindow on each call over the same inflated
        // view.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        // Half alpha dims the activity until the dismiss listener sets it back to 1.
        setBackground(0.5f);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackground(1f);
            }
        });
    }

    private void setBackground(float alpha) {
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = alpha;
        window.setAttributes(params);
    }

    @Override
    public void onClick(View view) {
        // Dismissing first restores the window's alpha before the callback runs, whichever button
        // was tapped.
        popupWindow.dismiss();
        int id = view.getId();
        // cancel matches neither check, so tapping it only closes the popup.
        if (id == R.id.firstItem) popBack.clickedCallback("firstItem");
        else if (id == R.id.secondItem) popBack.clickedCallback("secondItem");
    }

    public interface OnPopViewItemClicked {
        /**
         * action is always "firstItem" or "secondItem"; cancel is never reported.
         */
        void clickedCallback(String action);
    }
}
