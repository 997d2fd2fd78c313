/*
 * Binds station models to items of a horizontal list. onCreateItemView inflates
 * browse_stations_item and narrows it to its content width. onBindView sets the name and the logo
 * for ListStationModel items and wires every item's click to the GenericListListener. The same
 * list reference goes to GenericListAdapter, so the base's item count and getItem read one list.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.v2.utils.imageloader.ImageLoader;
import com.sollavo.v2.utils.imageloader.loaders.FrescoImageLoader;
import com.sollavo.v2.utils.imageloader.options.LoadOptions;
import com.sollavo.v2.viewholder.GenericViewHolder;
import com.bralevio.v2.rc.R;

import java.util.List;

/**
 * The horizontal station list inside an expanded browse row. A tap goes back to the listener
 * through onItemClick(Model, View, int).
 */
public class ExpandedStationAdapter extends GenericListAdapter {

    private final LayoutInflater inflater;
    private final List<Model> stations;
    private final GenericListListener listener;

    public ExpandedStationAdapter(Context context, List<Model> stations, GenericListListener listener) {
        // The base counts items in this same list, so getItemCount matches the positions getItem
        // accepts.
        super(context, stations);
        this.stations = stations;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Model getItem(int position) {
        return stations.get(position);
    }

    @Override
    protected View onCreateItemView(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the view layout params from the parent, so
        // getLayoutParams below is not null, and RecyclerView attaches the view itself.
        View itemView = inflater.inflate(R.layout.browse_stations_item, parent, false /* attachToRoot */);
        // Side by side in the horizontal list, so each item is only as wide as its content.
        itemView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        return itemView;
    }

    @Override
    public void onBindView(@NonNull GenericViewHolder viewHolder, int position) {
        final Model model = getItem(position);
        final View view = viewHolder.itemView;
        // Other model types get no text or logo set here.
        if (model instanceof ListStationModel) {
            ListStationModel station = (ListStationModel) model;
            ((TextView) view.findViewById(R.id.browseTextView)).setText(station.getName());

            // Same logo request as the browse list's station rows.
            LoadOptions loadOptions = new LoadOptions.Builder()
                    .setImageUrl(station.getStationLogo())
                    .setSize(new Size(100, 100))
                    .setPlaceholder(R.drawable.album_cover_placeholder)
                    .setFallback(R.drawable.album_cover_placeholder)
                    .build();
            SimpleDraweeView logo = view.findViewById(R.id.browseImageView);
            ImageLoader.Companion
                    .getInstance()
                    .loadImageWithLoader(FrescoImageLoader.Companion.getInstance(),
                            logo, loadOptions, null);
        }
        // Set for every item, station or not; the lambda captures the model and position from this
        // bind.
        view.setOnClickListener(v -> listener.onItemClick(model, v, position));
    }
}
