/*
 * Offers address suggestions for an autocomplete text field by geocoding the typed text through
 * WebGoogle and listing the formatted addresses of the results. performFiltering does the blocking
 * lookup on the filter's worker thread. publishResults then replaces the whole addresses list on
 * the UI thread and notifies the widget. getCount and getItem read that list rather than the
 * ArrayAdapter's own storage, which this class never fills.
 */
package com.ic.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.ic.R;
import com.ic.objects.OutGoogle;
import com.ic.objects.OutPlacesDetails;
import com.ic.objects.PlacesResult;
import com.ic.util.AppUtil;
import com.ic.web.WebGoogle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Address suggestions for the typed text: the formatted addresses that forward geocoding
 * (url_geocoding_base?address=) returns. The chosen one goes to Requester.getPlaceDetails.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    /**
     * Status the geocoding response must carry for its results to be used; any other status, or a
     * null response, gives no suggestions.
     */
    private static final String OK = "OK";

    /**
     * Replaced wholesale by publishResults, never changed in place; it starts empty, so getCount
     * is 0 before the first filter pass.
     */
    private ArrayList<String> addresses = new ArrayList<String>();

    public PlacesAutoCompleteAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    /**
     * getCount and getItem are overridden together so the dropdown reads addresses instead of the
     * superclass's empty item store.
     */
    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public String getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's worker thread, so the blocking request is fine here.
                FilterResults results = new FilterResults();
                // A null constraint, as when the text is cleared, yields an empty list without any
                // request.
                ArrayList<String> found = constraint == null ? new ArrayList<String>() : findAddresses(constraint.toString());
                results.values = found;
                results.count = found.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Missing results are treated as an empty list, so the adapter never holds null.
                addresses = results != null && results.values != null ? (ArrayList<String>) results.values : new ArrayList<String>();
                // Invalidated tells the dropdown there is nothing to show, while changed redraws
                // it with the new entries.
                if (addresses.isEmpty()) {
                    notifyDataSetInvalidated();
                } else {
                    notifyDataSetChanged();
                }
            }
        };
    }

    private static ArrayList<String> findAddresses(String input) {
        ArrayList<String> found = new ArrayList<String>();
        String url;
        try {
            // The input is URL-encoded as UTF-8, so "10 Main St" travels as "10+Main+St".
            url = AppUtil.getStringRes(R.string.url_geocoding_base) + "?address=" + URLEncoder.encode(input, "UTF-8")
                    + "&key=" + AppUtil.getStringRes(R.string.gcm_api_key);
        } catch (UnsupportedEncodingException e) {
            // If the encoding fails, no request is made and the empty list gives no suggestions.
            return found;
        }
        OutGoogle result = WebGoogle.getInstance().request(url, null, OutPlacesDetails.class);
        if (result != null && OK.equals(result.status)) {
            // The cast relies on the OutPlacesDetails class passed to request; one suggestion is
            // added per result, in response order.
            for (PlacesResult place : ((OutPlacesDetails) result).results) {
                found.add(place.formatted_address);
            }
        }
        return found;
    }
}
