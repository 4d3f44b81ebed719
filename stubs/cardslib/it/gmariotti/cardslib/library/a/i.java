// Stand-in for the card library's card header, which no registry serves: only what the app calls.
package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.View;

public class i {
    public String A;
    public final int layout;

    public i(Context context, int layout) {
        this.layout = layout;
    }

    public void a(String title) {
        A = title;
    }

    /** Binds the inflated header layout. */
    public void a(View view) {
    }
}
