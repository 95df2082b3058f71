/*
 * Supplies live address suggestions for an auto-complete field. Its filter sends the typed text to
 * DanishAddressAutoCompleteServiceLogic on the filter's worker thread. publishResults then swaps
 * the returned list in as the adapter's data on the UI thread. getCount, getItem and getView read
 * only that list, not ArrayAdapter's own storage, and each row shows the suggestion's tekst field.
 */
package Adapters;

import Logics.DanishAddressAutoCompleteServiceLogic;

import Services.External.DanishAddressAutoComplete.DanishAddressAutoCompleteRO;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.velsafen.grundfoswhistleblowersystem.R;

import java.util.ArrayList;
import java.util.List;

public class DanishAddressAdapter extends ArrayAdapter<DanishAddressAutoCompleteRO> implements Filterable {

    private final Context mContext;
    /**
     * Replaced as a whole by publishResults, never edited in place; it starts empty, so getCount
     * is 0 before any lookup.
     */
    private List<DanishAddressAutoCompleteRO> mData;

    public DanishAddressAdapter(Context context) {
        // Gives ArrayAdapter no row layout and no items; getView inflates its own rows.
        super(context, -1);
        mContext = context;
        mData = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public DanishAddressAutoCompleteRO getItem(int i) {
        return mData.get(i);
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call; only the results it publishes change mData.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // performFiltering runs off the UI thread, so the blocking service call is allowed
                // here. A null constraint skips the call, and any exception from the service is
                // swallowed; either way count stays 0.
                if (constraint != null) {
                    // Retrieve the autocomplete results.
                    try {
                        List<DanishAddressAutoCompleteRO> danishAddressAutoCompleteROs = new DanishAddressAutoCompleteServiceLogic().CallService(mContext, constraint.toString());

                        // Assign the data to the FilterResults
                        filterResults.values = danishAddressAutoCompleteROs;
                        filterResults.count = danishAddressAutoCompleteROs.size();
                    }
                    catch (Exception ex) {
                        // ignore.
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, which alone replaces the shown suggestions; no results (a
                // cleared field or a failed call) leave none.
                if (results != null && results.count > 0) {
                    mData = (List<DanishAddressAutoCompleteRO>) results.values;
                    notifyDataSetChanged();
                } else {
                    mData = new ArrayList<>();
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public View getView(int position, View recycledView, ViewGroup parent) {
        View rowView = recycledView;

        DanishAddressAdapterViewHolder viewHolder;

        if (recycledView == null) {

            viewHolder = new DanishAddressAdapterViewHolder();

            LayoutInflater inflater = LayoutInflater.from(mContext);
            rowView = inflater.inflate(R.layout.autocomplete_row_danish_address, parent, false);
            viewHolder.autocompleteRowDanishAddressTextView = (TextView) rowView.findViewById(R.id.autocomplete_row_textview);

            rowView.setTag(viewHolder);
        }
        else {
            viewHolder = (DanishAddressAdapterViewHolder) rowView.getTag();
        }

        // The position indexes mData, so it must come from the same published list that getCount
        // reported.
        DanishAddressAutoCompleteRO current = mData.get(position);

        viewHolder.autocompleteRowDanishAddressTextView.setText(current.tekst);

        return rowView;
    }

    private static class DanishAddressAdapterViewHolder {
        public TextView autocompleteRowDanishAddressTextView;
    }

}
