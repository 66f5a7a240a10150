/*
 * Drives the app under Robolectric: it starts MainActivity, taps the album entry, waits for the
 * album list to fill, then checks a row's thumb by the width of its bitmap.
 */
package cn.com.torleren.xiaohe;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.View.WebImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An album row's cover comes from the server's URL into WebImageView (not the avatar fallback). */
@RunWith(RobolectricTestRunner.class)
public class WebImageViewTest {
    @Rule public final AppRunner.Windows windows = new AppRunner.Windows();
    @Test
    public void albumRowShowsTheCoverFromItsUrl() {
        MainActivity main = AppRunner.start();
        AppRunner.click(main.findViewById(R.id.activity_album));
        RecyclerView recycler = main.findViewById(R.id.recycler);
        // The list fills asynchronously, so the test polls until the adapter is attached and holds
        // at least two items before it looks for a thumb.
        AppRunner.waitFor(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 1);
        // The search runs from the recycler's parent, so it returns the first view with id thumb
        // in that subtree, whichever row that is.
        WebImageView thumb = ((ViewGroup) recycler.getParent()).findViewById(R.id.thumb);
        // The image is set after the row is bound, and until the drawable is a BitmapDrawable the
        // cast in the assertion below would fail.
        AppRunner.waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);
        // the server's covers are 64 px squares; the fallback avatar is 48 px
        assertEquals(64, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
    }
}
