// Stand-in for the BannerLayout library (com.yyydjk.library), which no registry serves: shows
// the given image URLs one at a time through the ImageLoader, switching every 3 seconds, and
// reports a click with the position shown.
package com.yyydjk.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class BannerLayout extends FrameLayout {
    /**
     * This interval is fixed here, and the attrs passed to the constructor are never read, while
     * the library takes its autoplay interval and indicator settings from the layout's XML
     * attributes.
     */
    private static final long INTERVAL = 3000;
    private final ImageView imageView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            show(position + 1);
        }
    };
    private ImageLoader imageLoader;
    private OnBannerItemClickListener onBannerItemClickListener;
    private List<String> urls = new ArrayList<>();
    private int position;

    public BannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A single ImageView is swapped between URLs, so this stub has no swiping between pages
        // and no indicator, both of which the library's banner provides.
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBannerItemClickListener != null && !urls.isEmpty()) {
                    onBannerItemClickListener.onItemClick(position);
                }
            }
        });
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setViewUrls(List<String> urls) {
        this.urls = urls;
        show(0);
    }

    public void setOnBannerItemClickListener(OnBannerItemClickListener listener) {
        this.onBannerItemClickListener = listener;
    }

    private void show(int index) {
        handler.removeCallbacks(next);
        if (urls.isEmpty()) {
            return;
        }
        position = index % urls.size();
        imageLoader.displayImage(getContext(), urls.get(position), imageView);
        if (urls.size() > 1 && isAttachedToWindow()) {
            handler.postDelayed(next, INTERVAL);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.removeCallbacks(next);
        if (urls.size() > 1) {
            handler.postDelayed(next, INTERVAL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(next);
        super.onDetachedFromWindow();
    }

    public interface ImageLoader {
        void displayImage(Context context, String path, ImageView imageView);
    }

    public interface OnBannerItemClickListener {
        void onItemClick(int position);
    }
}
