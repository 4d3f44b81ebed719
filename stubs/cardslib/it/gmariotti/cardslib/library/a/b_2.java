// Stand-in for the card library's card, which no registry serves: only what the app calls.
package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.ViewGroup;

public abstract class b_2 {
    private final Context context;

    public b_2(Context context) {
        this.context = context;
    }

    public Context m() {
        return context;
    }

    /** Adds the card's views to the view that shows it. */
    public abstract void draw(ViewGroup parent);
}
