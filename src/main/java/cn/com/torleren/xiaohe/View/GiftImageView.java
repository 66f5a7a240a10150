/*
 * Plays an animated GIF from a raw resource by decoding it into a Movie and drawing the frame for
 * the current time on each draw pass. setIsGifImage loads the resource. When the GIF flag is on,
 * onDraw paints the canvas white and then draws the current frame, and each drawn frame requests
 * the next by invalidating the view.
 */
package cn.com.torleren.xiaohe.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.com.torleren.xiaohe.R;

import java.io.IOException;
import java.io.InputStream;

public class GiftImageView extends ImageView {
    private Movie movie;

    private long movieStart = 0L;

    private int  image;

    private boolean isGifImage;

    public GiftImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.gifView);
        // The isGifImage attribute defaults to true.
        isGifImage = ta.getBoolean(R.styleable.gifView_isGifImage, true);
        ta.recycle();
    }

    /**
     * Drops any movie loaded before. If isGifImg is false or decoding throws, movie stays null and
     * onDraw paints only white. The try-with-resources block closes the resource stream.
     */
    public void setIsGifImage(Boolean isGifImg, int id) {
        isGifImage = isGifImg;
        movie = null;
        if (isGifImage) {
            try (InputStream in = getResources().openRawResource(id)) {
                movie = Movie.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // When the flag is off, only the normal ImageView drawing from super is shown.
        if (isGifImage) {
            canvas.drawColor(Color.WHITE);
            drawGifImage(canvas);
        }
    }

    private void drawGifImage(Canvas canvas) {
        // Wall time since boot: the animation runs at its own speed whatever the thread's CPU use.
        long curTime = SystemClock.uptimeMillis();
        // The first draw pass fixes the animation's start time. movieStart is never reset, so a
        // GIF set later starts at whatever point that clock has reached.
        if (movieStart == 0) {
            movieStart = curTime;
        }
        if (movie != null) {
            int duration = movie.duration();
            // Movies lasting 100 ms or less, including ones that report 0, are not drawn and stop
            // invalidating. This also keeps the modulo below from dividing by zero.
            if (duration > 100) {
                // Wraps the elapsed time into one loop; for example, 2500 ms elapsed on a 1000 ms
                // movie gives frame time 500.
                int relTime = (int) ((curTime - movieStart) % duration);
                movie.setTime(relTime);
                // Draws the frame at its own size, inset 12 pixels from the top-left corner.
                movie.draw(canvas, 12.0F, 12.0F);
                // Requests the next draw, which keeps the loop running for as long as a long
                // enough movie is loaded.
                invalidate();
            }
        }
    }
}
