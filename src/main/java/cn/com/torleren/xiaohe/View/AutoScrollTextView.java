package cn.com.torleren.xiaohe.View;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * 标题跑马灯：单行，超出宽度时滚动
 */
public class AutoScrollTextView extends AppCompatTextView {
    public AutoScrollTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * width is the caller's measured width; the marquee uses the view's own width, so it is unused.
     */
    public void initScrollTextView(int width, String text) {
        setText(text);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
    }

    public void startScroll() {
        setSelected(true);
    }
}
