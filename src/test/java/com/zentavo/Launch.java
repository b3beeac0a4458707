/*
 * Starts a local backend on port 0 and points WebService.domain_path at its URL before the
 * launcher activity is created. It then draws the activity's decor view into a bitmap and writes
 * it to target/launch.png, and stops the server last.
 */
package com.zentavo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zentavo.custom.WebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

/** The start command (README): the backend replacement, then the launcher activity; saves target/launch.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        BackendServer server = BackendServer.start(0);
        WebService.domain_path = server.url();
        LanguageSelectionViewController activity = Robolectric.setupActivity(LanguageSelectionViewController.class);
        View decor = activity.getWindow().getDecorView();
        // setupActivity has already taken the activity through create, resume and visible, so the
        // decor view has its laid-out size for the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/launch.png"))) {
            // The quality of 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }
}
