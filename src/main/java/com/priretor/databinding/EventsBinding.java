/*
 * Binds the events screen: an empty-state text, a summary, the event RecyclerView and five filter
 * texts (all, carrier, cell, jamming, jitter). bind looks up the eight children by id in a fixed
 * order and passes them by position to the constructor, which only stores them. A missing child
 * raises NullPointerException naming its resource, so the failure points at the layout entry.
 */
package com.priretor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.priretor.R;

/** Binding of res/layout/fragment_events.xml (root NestedScrollView). */
public final class EventsBinding implements ViewBinding {
    @NonNull private final NestedScrollView rootView;
    @NonNull public final TextView emptyState;
    @NonNull public final TextView summary;
    @NonNull public final RecyclerView eventList;
    @NonNull public final TextView filterAll;
    @NonNull public final TextView filterCarrier;
    @NonNull public final TextView filterCell;
    @NonNull public final TextView filterJamming;
    @NonNull public final TextView filterJitter;

    public EventsBinding(@NonNull NestedScrollView rootView, @NonNull TextView emptyState,
            @NonNull TextView summary, @NonNull RecyclerView eventList, @NonNull TextView filterAll,
            @NonNull TextView filterCarrier, @NonNull TextView filterCell,
            @NonNull TextView filterJamming, @NonNull TextView filterJitter) {
        this.rootView = rootView;
        this.emptyState = emptyState;
        this.summary = summary;
        this.eventList = eventList;
        this.filterAll = filterAll;
        this.filterCarrier = filterCarrier;
        this.filterCell = filterCell;
        this.filterJamming = filterJamming;
        this.filterJitter = filterJitter;
    }

    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static EventsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static EventsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_events, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static EventsBinding bind(@NonNull View rootView) {
        // The order of this array fixes each view's index below; adding or moving an id means
        // changing the matching cast and constructor argument too. For example, views[2] is cast
        // to RecyclerView because R.id.eventList is third.
        int[] ids = {R.id.emptyState, R.id.summary, R.id.eventList, R.id.filterAll,
                R.id.filterCarrier, R.id.filterCell, R.id.filterJamming, R.id.filterJitter};
        View[] views = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // findChildViewById returns null instead of throwing, which lets the loop build its
            // own message.
            views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
            if (views[i] == null) {
                // getResourceName turns the int id into its package:type/name form, so a missing
                // summary is reported by its full resource name rather than by a number.
                throw new NullPointerException("Missing required view with ID: "
                        + rootView.getResources().getResourceName(ids[i]));
            }
        }
        // Each cast throws ClassCastException if the layout holds another type at that id, for
        // example a view other than a RecyclerView at R.id.eventList; the root must be a
        // NestedScrollView.
        return new EventsBinding((NestedScrollView) rootView, (TextView) views[0],
                (TextView) views[1], (RecyclerView) views[2], (TextView) views[3],
                (TextView) views[4], (TextView) views[5], (TextView) views[6], (TextView) views[7]);
    }
}
