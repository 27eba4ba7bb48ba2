/*
 * Starts the app here as Android's launcher would, with Robolectric as the host:
 * mvn -q test -Dtest=Launch
 * Prints the title of the dialog that shows and the URL that the WebView loaded, and writes what
 * the screen shows to target/screen.png.
 */
package com.landerix.threepchart;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        AlertDialog dialog = MainActivityTest.shownDialog();
        System.out.println("Dialog: " + (dialog != null ? shadowOf(dialog).getTitle() : "none"));
        String url = MainActivityTest.loaded(activity);
        System.out.println("Loaded: " + (url != null ? url : "nothing"));

        View screen = (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
