/*
 * Holds a case-insensitive substring-filtered view of a fixed phrase array for the list under the
 * request box, and shows or hides that list's container. filter rebuilds items from phrases and
 * notifies the list. show should come after filter, because it decides visibility from the current
 * matches.
 */
package com.ic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Trending phrases offered under the request text box. filter keeps the phrases containing the
 * typed text (ignoring case); show and dismiss toggle the container view holding the list.
 */
public class TrendingAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final String[] phrases;
    private final View container;
    /**
     * The current matches, in the order of the phrase array; the list reads only this.
     */
    private final ArrayList<String> items = new ArrayList<>();

    public TrendingAdapter(Context context, String[] phrases, View container) {
        this.inflater = LayoutInflater.from(context);
        this.phrases = phrases;
        this.container = container;
        // An empty query is contained in every string, so every phrase matches at first.
        filter("");
    }

    public void filter(String text) {
        // Both sides are lowered with the same locale, so "piz" matches "Pizza near me".
        String query = text.toLowerCase(Locale.getDefault());
        items.clear();
        for (String phrase : phrases) {
            if (phrase.toLowerCase(Locale.getDefault()).contains(query)) {
                items.add(phrase);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Shows the container, or hides it when no phrase matches.
     */
    public void show() {
        container.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void dismiss() {
        container.setVisibility(View.GONE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the ID, so IDs shift whenever filter changes the matches.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when none is offered for reuse, and the cast below relies on
            // this layout's root being a TextView.
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(items.get(position));
        return convertView;
    }
}
