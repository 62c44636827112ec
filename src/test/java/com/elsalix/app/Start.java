/*
 * Launches the app on a 360×780 dp xhdpi screen and prints the home screen's city, dates, next
 * prayer and six rows. It then opens each of the four tabs in turn and saves a PNG of the whole
 * window to target/screens, named by tab number and tab name.
 */
package com.elsalix.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): MainActivity as the launcher builds it, against the prayer-times
 * stand-in; prints what the home screen shows and writes each tab to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class Start extends AppTest {
    @Test public void start() throws Exception {
        MainActivity a = launch();
        System.out.println("المدينة: " + a.cityTv.getText());
        System.out.println("التاريخ: " + a.gregTv.getText() + " | " + a.hijriTv.getText());
        System.out.println("الصلاة القادمة: " + a.nextName.getText() + " — " + a.nextAt.getText()
                + " — " + a.ring.time + " " + a.ring.sub);
        for (int i = 0; i < 6; i++)
            System.out.println("  " + a.rowName[i].getText() + "  " + a.rowTime[i].getText());
        File dir = new File("target/screens");
        dir.mkdirs();
        String[] names = {"prayers", "adhkar", "quran", "settings"};
        for (int i = 0; i < 4; i++) {
            a.tabs[i].performClick();
            View root = a.getWindow().getDecorView();
            int w = root.getWidth(), h = root.getHeight();
            // After each tab switch, the decor view is measured and laid out at its current size
            // and pre-draw listeners run. This gives the newly shown page a layout before it is
            // drawn into an ARGB_8888 bitmap.
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
            root.getViewTreeObserver().dispatchOnPreDraw();
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            File f = new File(dir, (i + 1) + "-" + names[i] + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("صورة: " + f);
        }
    }
}
