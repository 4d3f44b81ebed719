/*
 * Colours the action bar from the settings and shows the statistics fragment, handing it the
 * starting intent's extras as its arguments.
 */
package com.wellaren.activity.forum;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.StatisticsFragment;

/** The forum's statistics, for the ARG_MODULE_ID it was started with. */
public class ForumStatisticsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	ApplicationContext appContext = (ApplicationContext) getApplicationContext();
	getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(appContext.settings.theme.ActionBarBgColor)));
	// Only on a first start; afterwards the fragment manager restores the fragment with its
	// arguments.
	if (savedInstanceState == null) {
	    Fragment fragment = new StatisticsFragment();
	    // getExtras is null for an intent without extras, and the fragment then gets no arguments.
	    fragment.setArguments(getIntent().getExtras());
	    getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
	}
    }
}
