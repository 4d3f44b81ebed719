package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;

/**
 * The app's start (not run as a test): starts the forum stand-in on the settings' port, opens
 * MainActivity, taps the rows named by -Dtap (comma-separated; a tap that opens a screen goes on
 * there), prints the texts of the screen and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
	ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
	Screens.startServer(new URL(app.settings.modules.get(0).url).getPort());
	try {
	    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	    Screens.waitForLoad(activity.getWindow().getDecorView());
	    for (String label : System.getProperty("tap", "").split(",")) {
		if (!label.isEmpty()) {
		    Screens.tap(activity.getWindow().getDecorView(), label.trim());
		    Intent started = shadowOf(app).getNextStartedActivity();
		    if (started != null) {
			activity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
			Screens.waitForLoad(activity.getWindow().getDecorView());
		    }
		}
	    }
	    View screen = activity.getWindow().getDecorView();
	    System.out.println("== " + activity.getTitle() + "\n" + String.join("\n", Screens.texts(screen)));
	    // Fresco decodes off the main thread, then fades the image in from the first draw on.
	    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
	    for (int step = 0; step < 50; step++) {
		screen.draw(new Canvas(bitmap));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Thread.sleep(20);
	    }
	    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	    }
	} finally {
	    Screens.server.destroy();
	}
    }
}
