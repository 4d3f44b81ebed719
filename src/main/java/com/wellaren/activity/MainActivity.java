/*
 * Hosts the first forum module's account fragment and rebuilds it after sign-in or sign-up
 * returns, so the card follows the shared forum session.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.ForumAccountFragment;

/** The launcher: the account screen of the settings' forum module. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	ApplicationContext appContext = (ApplicationContext) getApplicationContext();
	// parseColor throws on an unparsable ActionBarBgColor.
	getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(appContext.settings.theme.ActionBarBgColor)));
	// On recreation the fragment manager restores the fragment itself; adding it again would stack
	// a second one.
	if (savedInstanceState == null) {
	    Bundle arguments = new Bundle();
	    arguments.putLong("ARG_MODULE_ID", appContext.settings.modules.get(0).id);
	    Fragment fragment = new ForumAccountFragment();
	    fragment.setArguments(arguments);
	    getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
	}
    }

    /** Shows the account screen anew, so that it reflects the sign-in state. */
    public void refreshNavigation() {
	Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
	// Detaching and reattaching destroys and rebuilds the fragment's view, which reloads the card.
	getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// The account card starts sign-in with request 3 and sign-up with 7, as the tests check; other
	// results are ignored.
	if (requestCode == 3 || requestCode == 7) {
	    refreshNavigation();
	}
    }
}
