package com.wellaren.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.drawee.view.SimpleDraweeView;
import com.moner.maker.predictions.R;
import com.wellaren.Screens;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.forum.ForumModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {
    private static final List<String> SIGNED_OUT = Arrays.asList("Account", "Sign in", "Sign up", "Forum", "People", "Statistics");
    /**
     * Signed in, the member name takes the header's place and the member rows replace Sign in and
     * Sign up.
     */
    private static final List<String> SIGNED_IN = Arrays.asList("alice", "Messages", "Conversations", "Profile", "Sign out", "Forum",
	    "People", "Statistics");
    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    private final ForumModule module = app.settings.modules.get(0);

    /**
     * Every test starts a server through serveForum, so one is always there to stop.
     */
    @After
    public void stopServer() throws Exception {
	Screens.stopServer();
    }

    /**
     * Stored before open, these credentials let the fragment sign alice in during its load, as
     * storedCredentialsSignInAgainOnANewStart checks.
     */
    private void storeAlice() {
	app.credentialStore.setUserName(module, "alice");
	app.credentialStore.setPassword(module, "alice123");
    }

    private MainActivity open() throws Exception {
	MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	// Returns only once the progress bar is gone, so the cards are built.
	Screens.waitForLoad(content(activity));
	return activity;
    }

    private static View content(final Activity activity) {
	return activity.findViewById(android.R.id.content);
    }

    private static ForumAccountFragment fragment(final MainActivity activity) {
	return (ForumAccountFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * A reload builds a new card object, so tests compare identity to tell whether one happened.
     */
    private static Object card(final Activity activity) {
	return ((CardViewNative) activity.findViewById(R.id.card_account)).getCard();
    }

    private static String avatar(final Activity activity) {
	// The controller's text names the image URI, which the tests search for the default drawable
	// or the server's avatar.
	return String.valueOf(((SimpleDraweeView) activity.findViewById(R.id.card_header_ico)).getController());
    }

    @Test
    public void loadShowsProgressThenBothCardsInTheThemesLayout() throws Exception {
	Screens.serveForum();
	// Each theme opens a fresh activity against the same server; PrimaryBgColor picks the
	// background colour resource checked below.
	for (String theme : new String[] { "LIGHT", "DARK" }) {
	    app.settings.theme.PrimaryBgColor = theme;
	    // The serial executor is held, so the load waits behind it.
	    CountDownLatch hold = new CountDownLatch(1);
	    // This task occupies the serial executor until countDown, and BaseTask runs the load on
	    // that executor.
	    AsyncTask.SERIAL_EXECUTOR.execute(() -> {
		try {
		    hold.await();
		} catch (InterruptedException ex) {
		}
	    });
	    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	    // Checked before the release, so the progress bar shows while the cards stay hidden.
	    assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
	    assertFalse(activity.findViewById(R.id.card_account).isShown() || activity.findViewById(R.id.card_forum).isShown());
	    hold.countDown();
	    Screens.waitForLoad(content(activity));
	    assertTrue(activity.findViewById(R.id.card_account).isShown() && activity.findViewById(R.id.card_forum).isShown());
	    // The content's first child is the fragment's root view, whose background is a plain
	    // colour.
	    int background = ((ColorDrawable) ((ViewGroup) content(activity)).getChildAt(0).getBackground()).getColor();
	    assertEquals(app.getResources().getColor(theme.equals("DARK") ? R.color.theme_dark_background : R.color.theme_light_background),
		    background);
	}
    }

    @Test
    public void signedOutCardOffersSignInAndSignUpWithTheDefaultAvatar() throws Exception {
	Screens.serveForum();
	MainActivity activity = open();
	assertEquals(SIGNED_OUT, Screens.texts(content(activity)));
	// Without a signed-in member the header shows the light default avatar resource.
	assertTrue(avatar(activity).contains("res:/" + R.drawable.default_avatar_light));
    }

    @Test
    public void rowsFollowTheForumsConfigAndTheSignIn() throws Exception {
	Screens.serveForum("signUpEnabled 1", "signUpEnabled 0", "memberListVisible 1", "memberListVisible 0", "messagesEnabled 1",
		"messagesEnabled 0");
	// Signed out, the member list setting hides People, and sign-up being off removes Sign up.
	assertEquals(Arrays.asList("Account", "Sign in", "Forum", "Statistics"), Screens.texts(content(open())));
	storeAlice();
	MainActivity activity = open();
	// Signed in, People shows despite the member list setting, and Messages is gone.
	assertEquals(Arrays.asList("alice", "Conversations", "Profile", "Sign out", "Forum", "People", "Statistics"),
		Screens.texts(content(activity)));
	// peopleHidden on the shared module hides People even for a member once the screen is rebuilt.
	module.peopleHidden = true;
	activity.refreshNavigation();
	Screens.waitFor(() -> Screens.texts(content(activity)).equals(Arrays.asList("alice", "Conversations", "Profile", "Sign out", "Forum",
		"Statistics")));
    }

    /**
     * Builds the sign-in screen from the given intent, types alice and the password and taps Sign
     * in without waiting.
     */
    private static ForumSignInActivity signIn(final Intent intent, final String password) {
	ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
	((EditText) signIn.findViewById(R.id.user_name)).setText("alice");
	((EditText) signIn.findViewById(R.id.password)).setText(password);
	signIn.findViewById(R.id.sign_in).performClick();
	return signIn;
    }

    @Test
    public void signInStoresTheMemberAndShowsTheSignedInCard() throws Exception {
	Screens.serveForum();
	MainActivity activity = open();
	// The Sign in row must start the sign-in screen for a result with request 3.
	Intent started = assertOpensForResult(activity, "Sign in", ForumSignInActivity.class, 3);
	ForumSignInActivity signIn = signIn(started, "alice123");
	Screens.waitFor(signIn::isFinishing);
	assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
	assertEquals("alice123", app.credentialStore.getPassword(module));
	// The result is handed over by hand; request 3 makes MainActivity rebuild the card.
	shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
	Screens.waitFor(() -> Screens.texts(content(activity)).equals(SIGNED_IN));
	// The avatar now comes from the member's URL on the server.
	assertTrue(avatar(activity).contains("/avatar.png"));
    }

    @Test
    public void wrongPasswordSignsNobodyInAndStoresNothing() throws Exception {
	Screens.serveForum();
	// The intent is built by hand with the module id, as the Sign in row would send it.
	ForumSignInActivity signIn = signIn(new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", module.id), "wrong");
	Screens.waitFor(() -> "Wrong user name or password.".equals(ShadowToast.getTextOfLatestToast()));
	// A refusal keeps the screen open and leaves both the module's member and the stored name
	// unset.
	assertFalse(signIn.isFinishing());
	assertNull(module.user);
	assertNull(app.credentialStore.getUserName(module));
    }

    @Test
    public void storedCredentialsSignInAgainOnANewStart() throws Exception {
	Screens.serveForum();
	storeAlice();
	assertEquals(SIGNED_IN, Screens.texts(content(open())));
	// The load signed in from the stored credentials and kept the token.
	assertTrue(app.forumSession.hasSession());
    }

    /**
     * For screens opened with plain startActivity: the intent is taken from the application's
     * queue.
     */
    private Intent assertOpens(final View content, final String label, final Class<?> screen) {
	Screens.tap(content, label);
	Intent intent = shadowOf(app).getNextStartedActivity();
	assertEquals(screen.getName(), intent.getComponent().getClassName());
	// The -1 default makes a missing module id fail the check.
	assertEquals(module.id, intent.getLongExtra("ARG_MODULE_ID", -1));
	return intent;
    }

    /**
     * For screens opened for a result: the intent and request code come from the activity's own
     * queue.
     */
    private Intent assertOpensForResult(final MainActivity activity, final String label, final Class<?> screen, final int requestCode) {
	Screens.tap(content(activity), label);
	ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
	assertEquals(requestCode, started.requestCode);
	assertEquals(screen.getName(), started.intent.getComponent().getClassName());
	assertEquals(module.id, started.intent.getLongExtra("ARG_MODULE_ID", -1));
	return started.intent;
    }

    @Test
    public void accountRowsOpenTheirScreens() throws Exception {
	Screens.serveForum();
	MainActivity activity = open();
	// Sign-up uses request 7, which MainActivity also answers with a rebuild.
	assertOpensForResult(activity, "Sign up", ForumSignUpActivity.class, 7);
	storeAlice();
	// Credentials stored after the load count only once the card is rebuilt.
	activity.refreshNavigation();
	Screens.waitFor(() -> Screens.texts(content(activity)).equals(SIGNED_IN));
	assertOpens(content(activity), "Messages", ForumMessageActivity.class);
	assertOpens(content(activity), "Conversations", ForumConversationActivity.class);
	Intent profile = assertOpens(content(activity), "Profile", ForumProfileActivity.class);
	assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
	assertEquals(1L, profile.getLongExtra("ARG_USER_ID", 0));
    }

    @Test
    public void signOutAsksAndOnlyYesSignsOut() throws Exception {
	Screens.serveForum();
	storeAlice();
	MainActivity activity = open();
	Screens.tap(content(activity), "Sign out");
	// No confirms nothing: the card and the stored name must stay.
	ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
	// The condition is already true, so no looper step runs and the checks below see the state
	// right after the tap.
	Screens.waitFor(() -> true);
	assertEquals(SIGNED_IN, Screens.texts(content(activity)));
	assertEquals("alice", app.credentialStore.getUserName(module));
	// Kept so the old session can be tried against the server after sign-out.
	String cookie = app.forumSession.sessionCookies;
	Screens.tap(content(activity), "Sign out");
	ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	Screens.waitFor(() -> Screens.texts(content(activity)).equals(SIGNED_OUT));
	// Yes clears both stored credentials, the token and the cookie.
	assertNull(app.credentialStore.getUserName(module));
	assertNull(app.credentialStore.getPassword(module));
	assertNull(app.forumSession.sessionToken);
	assertNull(app.forumSession.sessionCookies);
	// A raw request with the old cookie shows the server itself ended that session.
	URLConnection connection = new URL(module.url + "user").openConnection();
	connection.setRequestProperty("Cookie", cookie);
	try (InputStream in = connection.getInputStream()) {
	    assertTrue(new Scanner(in, "UTF-8").nextLine().contains("Not signed in."));
	}
    }

    @Test
    public void signOutOnAnotherScreenShowsTheSignedOutCard() throws Exception {
	Screens.serveForum();
	storeAlice();
	// An unrelated empty screen hosts the fragment, so the card must update itself rather than
	// through MainActivity.refreshNavigation.
	ForumPeopleActivity activity = Robolectric.buildActivity(ForumPeopleActivity.class).setup().get();
	ForumAccountFragment fragment = new ForumAccountFragment();
	Bundle arguments = new Bundle();
	arguments.putLong("ARG_MODULE_ID", module.id);
	fragment.setArguments(arguments);
	// commitNow attaches the fragment before the wait begins.
	activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
	Screens.waitForLoad(content(activity));
	Screens.tap(content(activity), "Sign out");
	ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	Screens.waitFor(() -> Screens.texts(content(activity)).equals(SIGNED_OUT));
    }

    @Test
    public void forumRowsOpenPeopleAndStatistics() throws Exception {
	Screens.serveForum();
	View content = content(open());
	// Both forum rows open with plain startActivity and carry the module id.
	assertOpens(content, "People", ForumPeopleActivity.class);
	assertOpens(content, "Statistics", ForumStatisticsActivity.class);
    }

    @Test
    public void refreshReloadsOnlyOnceTheLoadHasEnded() throws Exception {
	Screens.serveForum();
	MainActivity activity = open();
	// The card supplier lets the helper see the rebuilt card once the single load ends.
	Screens.assertRefreshReloadsOnce(fragment(activity), () -> card(activity));
    }

    @Test
    public void menuSearchOpensTheSearchWithIconsThatReadOnTheActionBar() throws Exception {
	Screens.serveForum();
	MainActivity activity = open();
	MenuBuilder menu = new MenuBuilder(activity);
	// The menu is built directly into a MenuBuilder, without an action bar.
	fragment(activity).onCreateOptionsMenu(menu, activity.getMenuInflater());
	MenuItem search = menu.findItem(R.id.menu_search);
	assertTrue(search.isVisible());
	// With the settings' action bar colour the icons are the white ones.
	assertEquals(R.drawable.ic_search_white_24dp, shadowOf(search.getIcon()).getCreatedFromResId());
	assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
	// Expanding and submitting the query opens the search screen with the query as
	// ARG_SEARCH_QUERY.
	search.expandActionView();
	((SearchView) search.getActionView()).setQuery("season", true);
	Intent intent = shadowOf(app).getNextStartedActivity();
	assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
	assertEquals("season", intent.getStringExtra("ARG_SEARCH_QUERY"));

	// White is a light colour, so the black icons are expected.
	app.settings.theme.ActionBarBgColor = "#FFFFFF";
	menu = new MenuBuilder(activity);
	fragment(activity).onCreateOptionsMenu(menu, activity.getMenuInflater());
	assertEquals(R.drawable.ic_search_black_24dp, shadowOf(menu.findItem(R.id.menu_search).getIcon()).getCreatedFromResId());
	assertEquals(R.drawable.ic_refresh_black_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());

	// With guest search off and nobody signed in, the search item is hidden.
	module.config.guestSearchEnabled = "0";
	menu = new MenuBuilder(activity);
	fragment(activity).onCreateOptionsMenu(menu, activity.getMenuInflater());
	assertFalse(menu.findItem(R.id.menu_search).isVisible());
    }

    @Test
    public void onlyAResultForRequest111Reloads() throws Exception {
	Screens.serveForum();
	MainActivity activity = open();
	Object card = card(activity);
	// Called on the fragment directly; request 5 must leave the same card in place.
	fragment(activity).onActivityResult(5, Activity.RESULT_OK, null);
	// The condition is already true, so this returns without running the looper.
	Screens.waitFor(() -> true);
	assertSame(card, card(activity));
	// Request 111 must make the fragment reload and build a new card.
	fragment(activity).onActivityResult(111, Activity.RESULT_OK, null);
	Screens.waitFor(() -> card(activity) != card);
    }
}
