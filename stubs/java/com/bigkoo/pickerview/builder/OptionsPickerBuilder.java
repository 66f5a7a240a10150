// Stand-in for OptionsPickerBuilder of the Android-PickerView library (com.bigkoo.pickerview),
// which no registry serves: collects the dialog's texts and builds an OptionsPickerView.
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

public class OptionsPickerBuilder {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private String title, cancelText = "Cancel", submitText = "OK";
    private int contentTextSize = 18;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public OptionsPickerBuilder setTitleText(String title) {
        this.title = title;
        return this;
    }

    public OptionsPickerBuilder setContentTextSize(int size) {
        this.contentTextSize = size;
        return this;
    }

    public OptionsPickerBuilder setCancelText(String text) {
        this.cancelText = text;
        return this;
    }

    public OptionsPickerBuilder setSubmitText(String text) {
        this.submitText = text;
        return this;
    }

    public <T> OptionsPickerView<T> build() {
        return new OptionsPickerView<>(context, listener, title, contentTextSize, cancelText, submitText);
    }
}
