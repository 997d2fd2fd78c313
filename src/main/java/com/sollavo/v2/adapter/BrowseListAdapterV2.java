/*
 * Binds a list of browse models to RecyclerView rows and picks one of three holders by each
 * model's runtime class: station rows, page rows for the favorites and recent lists, and other
 * list rows. getItemViewType maps a model to a type. onCreateViewHolder inflates a layout and
 * builds the matching holder. onBindView hands off to that holder's onBind, which first runs the
 * shared BrowseViewHolder lookups. Page and list rows show either a horizontal strip of stations
 * through ExpandedStationAdapter or just a count, depending on the expanded-browse preference and
 * canBeUsedExpanded. Taps go to the optional OnClickListener.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.models.GenericListModel;
import com.sollavo.core.models.ListModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.requests.GenericListRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.imageloader.ImageLoader;
import com.sollavo.v2.utils.imageloader.loaders.FrescoImageLoader;
import com.sollavo.v2.utils.imageloader.options.LoadOptions;
import com.sollavo.v2.viewholder.GenericViewHolder;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each ExpandedStationAdapter built here gets this adapter as its listener, and taps it reports
 * reach onItemClick.
 */
public class BrowseListAdapterV2 extends GenericListAdapter implements GenericListAdapter.GenericListListener {

    private LayoutInflater inflater;
    private Context context;
    /**
     * This is the same list the superclass receives, and the count, view type and binding all
     * index into it directly.
     */
    private List<Model> browsedModels;
    /**
     * Page and list rows show the horizontal strip only when this flag and the expanded-browse
     * preference are both true; it defaults to false.
     */
    private boolean canBeUsedExpanded;
    /**
     * Only onCreateItemView reads this flag, so it must be set before rows are created to take
     * effect.
     */
    private boolean isCardItem;
    /**
     * May be null; every click path checks it before calling it.
     */
    OnClickListener browseListener;

    /**
     * getItemViewType returns these values and onCreateViewHolder switches on them, so they only
     * need to be distinct.
     */
    private static final int LIST_STATION_MODEL_TYPE = 0;
    private static final int PAGE_MODEL_TYPE = 1;
    private static final int OTHER_MODEL_TYPE = 2;

    /**
     * Taps are dropped while browseListener stays null.
     */
    public BrowseListAdapterV2(Context context, ArrayList<Model> browsedModels) {
        this(context, browsedModels, null);
    }

    public BrowseListAdapterV2(Context context, ArrayList<Model> browsedModels, OnClickListener listener) {
        super(context, browsedModels);

        this.browsedModels = browsedModels;
        this.context = context;
        this.browseListener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return browsedModels.size();
    }


    @Override
    public Model getItem(int position) {
        // An empty list gives null instead of throwing, but an out-of-range position on a
        // non-empty list still throws from List.get.
        return !browsedModels.isEmpty() ? browsedModels.get(position) : null;
    }

    @Override
    @NonNull
    protected View onCreateItemView(ViewGroup parent, int viewType) {
        final View itemView;
        // Station rows always use browse_stations_item; the card flag only affects page and other
        // rows.
        final int layoutId = isCardItem ? R.layout.browse_list_item_card : R.layout.browse_list_item;
        if (viewType == LIST_STATION_MODEL_TYPE){
            itemView = inflater.inflate(R.layout.browse_stations_item, parent, false /* attachToRoot */ );
        } else {
            itemView = inflater.inflate(layoutId, parent, false /*attachToRoot*/);
        }
        // Card styling comes from the preference at creation time; OtherModelViewHolder can
        // reapply it per row in setupExpandedBrowse.
        setupCardView(itemView, PreferenceSettings.getInstance().isExpandedBrowse());
        return itemView;
    }

    @NonNull
    @Override
    public final GenericViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View itemView = onCreateItemView(parent, viewType);

