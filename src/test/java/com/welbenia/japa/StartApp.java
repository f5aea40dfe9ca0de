/*
 * Launches the app under Robolectric, waits until the text screen's daily picture has loaded, then
 * opens the three tabs in turn. For each tab it prints the visible texts of the whole window and
 * draws that window into target/screen-N.png, with N counting from 1. Native graphics mode makes
 * that drawing yield real pixels.
 */
package com.welbenia.japa;

import static org.robolectric.Shadows.*;

import android.graphics.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.welbenia.japa.main.MainActivity;

import java.io.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;

/** Starts the app as its users see it: mvn -B test -Dtest=StartApp. Prints each screen's texts and writes target/screen-N.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Host.launch();
        Host.await(() -> ((ImageView) activity.findViewById(R.id.iv_daily)).getDrawable() != null);
        int[] tabs = {R.id.tab_text, R.id.tab_voice, R.id.tab_history};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            // Tab clicks commit asynchronously, so the looper must idle before the new screen is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen " + (i + 1) + ": " + Host.texts(root));
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/screen-" + (i + 1) + ".png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
