// Stand-in for the card library's card with a list of rows, which no registry serves: only what the app calls.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {
    private CardHeader header;
    private List<ListObject> rows;

    public CardWithList(Context context) {
        super(context);
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract View setupChildView(ListObject row, View view);

    public abstract int getChildLayoutId();

    public void a(boolean flag) {
    }

    /** Builds the card: its header, then its own setup, then its rows. */
    public void init() {
        header = initCardHeader();
        initCard();
        rows = initChildren();
    }

    @Override
    public void draw(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View headerView = inflater.inflate(header.layout, parent, false);
        header.setupInnerViewElements(headerView);
        parent.addView(headerView);
        for (final ListObject row : rows) {
            View rowView = setupChildView(row, inflater.inflate(getChildLayoutId(), parent, false));
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (row.listener != null) {
                        row.listener.onItemClick(row);
                    }
                }
            });
            parent.addView(rowView);
        }
    }

    public static class ListObject {
        OnItemClickListener listener;
    }

    public static class DefaultListObject extends ListObject {
        /**
         * The parent card is ignored here, while the library's list object keeps it.
         */
        public DefaultListObject(Card parentCard) {
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ListObject row);
    }
}