        GenericViewHolder vh;
        switch (viewType){
            case LIST_STATION_MODEL_TYPE:
                vh = new StationModelViewHolder(itemView);
                break;
            case PAGE_MODEL_TYPE:
                vh = new PageModelViewHolder(itemView);
                break;
            default:
                vh = new OtherModelViewHolder(itemView);
                break;
        }
        return vh;
    }

    private int getDrawableResource(String resourceName) {
        // Resources.getIdentifier returns 0 when no drawable in the app package has that name.
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    /**
     * Does nothing unless the root view is a CardView. Expanded gives rounded, raised cards with
     * compat padding, and collapsed gives flat, square ones. The layout must contain card_divider,
     * which is always made visible.
     */
    private void setupCardView(View view, boolean expanded) {
        if (!(view instanceof CardView))
            return;

        final CardView cardView = (CardView) view;
        final float cardRadius;
        final float cardElevation;

        if (expanded) {
            // Radius and elevation both use the very_small_padding dimension.
            cardRadius = context.getResources().getDimension(R.dimen.very_small_padding);
            cardElevation = context.getResources().getDimension(R.dimen.very_small_padding);
        } else {
            cardRadius = 0;
            cardElevation = 0;
        }

        cardView.findViewById(R.id.card_divider).setVisibility(View.VISIBLE);
        cardView.setRadius(cardRadius);
        cardView.setCardElevation(cardElevation);
        cardView.setUseCompatPadding(expanded);
        cardView.invalidate();
    }

    @Override
    public int getItemViewType(int position){
        // The checks run in order, ListStationModel first and then PageModel; anything else,
        // including a null entry, becomes OTHER_MODEL_TYPE.
        final Model item = browsedModels.get(position);
        if (item instanceof ListStationModel){
            return LIST_STATION_MODEL_TYPE;
        } else if (item instanceof PageModel){
            return PAGE_MODEL_TYPE;
        } else {
            return OTHER_MODEL_TYPE;
        }

    }

    @Override
    public void onBindView(@NonNull GenericViewHolder viewHolder, int position) {
        ((BrowseViewHolder)viewHolder).onBind(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as IDs, so an ID follows the slot rather than the model when the list
        // changes.
        return position;
    }

    @Override
    public void onItemClick (Model model, View view, int position) {
        if (browseListener != null) {
            browseListener.onStationClickListener(model);
        }
    }

    @Override
    public void onItemClick (Model model, int position) {

    }

    @Override
    public void setPodcastsResult(String s) {

    }

    @Override
    public void showToast(String s) {

    }

    /**
     * Only rows bound after this call see the new value, because the flag is read during onBind.
     */
    public void setCanBeUsedExpanded(boolean b) {
        canBeUsedExpanded = b;
    }

    public void setIsCardItem(boolean isCardItem) {
        this.isCardItem = isCardItem;
    }

    /**
     * onBind looks up the shared child views on every bind and records the bound model. Subclasses
     * call super.onBind first and then read these fields.
     */
    public class BrowseViewHolder extends GenericViewHolder {
        protected View view;
        protected TextView caption;
        SimpleDraweeView logo;
        RecyclerView stationsList;
        ImageView ourAppImage;
        TextView childrenCount, seeAll;
        Model currentModel;
        ProgressBar loadingIndicator;
        ExpandedStationAdapter stationsAdapter;

        BrowseViewHolder(View view){
            super(view);
            this.view = view;
        }

        public void onBind(int position) {
            // OtherModelViewHolder's request callbacks compare currentModel by reference to tell
            // whether this holder still shows the same row.
            currentModel = browsedModels.get(position);

            caption = view.findViewById(R.id.browseTextView);
            // Text is right-aligned for RTL locales and left-aligned otherwise, and always
            // vertically centred.
            int gravity = LocaleUtils.getInstance().isRtlLocale() ? Gravity.RIGHT : Gravity.LEFT;
            caption.setGravity(Gravity.CENTER_VERTICAL | gravity);

            logo = view.findViewById(R.id.browseImageView);
            ourAppImage = view.findViewById(R.id.our_app_checker);

            // Every row layout must contain horizontalStationsList, because its layout manager is
            // set below without a null check.
            stationsList = itemView.findViewById(R.id.horizontalStationsList);
            seeAll = itemView.findViewById(R.id.view_all_stations);

            // Each bind installs a fresh horizontal LinearLayoutManager.
            stationsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            loadingIndicator = itemView.findViewById(R.id.children_count_loader_indicator);
            // The indicator may be absent from a layout, so it is tinted only when it exists and
            // dark mode is on.
            if (PreferenceSettings.getInstance().isDarkMode() && loadingIndicator != null) {
                int tintColor = ContextCompat.getColor(itemView.getContext(), R.color.gray11);
                loadingIndicator.getIndeterminateDrawable().setTint(tintColor);
            }

            // The tag carries the row's model, so a listener given only the tapped view can
            // recover it.
            view.setTag(currentModel);
        }
    }

    private class PageModelViewHolder extends BrowseViewHolder {

        PageModelViewHolder(View view) {
            super(view);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);

            if (ourAppImage != null) {
                ourAppImage.setVisibility(View.GONE);
            }

            PageModel currentPageModel = (PageModel) currentModel;
            caption.setText(currentPageModel.getTitle(context));
            caption.setTextColor(ContextCompat.getColorStateList(context,
                    R.color.browse_selector));

            childrenCount = view.findViewById(R.id.children_count);
            int defaultImageResource = 0;
            List<Model> adapterList = null;
            // Only MY_STATIONS and RECENT set an icon and a station list. Any other page type
            // keeps resource 0 and a null list, which falls to the count branch and shows 0.
            switch (currentPageModel.getType()) {
                case MY_STATIONS:
                    defaultImageResource = R.drawable.ic_drawer_my_stations;
                    adapterList =  PreferenceSettings.getInstance().getStationsFromFavorites();
                    break;
                case RECENT:
                    defaultImageResource = R.drawable.ic_drawer_recent;
                    adapterList = PreferenceSettings.getInstance().readRecentList();
                    break;
            }
            // The strip needs the preference, a non-empty list and canBeUsedExpanded all at once.
            // For example, three favorites in expanded mode give a strip of three plus See all,
            // with the count hidden.
            if (PreferenceSettings.getInstance().isExpandedBrowse() && adapterList != null && adapterList.size() != 0 && canBeUsedExpanded) {
                stationsAdapter = new ExpandedStationAdapter(context, adapterList, BrowseListAdapterV2.this);
                stationsList.setAdapter(stationsAdapter);
                stationsList.setVisibility(View.VISIBLE);

                childrenCount.setVisibility(View.GONE);
                // loadingIndicator is used here without a null check, so page-row layouts must
                // contain it.
                loadingIndicator.setVisibility(View.GONE);

                seeAll.setText(LocaleUtils.getInstance().getString(R.string.see_all_title));
                seeAll.setVisibility(View.VISIBLE);
                // Tagging seeAll with the page model lets onAllClickListener identify the page
                // from the tapped view.
                seeAll.setTag(currentModel);
                seeAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (browseListener != null) {
                            browseListener.onAllClickListener(v);
                        }
                    }
                });
            } else {
                // For example, five recent stations show "5", and a null list shows "0".
                childrenCount.setText(String.valueOf(adapterList == null ? 0 : adapterList.size()));
                childrenCount.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);

                stationsList.setVisibility(View.GONE);
                seeAll.setVisibility(View.GONE);
            }

            logo.setImageResource(defaultImageResource);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (browseListener != null) {
                        browseListener.onAllClickListener(v);
                    }
                }
            });
        }
    }

    private class StationModelViewHolder extends BrowseViewHolder {

        public StationModelViewHolder(View view) {
            super(view);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);
            ListStationModel currentListStationModel = (ListStationModel) currentModel;
            // The marker is selected only when getStationWLS is non-null and non-empty;
            // ourAppImage is used without a null check here, so the station layout must have it.
            ourAppImage.setSelected(currentListStationModel.getStationWLS() != null &&
                    !currentListStationModel.getStationWLS().isEmpty());
            caption.setText(currentListStationModel.getName());

            // The logo is requested at 100x100, with the album placeholder used both as
            // placeholder and as fallback.
            LoadOptions loadOptions = new LoadOptions.Builder()
                    .setImageUrl(currentListStationModel.getStationLogo())
                    .setSize(new Size(100, 100))
                    .setPlaceholder(R.drawable.album_cover_placeholder)
                    .setFallback(R.drawable.album_cover_placeholder)
                    .build();

            ImageLoader.Companion
                    .getInstance()
                    .loadImageWithLoader(FrescoImageLoader.Companion.getInstance(),
                            logo, loadOptions, null);

            // The tap reports currentModel rather than the view.
            view.setOnClickListener(v -> {
                if (browseListener != null){
                    browseListener.onStationClickListener(currentModel);
                }
            });

            View divider = view.findViewById(R.id.card_divider);
            divider.setVisibility(View.VISIBLE);
        }
    }

    private class OtherModelViewHolder extends BrowseViewHolder {

        OtherModelViewHolder(View view) {
            super(view);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);

            if (ourAppImage != null) {
                ourAppImage.setVisibility(View.GONE);
            }

            // The cast assumes every model that is neither a ListStationModel nor a PageModel is a
            // ListModel; a null entry skips all of the binding below.
            final ListModel listModel = (ListModel) currentModel;
            if (listModel != null) {
                caption.setText(listModel.getText());
                caption.setTextColor(ContextCompat.getColorStateList(context, R.color.browse_selector));

                if (!TextUtils.isEmpty(listModel.getImageSource())) {
                    logo.setVisibility(View.VISIBLE);
                    // getImageSource holds a drawable name, which is resolved through
                    // getDrawableResource.
                    logo.setImageResource(getDrawableResource(listModel.getImageSource()));
                } else {
                    logo.setVisibility(View.GONE);
                }

                childrenCount = view.findViewById(R.id.children_count);
                // The stored count string is shown as it is, and the count is hidden when there is
                // none.
                if (listModel.getChildrenCount() != null) {
                    childrenCount.setText(listModel.getChildrenCount());
                    childrenCount.setVisibility(View.VISIBLE);
                } else {
                    childrenCount.setVisibility(View.GONE);
                }

                // The cache keyed by list ID picks the path: an empty entry fetches through
                // GenericListRequest, and a stored entry is parsed as JSON and bound at once.
                if (TextUtils.isEmpty(PreferenceSettings.getInstance().restoreItemsCount(listModel.getListID()))) {
                    ModelRequest request = new GenericListRequest(listModel.getListID());
                    request.setHandler(new ModelRequest.ResponseHandler() {
                        // A holder rebound to another row before the answer came leaves it alone.
                        @Override
                        public void onSuccess(ModelRequest request, Model model) {
                            if (request instanceof GenericListRequest && model instanceof GenericListModel && currentModel == listModel) {
                                setupExpandedBrowse(view, (GenericListModel) model, listModel);
                            }
                        }
                        @Override
                        public void onFailure(ModelRequest request, Throwable throwable, String response) {
                            if (currentModel == listModel) {
                                childrenCount.setVisibility(View.GONE);
                                loadingIndicator.setVisibility(View.GONE);
                            }
                        }
                    });
                    request.send();
                } else {
                    try {
                        JSONObject listJSON = new JSONObject(PreferenceSettings.getInstance().restoreItemsCount(listModel.getListID()));
                        GenericListModel genericListModel = new GenericListModel(listJSON);
                        setupExpandedBrowse(view, genericListModel, listModel);
                    } catch (JSONException e) {
                        childrenCount.setVisibility(View.GONE);
                        loadingIndicator.setVisibility(View.GONE);
                    }
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (browseListener != null) {
                            browseListener.onAllClickListener(v);
                        }
                    }
                });
            }
        }

        /**
         * genericListModel is the fetched or cached list. listModel is the row's own ListModel, and
         * its ID is used as the cache key.
         */
        private void setupExpandedBrowse(View view, GenericListModel genericListModel, ListModel listModel) {
            ArrayList<Model> items = genericListModel.getListItems();
            // Only the first item's class is checked. For example, a list whose first entry is a
            // ListStationModel counts as a station list whatever follows it.
            boolean isStationList = items != null
                    && !items.isEmpty()
                    && (items.get(0) instanceof ListStationModel);

            if (PreferenceSettings.getInstance().isExpandedBrowse() && canBeUsedExpanded && isStationList) {
                stationsAdapter = new ExpandedStationAdapter(context, genericListModel.getListItems(), BrowseListAdapterV2.this);
                stationsList.setAdapter(stationsAdapter);
                stationsList.setVisibility(View.VISIBLE);

                childrenCount.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.GONE);

                // Bold is applied on top of the caption's current typeface.
                caption.setTypeface(caption.getTypeface(), Typeface.BOLD);

                seeAll.setText(LocaleUtils.getInstance().getString(R.string.see_all_title));
                seeAll.setVisibility(View.VISIBLE);
                seeAll.setTag(currentModel);
                seeAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (browseListener != null) {
                            browseListener.onAllClickListener(v);
                        }
                    }
                });
                // A recycled holder may have been flattened for a collapsed row.
                setupCardView(view, true);
            } else {
                // Only this collapsed branch stores the list under the row's ID, so a later bind
                // takes the cache path and skips the request. The stored value is
                // genericListModel.toString(), which that path parses back with JSONObject.
                PreferenceSettings.getInstance().storeItemsCount(listModel.getListID(), genericListModel.toString());
                // For example, a list of 12 items shows "12".
                childrenCount.setText(String.valueOf(genericListModel.getListItems().size()));
                childrenCount.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);

                stationsList.setVisibility(View.GONE);
                seeAll.setVisibility(View.GONE);
                // Flattens the card for the collapsed row.
                setupCardView(view, false);
            }
        }

    }

    /**
     * Station taps deliver the model itself, and the other taps deliver the tapped view, whose tag
     * holds the row's model.
     */
    public interface OnClickListener {
        void onStationClickListener(Model model);
        void onAllClickListener(View v);
    }
}
