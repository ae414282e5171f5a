/* Stand-in for the SlideExpandableListView library's SlideExpandableListAdapter (not served by
 * any registry): wraps a ListAdapter; in each row, a click on the toggle view shows or hides the
 * expandable view (View.VISIBLE / View.GONE, no animation). Several rows may be open at once.
 * The open rows are remembered by position, so a row keeps its state when it is rebuilt.
 * Everything else, data set observers included, goes to the wrapped adapter. */
package com.tjerkw.slideexpandable.library;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.BitSet;

public class SlideExpandableListAdapter implements ListAdapter {

    private final ListAdapter wrapped;
    private final int toggleButtonId;
    private final int expandableViewId;
    private final BitSet openPositions = new BitSet();

    public SlideExpandableListAdapter(ListAdapter wrapped, int toggleButtonId, int expandableViewId) {
        this.wrapped = wrapped;
        this.toggleButtonId = toggleButtonId;
        this.expandableViewId = expandableViewId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = wrapped.getView(position, convertView, parent);
        View toggle = row.findViewById(toggleButtonId);
        final View expandable = row.findViewById(expandableViewId);
        if (toggle != null && expandable != null) {
            expandable.setVisibility(openPositions.get(position) ? View.VISIBLE : View.GONE);
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPositions.flip(position);
                    expandable.setVisibility(openPositions.get(position) ? View.VISIBLE : View.GONE);
                }
            });
        }
        return row;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrapped.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return wrapped.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        wrapped.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        wrapped.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return wrapped.isEmpty();
    }
}
