/*
 * An empty screen; the tests use it to host the account fragment.
 */
package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

public class ForumPeopleActivity extends AppCompatActivity {
}
