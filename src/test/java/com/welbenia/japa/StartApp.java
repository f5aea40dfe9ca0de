package com.welbenia.japa;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.welbenia.japa.main.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
