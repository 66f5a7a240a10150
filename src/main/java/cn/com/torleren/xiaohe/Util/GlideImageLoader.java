/*
 * Loads banner images with Glide, center cropped, and skips the load when the context's activity
 * is gone.
 */
package cn.com.torleren.xiaohe.Util;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.yyydjk.library.BannerLayout;

public class GlideImageLoader implements BannerLayout.ImageLoader {
    @Override
    public void displayImage(Context context, String path, final ImageView imageView) {
        if(!isDestroy((Activity) context))
            Glide.with(context).load(path).centerCrop().into(imageView);
    }

    /**
     * Glide.with rejects a destroyed activity, so a null, finishing or destroyed activity all
     * count as destroyed here.
     */
    private static boolean isDestroy(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return true;
        } else {
            return false;
        }
    }
}
