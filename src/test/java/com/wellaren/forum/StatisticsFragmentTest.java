/*
 * Robolectric tests for the forum statistics screen. Each test starts the fake forum server
 * through Screens, opens ForumStatisticsActivity for the first configured module and waits for the
 * load to finish. It then checks the rendered texts, the empty view and the toasts. The @After
 * method stops the server so that every test begins against a fresh one.
 */
package com.wellaren.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.moner.maker.predictions.R;
import com.wellaren.Screens;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StatisticsFragmentTest {
    /**
     * Every figure name in display order; the tests pass it to serveForum together with a shorter
     * list or "none".
     */
    private static final String ALL = "totalThreads,totalPosts,totalMembers,activeMembers,totalOnline,guestOnline";
    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();

    @After
    public void stopServer() throws Exception {
	Screens.stopServer();
    }

    private Activity open() throws Exception {
	// Takes the first module's id, so the app settings must hold at least one module.
	Intent intent = new Intent(app, ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", app.settings.modules.get(0).id);
	// setup() drives the activity through create, start and resume, so the fragment begins
	// loading.
	Activity activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
	// Waits until loading ends, so later checks see either the loaded card or the failed state.
	Screens.waitForLoad(activity.findViewById(android.R.id.content));
	return activity;
    }

    private static void assertEmptyView(final Activity activity) {
	// isShown also checks ancestors, so the empty view and every parent must be visible while the
	// card stays hidden.
	assertTrue(activity.findViewById(R.id.empty).isShown());
	assertFalse(activity.findViewById(R.id.card_statistics_stats).isShown());
    }

    private static StatisticsFragment fragment(final Activity activity) {
	return (StatisticsFragment) ((ForumStatisticsActivity) activity).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Object card(final Activity activity) {
	// The card object is returned so that a reload can be detected by identity, since a reload
	// gives a new card.
	return ((CardViewNative) activity.findViewById(R.id.card_statistics_stats)).getCard();
    }

    @Test
    public void showsTheFiguresThatTheServerCountedGrouped() throws Exception {
	Screens.serveForum();
	assertEquals(Arrays.asList("Statistics", "Total threads", "2", "Total posts", "1,253", "Total members", "3", "Active members", "2",
		"Total online", "1", "Guest online", "1"), Screens.texts(open().findViewById(android.R.id.content)));
	Screens.stopServer();
	// With ALL swapped for two names, only those two rows are expected, in that order, so the rows
	// follow what the server publishes.
	Screens.serveForum(ALL, "totalPosts,guestOnline");
	assertEquals(Arrays.asList("Statistics", "Total posts", "1,253", "Guest online", "1"),
		Screens.texts(open().findViewById(android.R.id.content)));
    }

    @Test
    public void failuresShowTheEmptyViewAndTheServersMessage() throws Exception {
	// The test never signs in, so members-only statistics must fail and the server's message must
	// appear as a toast.
	Screens.serveForum("statisticsPublic 1", "statisticsPublic 0");
	assertEmptyView(open());
	assertEquals("Statistics are for members only.", ShadowToast.getTextOfLatestToast());
	Screens.stopServer();
	// Clears the earlier toast, so the null check below covers only the load against the stopped
	// server.
	ShadowToast.reset();
	assertEmptyView(open());
	assertNull(ShadowToast.getTextOfLatestToast());
	// With "none" no figure is published; an empty result must show the empty view without any
	// toast.
	Screens.serveForum(ALL, "none");
	assertEmptyView(open());
	assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingARowToastsItsFullValue() throws Exception {
	Screens.serveForum("611 Welcome", "1000000000000000000 Welcome");
	View content = open().findViewById(android.R.id.content);
	// The expected total is 1,253 − 611 + 10^18 = 10^18 + 642; the row shows its first 19
	// characters followed by "...".
	assertTrue(Screens.texts(content).contains("1,000,000,000,000,0..."));
	Screens.tap(content, "Total posts");
	assertEquals("1,000,000,000,000,000,642", ShadowToast.getTextOfLatestToast());
	Screens.tap(content, "Total threads");
	assertEquals("2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshAndAResultForRequest111Reload() throws Exception {
	Screens.serveForum();
	Activity activity = open();
	Screens.assertRefreshReloadsOnce(fragment(activity), () -> card(activity));
	Object refreshed = card(activity);
	fragment(activity).onActivityResult(111, Activity.RESULT_OK, null);
	// Polls until a new card object replaces the one captured after the refresh.
	Screens.waitFor(() -> card(activity) != refreshed);
    }
}
