/*
 * Shows a bottom popup that lists media items from a JSONArray and keeps an isPlay flag on each
 * item in step with the user's taps. Item taps are routed by the item's action field to the
 * OnViewItemClicked callback. For "play", the callback also receives a function that it later
 * calls with true or false to set the item's final state. popupWindow exists only once show has
 * run, and the item and cancel handlers dismiss it. While the popup is open, the host activity's
 * window is dimmed to half alpha, and it is restored when the popup is dismissed.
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

import androidx.arch.core.util.Function;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.Adapter.ChoiceMediaAdapter;
import cn.com.torleren.xiaohe.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayAndChoiceDialogView extends View implements View.OnClickListener {
    JSONArray        media = new JSONArray();
    private Context context;
    private View    view;
    private RecyclerView recyclerView;
    private PopupWindow  popupWindow;
    private OnViewItemClicked popBack;

    private ChoiceMediaAdapter adapter;

    public PlayAndChoiceDialogView(Context context) {
        super(context);
    }

    /**
     * context must be an Activity, because setBackground casts it. mediaList is kept as the same
     * object, and putMediaAndNotify edits its items in place.
     */
    public PlayAndChoiceDialogView(Context context, JSONArray mediaList, OnViewItemClicked popBack) {
        super(context);
        this.media = mediaList;
        this.popBack = popBack;
        this.context = context;
        view = inflate(context, R.layout.play_and_choice_dialog, null);
        // Lets the inflated content take focus on touch, which the popup relies on because it is
        // built focusable.
        view.setFocusableInTouchMode(true);
        recyclerView = view.findViewById(R.id.recycler);

        view.findViewById(R.id.cancel).setOnClickListener(this);
        initMediaLinearLayout();
    }

    /** 初始化章节列表 */
    private void initMediaLinearLayout() {
        // With an empty list no layout manager or adapter is set, so adapter stays null and the
        // list shows nothing.
        if (media.length() == 0) return;
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ChoiceMediaAdapter(context, media);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new ChoiceMediaAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int position) {
                try {
                    // An item without an action field throws JSONException here; it is caught
                    // below, so the tap does nothing.
                    final String action = item.getString("action");
                    // confirm: the callback receives no function, every item's isPlay is cleared,
                    // and the popup closes.
                    if (action.equals("confirm")) {
                        popBack.clickedCallback(item, null);
                        putMediaAndNotify(position, 0); //更改播放状态并通知adapter
                        popupWindow.dismiss();
                    } else if (action.equals("play")) {
                        // play: the item is marked 1 before the callback runs, and the popup stays
                        // open while the callback decides the outcome.
                        putMediaAndNotify(position, 1);
                        popBack.clickedCallback(item, new Function<Boolean, Object>() {
                            @Override
                            public Object apply(Boolean input) {
                                // true marks the tapped item 2 and false clears all items. The
                                // Boolean is unboxed, so passing null throws.
                                putMediaAndNotify(position, input ? 2 : 0);
                                return null;
                            }
                        });
                    } else {
                        // Any other action clears all flags and closes the popup without calling
                        // the callback.
                        putMediaAndNotify(position, 0);
                        popupWindow.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //更改播放状态并通知adapter
    private void putMediaAndNotify(int position, int isPlay) {
        // Sets isPlay on the item at position and 0 on every other item. For example, position 2
        // with isPlay 1 over four items gives 0, 0, 1, 0, and a position outside the list clears
        // every item.
        try {
            for (int i = 0; i < media.length(); i++) {
                JSONObject object = media.getJSONObject(i);
                // A non-object entry makes getJSONObject throw, and the catch below then skips the
                // rest of the loop and the refresh.
                object.put("isPlay", i == position ? isPlay : 0);
                media.put(i, object);
            }
            // no adapter exists when the media list is empty
            if (adapter != null) adapter.notifyDataSetChanged();
        } catch (JSONException ignored) {
        }
    }

    /** 展示章节对话框 */
    public void show() {
        // Builds a new full-width, content-height PopupWindow on each call over the same inflated
        // view.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        // Dims the activity until the dismiss listener below restores full alpha.
        setBackground(0.5f);
        // Runs whichever way the popup closes: confirm, other actions, cancel or the back key.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackground(1f);
            }
        });
    }

    private void setBackground(float alpha) {
        // Changes the alpha of the whole activity window, for example 0.5 while the popup shows
        // and 1 after it closes.
        Window window=((Activity)context).getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha=alpha;
        window.setAttributes(params);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel) {
            try {
                // An index past the end clears isPlay on every item before cancel is reported.
                putMediaAndNotify(media.length() + 1, 0);
                JSONObject object = new JSONObject();
                object.put("action", "cancel");
                // Cancel is reported as a built item whose action is "cancel", with no function.
                popBack.clickedCallback(object, null);
                popupWindow.dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 回调接口
    public interface OnViewItemClicked {
        /**
         * functionCallback is non-null only for items whose action is "play".
         */
        void clickedCallback(JSONObject item, Function<Boolean, Object> functionCallback);
    }
}
