// Stand-in for the card library's card header, which no registry serves: only what the app calls.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader {
    public String mTitle;
    public final int layout;

    /**
     * The context is ignored here, while the library's header keeps it.
     */
    public CardHeader(Context context, int layout) {
        this.layout = layout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** Binds the inflated header layout. */
    public void setupInnerViewElements(View view) {
    }
}
