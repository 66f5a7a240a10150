package cn.com.torleren.xiaohe.Util;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * 生日选择对话框
 */
public class NewDatePicker extends DatePickerDialog {
    public NewDatePicker(Context context, int themeResId, OnDateSetListener listener, int year, int month, int day) {
        super(context, themeResId, listener, year, month, day);
    }
}
