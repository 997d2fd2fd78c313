/*
 * Feeds StationInfo entries to an AdapterView through BaseAdapter, inflating the layout given to
 * setContentView and filling in a name, a logo and an optional separator for each row.
 * setContentView must be called before the first getView, since resourceId starts at 0. Row taps
 * come back through onClick, which reads the position stored as the view's tag and passes it to
 * StationSelectedListener.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.utils.imageloader.ImageLoader;
import com.sollavo.v2.utils.imageloader.loaders.FrescoImageLoader;
import com.sollavo.v2.utils.imageloader.options.LoadOptions;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class TopSheetAdapter extends BaseAdapter implements View.OnClickListener {

	LayoutInflater inflater;
	ArrayList<StationInfo> stations;
	StationSelectedListener listener;
	Context context;
	int resourceId;

	public TopSheetAdapter(Context context, ArrayList<StationInfo> stationList, StationSelectedListener listener) {
		this.stations = stationList;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listener = listener;
		this.context = context;
	}

	/**
	 * True for the last main station before a non-main one. The last position compares the entry
	 * with itself, so it is never true there. For example, main, main, other marks only position
	 * 1.
	 */
	private boolean isSeparatorVisible(int position) {
		StationInfo current = stations.get(position);
		StationInfo next = stations.get((position+1) < stations.size() ? (position + 1) : position);

		return current != null && next != null && current.isMainStation() && !next.isMainStation();
	}

	private void loadImage(String imageId, ImageView logo) {
		LoadOptions loadOptions = new LoadOptions.Builder()
				.setImageUrl(imageId)
				.setSize(new Size(39, 39))
				.build();

		ImageLoader.Companion
				.getInstance()
				.loadImageWithLoader(FrescoImageLoader.Companion.getInstance(),
						logo, loadOptions, null);
	}

	@Override
	public int getCount() {
		return stations.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Recycled views keep their previous tag, listener and text until they are rebound
			// below; a null station's row is cleared.
			convertView = inflater.inflate(resourceId, parent, false);
		}

		TextView stationName = convertView.findViewById(R.id.station_menu_item);
		// START and END are picked explicitly from the RTL check.
		int gravity = LocaleUtils.getInstance().isRtlLocale() ? Gravity.END : Gravity.START;
		stationName.setGravity(gravity);

		SimpleDraweeView stationLogo = convertView.findViewById(R.id.station_image_item);
		View separator = convertView.findViewById(R.id.separatorPrent);
		TextView separatorTitle = convertView.findViewById(R.id.separatorTitle);
		separatorTitle.setText(LocaleUtils.getInstance().getString(R.string.other_stations_title));

		StationInfo station = stations.get(position);
		if (station != null) {
			// The separator appears only when the applet ID equals "GALATZ" and isSeparatorVisible
			// holds for this position.
			separator.setVisibility(AppConfigDataStore.getInstance().getAppletID().equals("GALATZ") && isSeparatorVisible(position) ? View.VISIBLE : View.GONE);
			stationName.setText(station.getName());
			loadImage(station.getLogoResourceId(), stationLogo);

			// onClick reads this position back from the tag.
			convertView.setTag(position);
			convertView.setOnClickListener(this);
		} else {
			separator.setVisibility(View.GONE);
			stationName.setText(null);
			stationLogo.setImageURI((String) null);
			convertView.setOnClickListener(null);
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			// The tag is unboxed to an int, and only rows bound with a non-null station have this
			// adapter as their click listener.
			listener.onStationSelected((int)v.getTag());
		}
	}
	@Override
	public StationInfo getItem(int position) {
	    return stations.get(position);
	}

	@Override
	public long getItemId(int position) {
	    return position;
	}

	public void setContentView(int resourceId) {
		this.resourceId = resourceId;
	}

	public interface StationSelectedListener {
		public void onStationSelected (int position);
	}
}
