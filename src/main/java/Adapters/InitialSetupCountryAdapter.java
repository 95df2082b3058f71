/*
 * Shows CountryRO entries by Name in a spinner, using the platform's simple dropdown row for both
 * the selected view and the open list.
 */
package Adapters;

import Services.Common.GetAppConfig.RO.CountryRO;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class InitialSetupCountryAdapter extends ArrayAdapter<CountryRO> {

    private Context mContext;
    /**
     * The same list ArrayAdapter was given; count and items are read from it directly.
     */
    private List<CountryRO> mValues;

    public InitialSetupCountryAdapter(Context context, int textViewResourceId, List<CountryRO> items) {
        super(context, textViewResourceId, items);
        this.mContext = context;
        this.mValues = items;
    }

    @Override
    public int getCount(){
        return mValues.size();
    }

    @Override
    public CountryRO getItem(int position){
        return mValues.get(position);
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return initView(position, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView,ViewGroup parent) {
        return initView(position, parent);
    }

    /**
     * Inflates a fresh row on every call and ignores convertView, so rows are never recycled.
     * Because getView and getDropDownView both land here, the closed spinner and the open list
     * look the same.
     */
    private View initView(int position, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View row = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        TextView label = (TextView) row.findViewById(android.R.id.text1);
        label.setText(getItem(position).Name);
        return row;
    }
}
