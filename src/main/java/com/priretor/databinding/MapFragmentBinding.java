/*
 * Binds the cell map screen: an osmdroid MapView, a center button, tower info text and a motion
 * label under a LinearLayout root. bind finds the four children by id in array order, stops with
 * NullPointerException naming the first missing id, and passes them by position to a private
 * constructor that only stores them.
 */
package com.priretor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.priretor.R;
import org.osmdroid.views.MapView;

/** Binding of res/layout/fragment_map.xml (the cell map). */
public final class MapFragmentBinding implements ViewBinding {
    @NonNull private final LinearLayout rootView;
    @NonNull public final MapView mapView;
    @NonNull public final Button centerButton;
    @NonNull public final TextView towerInfo;
    @NonNull public final TextView motionLabel;

    private MapFragmentBinding(@NonNull LinearLayout rootView, @NonNull MapView mapView,
            @NonNull Button centerButton, @NonNull TextView towerInfo, @NonNull TextView motionLabel) {
        this.rootView = rootView;
        this.mapView = mapView;
        this.centerButton = centerButton;
        this.towerInfo = towerInfo;
        this.motionLabel = motionLabel;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MapFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MapFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_map, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static MapFragmentBinding bind(@NonNull View rootView) {
        // Each id's position in this array is the index read back below: 0 map, 1 button, 2 tower
        // text, 3 motion label. Reordering the array without changing the casts mixes up the
        // fields.
        int[] ids = {R.id.mapView, R.id.centerButton, R.id.towerInfo, R.id.motionLabel};
        View[] views = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
            // The loop stops at the first id not found, so only that one is named even if several
            // are absent.
            if (views[i] == null) {
                throw new NullPointerException("Missing required view with ID: "
                        + rootView.getResources().getResourceName(ids[i]));
            }
        }
        // Each cast throws ClassCastException if the layout's view at that id has another class.
        return new MapFragmentBinding((LinearLayout) rootView, (MapView) views[0],
                (Button) views[1], (TextView) views[2], (TextView) views[3]);
    }
}
