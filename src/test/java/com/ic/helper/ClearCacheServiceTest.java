/*
 * Checks, under Robolectric with native graphics, that the cache service the main screen starts
 * empties the image loader's memory cache and makes the drawer avatar show the user's current
 * photo. The test sets up the main screen, takes the service's start intent from the queue of
 * started services, seeds a bitmap into the memory cache and saves a red PNG as the user's image.
 * It then creates the service from that intent and polls until the avatar's centre pixel is red.
 * centre reads that pixel from whatever bitmap the avatar currently shows.
 */
package com.ic.helper;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.ic.R;
import com.ic.TestSupport;
import com.ic.gui.MainActivity;
import com.ic.util.Preferences;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The cache service the app's screens start: it clears the image caches and the drawer reloads its avatar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClearCacheServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theCacheServiceClearsTheImageCachesAndTheDrawerShowsTheCurrentPhoto() throws Exception {
        TestSupport.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent start = null;
        // Drains the whole queue and keeps the last matching intent, so start stays null if the
        // screen never started the service.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (ClearCacheService.class.getName().equals(intent.getComponent().getClassName())) {
                start = intent;
            }
        }
        // This key is checked again at the end, so finding it gone shows the memory cache was
        // really cleared.
        ImageLoader.getInstance().getMemoryCache().put("old-avatar", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        ImageView avatar = (ImageView) main.findViewById(R.id.drawer_avatar);
        // The avatar must not already be red, or the later wait would pass without any reload.
        assertNotEquals(Color.RED, centre(avatar));

        // The user's photo changed since the drawer drew it (a red one).
        File photo = new File(app.getFilesDir(), "me.png");
        // Sized 200×200, so centre samples pixel (100, 100) if the drawer shows it unscaled.
        Bitmap red = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The preference now points at the new file, which the reloaded avatar must pick up.
        Preferences.setUserImageUri(Uri.fromFile(photo).toString());

        // Only create() runs; no start command is delivered, so the clearing and reload must
        // follow from creation alone.
        ServiceController<ClearCacheService> service = Robolectric.buildService(ClearCacheService.class, start).create();
        try {
            TestSupport.waitFor(() -> centre(avatar) == Color.RED);
            assertNull(ImageLoader.getInstance().getMemoryCache().get("old-avatar"));
        } finally {
            // Destroying in finally tears the service down even when the wait or the assertion
            // fails.
            service.destroy();
        }
    }

    private static int centre(ImageView view) {
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Integer halves pick the middle, e.g. 8×8 gives (4, 4); a drawable that is not a
        // BitmapDrawable fails the cast.
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }
}
