// Stand-in for the card library's card with a list of rows, which no registry serves: only what the app calls.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.List;

public abstract class a_2 extends b_2 {
    private i header;
    private List<c> rows;
    public boolean flag;

    public a_2(Context context) {
        super(context);
    }

    protected abstract i a();

    protected abstract void b();

    protected abstract List<c> c();

    public abstract View a(c row, View view);

    public abstract int d();

    public void a(boolean flag) {
        this.flag = flag;
    }

    /** Builds the card: its header, then its own setup, then its rows. */
    public void A() {
        header = a();
        b();
        rows = c();
    }

    @Override
    public void draw(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View headerView = inflater.inflate(header.layout, parent, false);
        header.a(headerView);
        parent.addView(headerView);
        for (final c row : rows) {
            View rowView = a(row, inflater.inflate(d(), parent, false));
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (row.listener != null) {
                        row.listener.a(row);
                    }
                }
            });
            parent.addView(rowView);
        }
    }

    public static class c {
        d listener;
    }

    public static class a_3 extends c {
        public a_3(b_2 parentCard) {
        }

        public void a(d listener) {
            this.listener = listener;
        }
    }

    public interface d {
        void a(c row);
    }
}
