// Stand-in for OptionsPickerView of the Android-PickerView library (com.bigkoo.pickerview), which
// no registry serves: a dialog of one or three NumberPicker columns, the second and third
// following the first; submit hands the chosen indexes to the OnOptionsSelectListener.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.contrarywind.interfaces.IPickerViewData;

import java.util.List;

public class OptionsPickerView<T> {
    private final NumberPicker[] pickers = new NumberPicker[3];
    private final AlertDialog dialog;
    private List<List<T>> options2Items;
    private List<List<List<T>>> options3Items;

    public OptionsPickerView(Context context, final OnOptionsSelectListener listener, String title,
                             int textSize, String cancelText, String submitText) {
        final LinearLayout layout = new LinearLayout(context);
        for (int i = 0; i < 3; i++) {
            pickers[i] = new NumberPicker(context);
            // The content text size is applied only from API 29, where NumberPicker gained
            // setTextSize. Below that level the builder's size is ignored, unlike the library,
            // whose wheels always use it.
            if (Build.VERSION.SDK_INT >= 29) {
                pickers[i].setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                        context.getResources().getDisplayMetrics()));
            }
            layout.addView(pickers[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        pickers[0].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                follow(true);
            }
        });
        pickers[1].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                follow(false);
            }
        });
        dialog = new AlertDialog.Builder(context).setTitle(title).setView(layout)
                .setNegativeButton(cancelText, null)
                .setPositiveButton(submitText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onOptionsSelect(pickers[0].getValue(), pickers[1].getValue(),
                                pickers[2].getValue(), layout);
                    }
                }).create();
    }

    public void setPicker(List<T> options1Items) {
        setPicker(options1Items, null, null);
    }

    public void setPicker(List<T> options1Items, List<List<T>> options2Items, List<List<List<T>>> options3Items) {
        this.options2Items = options2Items;
        this.options3Items = options3Items;
        setItems(pickers[0], options1Items);
        pickers[1].setVisibility(options2Items == null ? View.GONE : View.VISIBLE);
        pickers[2].setVisibility(options3Items == null ? View.GONE : View.VISIBLE);
        follow(true);
    }

    // Refills the second column (when asked) and the third from the current choice above them.
    private void follow(boolean second) {
        int first = pickers[0].getValue();
        if (second && options2Items != null) {
            setItems(pickers[1], options2Items.get(first));
        }
        if (options3Items != null) {
            setItems(pickers[2], options3Items.get(first).get(pickers[1].getValue()));
        }
    }

    private void setItems(NumberPicker picker, List<T> items) {
        String[] texts = new String[items.size()];
        for (int i = 0; i < texts.length; i++) {
            T item = items.get(i);
            texts[i] = item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
        }
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(texts.length - 1);
        picker.setDisplayedValues(texts);
        picker.setValue(0);
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
