/*
 * Downloads an image from a URL on a background thread and shows it, resizing the view to a width
 * and to a height chosen by a type code. setImageURL fetches and decodes the bitmap off the main
 * thread, then posts it to a handler on the main looper. That handler sizes the view, sets the
 * bitmap and makes the view visible. On a non-200 response or an I/O error, the handler shows the
 * bundled avatar image instead and leaves the view's size unchanged.
 */
package cn.com.torleren.xiaohe.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import cn.com.torleren.xiaohe.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class HomeImageView extends AppCompatImageView {
    private int original;
    /**
     * Bound to the main looper, so every view change below runs on the UI thread no matter which
     * thread sends the message.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Bitmap bitmap;
            // what is 1 only after a 200 response; every other message takes the avatar fallback
            // below.
            if (msg.what == 1) {
                bitmap = (Bitmap) msg.obj;
                // param must hold three Integer values, in the order size, type, offset. Each one
                // is unboxed by the casts below.
                ArrayList param = msg.getData().getStringArrayList("param");
                int size = (int) param.get(0);
                int type = (int) param.get(1);
                int offset = (int) param.get(2);

                // Fit-center scaling is set for every successful download, even one whose bitmap
                // failed to decode.
                setScaleType(ScaleType.FIT_CENTER);
                // A null bitmap, for example from an undecodable body, skips resizing, and
                // setImageBitmap then clears the image.
                if (bitmap != null && bitmap.getHeight() > 0) {
                    // The default height keeps the bitmap's aspect ratio; for example, an 800x600
                    // bitmap with size 400 gives 300. Type codes 1 to 3 replace this value. Any
                    // other code keeps it and ignores offset.
                    int height = bitmap.getHeight() * size / bitmap.getWidth();
                    switch (type) {
                        case 1: {
                            // Type 1 is a fixed 32:45 portrait ratio; for example, size 320 gives
                            // 450 plus offset.
                            height = size * 45 / 32 + offset;
                            break;
                        }
                        case 2: {
                            // Type 2 is a 428:303 landscape ratio; for example, size 428 gives 303
                            // plus offset.
                            height = size * 303 / 428 + offset;
                            break;
                        }
                        case 3: {
                            // Type 3 is square plus offset.
                            height = size + offset;
                            break;
                        }
                    }
                    // Width is size and height is the computed value, both given as LinearLayout
                    // parameters.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, height);
                    setLayoutParams(layoutParams);
                }
            } else bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.avatar);
            setImageBitmap(bitmap);
            setVisibility(VISIBLE);
        }
    };

    public HomeImageView(Context context) {
        super(context);
    }

    public HomeImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Starts a new thread on each call. path must be an absolute URL; a malformed one ends in the
     * IOException branch and the avatar fallback.
     */
    public void setImageURL(final String path, final ArrayList param) {
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
                    conn.setRequestMethod("GET");
                    // Only the connect timeout is set, at 10 seconds; reading the body uses the
                    // connection's default.
                    conn.setConnectTimeout(10 * 1000);
                    int code = conn.getResponseCode();
                    Message message = Message.obtain();
                    if (code == 200) {
                        InputStream inputStream = conn.getInputStream();
                        message.obj = BitmapFactory.decodeStream(inputStream);
                        message.what = 1;
                        inputStream.close();
                    } else {
                        message.what = 0;
                    }
                    // param is attached for both 200 and non-200 replies, although the fallback
                    // branch never reads it.
                    Bundle data = new Bundle();
                    data.putStringArrayList("param", param);
                    message.setData(data);
                    handler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Sends a bare what 0 with no bundle, which the handler turns into the avatar
                    // image.
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }
}
