/*
 * Boots the app through AppRunner.start and waits until MainActivity's newLayout view is visible.
 * It then gathers every text on the window and prints them on one line. The decor view is drawn
 * into an ARGB bitmap and saved as target/screen.png, and the test passes only when more than ten
 * texts were found.
 */
package cn.com.torleren.xiaohe;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (start.sh): the launcher activity on to MainActivity with the Home tab filled
 * from the stand-in server; prints the screen's texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
    @Rule public final AppRunner.Windows windows = new AppRunner.Windows();
    @Test
    public void startsIntoTheHomeTab() throws Exception {
        MainActivity main = AppRunner.start();
        View home = main.findViewById(R.id.newLayout);
        AppRunner.waitFor(() -> home.getVisibility() == View.VISIBLE);
        View screen = main.getWindow().getDecorView();
        List<String> texts = AppRunner.texts(screen);
        System.out.println("SCREEN " + main.getClass().getSimpleName() + ": " + String.join(" | ", texts));
        // The bitmap takes the decor view's laid-out size, and with the native graphics mode
        // drawing yields real pixels for the saved PNG.
        Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        // The check is only a count: any screen with eleven or more texts passes, whatever they
        // say.
        assertTrue(texts.size() > 10);
    }
}
