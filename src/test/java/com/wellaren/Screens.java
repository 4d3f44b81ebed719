package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.moner.maker.predictions.R;
import com.wellaren.context.ApplicationContext;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Starts the forum stand-in and reads and taps the screens, for the tests and the launcher. */
public final class Screens {
    /**
     * Holds only the last started process; startServer overwrites it.
     */
    public static Process server;

    /** Starts stubs/forum-server on the given port (0: a free one) with its data, each pair of strings replaced. */
    public static int startServer(final int port, final String... replacements) throws Exception {
	String path = "stubs/forum-server/forum.txt";
	if (replacements.length > 0) {
	    String data = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	    // Replacements come in pairs: signUpEnabled 1 followed by signUpEnabled 0 changes every
	    // occurrence; an odd count throws ArrayIndexOutOfBoundsException.
	    for (int index = 0; index < replacements.length; index += 2) {
		data = data.replace(replacements[index], replacements[index + 1]);
	    }
	    File file = File.createTempFile("forum", ".txt");
	    Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
	    path = file.getPath();
	}
	// Runs the single source file with the current JDK's java; paths are relative to the working
	// directory.
	server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/forum-server/ForumServer.java",
		String.valueOf(port), path).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	// Blocks until the server prints its first line; port 41234 gives 41234 after the
	// five-character prefix.
	String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	return Integer.parseInt(line.substring("port ".length()));
    }

    public static void stopServer() throws InterruptedException {
	server.destroy();
	// Waiting for the exit means the process has ended before the next test starts one.
	server.waitFor();
    }

    /** Serves the app's forum from the stand-in on a free port. */
    public static void serveForum(final String... replacements) throws Exception {
	ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
	// Ends in a slash because ForumSession appends paths such as config directly.
	app.settings.modules.get(0).url = "http://127.0.0.1:" + startServer(0, replacements) + "/";
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(final BooleanSupplier condition) throws InterruptedException {
	// 500 tries of 20 ms each; a condition that is already true runs no step at all, and the
	// condition is checked once more after the loop.
	for (int tries = 0; tries < 500 && !condition.getAsBoolean(); tries++) {
	    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	    Thread.sleep(20);
	}
	if (!condition.getAsBoolean()) {
	    throw new AssertionError("the screen did not get there");
	}
    }

    /** The texts of the shown text views, in screen order. */
    public static List<String> texts(final View root) {
	List<String> texts = new ArrayList<String>();
	for (View view : shown(root)) {
	    // Views with empty text are left out.
	    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
		texts.add(((TextView) view).getText().toString());
	    }
	}
	return texts;
    }

    /** Taps the shown card row, button or dialog button whose label is the given text. */
    public static void tap(final View root, final String label) {
	for (View view : shown(root)) {
	    // A card row's label is its row_label descendant; any other view is matched by its own
	    // text.
	    View text = view.findViewById(R.id.row_label) != null ? view.findViewById(R.id.row_label) : view;
	    // The first clickable match in pre-order wins, and the label must match exactly.
	    if (view.hasOnClickListeners() && text instanceof TextView && ((TextView) text).getText().toString().equals(label)) {
		view.performClick();
		return;
	    }
	}
	throw new AssertionError("no row " + label);
    }

    /** Taps Refresh twice at once: the second starts no load while the first runs, which then rebuilds the card. */
    public static void assertRefreshReloadsOnce(final Fragment fragment, final Supplier<Object> card) throws Exception {
	Object shown = card.get();
	// getDeclaredField looks only at the fragment's own class, so loadTask has to be declared
	// there.
	Field loadTask = fragment.getClass().getDeclaredField("loadTask");
	loadTask.setAccessible(true);
	fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
	Object task = loadTask.get(fragment);
	// No looper step runs between the taps, so the first load is still pending when the second
	// arrives.
	fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
	Assert.assertSame(task, loadTask.get(fragment));
	waitFor(() -> card.get() != shown);
    }

    /** Waits until the screen's load has ended and its progress bar is gone. */
    public static void waitForLoad(final View root) throws InterruptedException {
	waitFor(() -> root.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    public static List<View> shown(final View view) {
	List<View> views = new ArrayList<View>();
	// isShown is false when the view or any ancestor is hidden or detached, so a hidden subtree is
	// skipped whole.
	if (view.isShown()) {
	    views.add(view);
	    for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
		views.addAll(shown(((ViewGroup) view).getChildAt(index)));
	    }
	}
	return views;
    }
}
