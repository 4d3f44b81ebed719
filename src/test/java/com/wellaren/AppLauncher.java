/*
 * Drives the app by hand under Robolectric. It keeps one stack of screens and one of the intents
 * that opened them, steps through the tap list, and after each step advances the looper and real
 * time so background loads and the forum process can answer.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The app's start (not run as a test): starts the forum stand-in on the settings' port and opens
 * MainActivity. Then it taps, as a user would, the rows, buttons and dialog buttons named by -Dtap
 * (comma-separated): a screen that a tap opens is shown, its text fields filled with -Dtype
 * (comma-separated), and a screen that closes hands its result back. Last it prints the texts of
 * the screen and the last toast, and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
	ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
	Screens.startServer(new URL(app.settings.modules.get(0).url).getPort());
	try {
	    Deque<Activity> screens = new ArrayDeque<Activity>();
	    // Holds the opening intent of every screen but the first, so a pop pairs a closed screen
	    // with its intent.
	    Deque<Intent> intents = new ArrayDeque<Intent>();
	    screens.push(Robolectric.buildActivity(MainActivity.class).setup().get());
	    settle();
	    // Without -Dtype this is one empty string, so the first field of an opened screen is set
	    // to empty.
	    String[] typed = System.getProperty("type", "").split(",");
	    for (String label : System.getProperty("tap", "").split(",")) {
		// Skips empty entries, such as the middle of a,,b or an absent -Dtap.
		if (!label.isEmpty()) {
		    Dialog dialog = ShadowAlertDialog.getLatestDialog();
		    // A showing dialog takes the tap; otherwise the top screen does.
		    Screens.tap((dialog != null && dialog.isShowing() ? dialog.getWindow() : screens.peek().getWindow()).getDecorView(), label.trim());
		    settle();
		    // Reads and removes the next intent recorded as started; null means the tap opened
		    // nothing.
		    Intent started = shadowOf(app).getNextStartedActivity();
		    if (started != null) {
			intents.push(started);
			screens.push(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class),
				started).setup().get());
			int index = 0;
			// Fields are filled in screen order, one value each; extra values go unused.
			for (View view : Screens.shown(screens.peek().getWindow().getDecorView())) {
			    if (view instanceof EditText && index < typed.length) {
				((EditText) view).setText(typed[index++]);
			    }
			}
		    } else if (screens.peek().isFinishing() && screens.size() > 1) {
			// The root screen is never popped; a closing top screen hands its result code and data
			// to the one below.
			Activity closed = screens.pop();
			shadowOf(screens.peek()).receiveResult(intents.pop(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
		    }
		    settle();
		}
	    }
	    View screen = screens.peek().getWindow().getDecorView();
	    System.out.println("== " + screens.peek().getTitle() + "\n" + String.join("\n", Screens.texts(screen)));
	    if (ShadowToast.getTextOfLatestToast() != null) {
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	    }
	    // Fresco decodes off the main thread, then fades the image in from the first draw on.
	    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
	    // Fifty draws, each followed by one 20 ms step, give the fade time to end before the
	    // capture.
	    for (int step = 0; step < 50; step++) {
		screen.draw(new Canvas(bitmap));
		settle(1);
	    }
	    // The path is relative to the working directory, and the target folder has to exist.
	    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	    }
	} finally {
	    Screens.stopServer();
	}
    }

    private static void settle() throws InterruptedException {
	settle(50);
    }

    /** Runs the main looper for the given number of 20 ms steps, while the forum answers. */
    private static void settle(final int steps) throws InterruptedException {
	for (int step = 0; step < steps; step++) {
	    // idleFor runs tasks due on the paused main looper; the sleep gives background tasks and
	    // the forum process real time.
	    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	    Thread.sleep(20);
	}
    }
}
