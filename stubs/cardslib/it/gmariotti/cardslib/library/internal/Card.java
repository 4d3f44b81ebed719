// Stand-in for the card library's card, which no registry serves: only what the app calls.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.ViewGroup;

public abstract class Card {
    private final Context context;

    public Card(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Adds the card's views to the view that shows it. */
    public abstract void draw(ViewGroup parent);
}
