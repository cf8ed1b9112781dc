package com.soltevik.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.soltevik.BaseActivity;
import com.soltevik.R;
import com.soltevik.util.User;
import com.soltevik.util.appUtils.GlideApp;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.util.List;

/**
 * A custom Section to display a list of vendor Users
 */
public class VendorListSection extends Section {
	private Context mContext;

	// list of vendor Users
	private List<User> vendorsList;

	// vendorCategory determines what footer, header, empty view, list items should look like
	private String vendorCategory;

	// the listener that notifies the parent when a vendor User is clicked in the list
	private VendorListSection.OnItemClickListener itemClickListener;

	// the listener that notifies the parent when the section empty view button is clicked
	private VendorListSection.OnAlertNearbyClickListener alertNearbyClickListener;


	/**
	 * vendorsList must not be null, because updateState calls isEmpty on it right away. The
	 * section keeps the caller's list reference, so later changes to that list are what it
	 * displays.
	 */
	public VendorListSection(String vendorCategory,
	                         Context mContext,
	                         List<User> vendorsList,
	                         OnItemClickListener itemClickListener,
	                         OnAlertNearbyClickListener alertNearbyClickListener) {

		super(new SectionParameters.Builder(R.layout.recycler_vendor_list_item)
				.headerResourceId(R.layout.section_header_vendor_list)
				.footerResourceId(R.layout.section_footer_vendor_list)
				.emptyResourceId(R.layout.section_empty_vendor_list)
				.loadingResourceId(R.layout.section_loading)
				.build());

		this.vendorCategory = vendorCategory;
		this.mContext = mContext;
		this.vendorsList = vendorsList;
		this.itemClickListener = itemClickListener;
		this.alertNearbyClickListener = alertNearbyClickListener;

		// Set the initial EMPTY or LOADED state and the header and footer flags before the adapter
		// first asks for this section.
		updateState();
	}

	/**
	 * Called on construction and from {@link VendorListSection#updateList(List)}. All state changes are
	 * determined in this method.
	 * Sets the state to empty if vendorsList is empty, and loaded otherwise.
	 * Sets the header and footer state specific to whether this list is for the vendor category MOBILE or PARKED,
	 * by using the global String vendorCategory.
	 */
	private void updateState() {
		// update section state based on whether vendorsList is currently empty
		if (vendorsList.isEmpty())
			setState(State.EMPTY);
		else
			setState(State.LOADED);

		// update header and footer state based on the vendorCategory of this Section
		switch (vendorCategory) {
			// Only "mobile" and "non_mobile" change the header and footer flags. Any other
			// category leaves them as they were, and a null category throws NullPointerException
			// in this string switch.
			case "mobile":
				setHasHeader(false);
				setHasFooter(true); break;
			case "non_mobile":
				setHasHeader(true);
				setHasFooter(false); break;
		}
	}

	/**
	 * Replaces the current list and updates the section state
	 * @param newVendorsList - the new list of vendor users
	 */
	public void updateList(List<User> newVendorsList) {
		// This only swaps the list and recomputes state. Nothing here notifies the adapter, so
		// rows change once the owning adapter is notified.
		vendorsList = newVendorsList;
		updateState();
	}


	/*
	** GENERAL OVERRIDE METHODS
	 */
	@Override
	public int getContentItemsTotal() {
		// Zero for an empty list. updateState then switches the section to EMPTY, so the empty
		// view is shown instead of items.
		return vendorsList.size();
	}

	@Override
	public RecyclerView.ViewHolder getItemViewHolder(View view) {
		return new VendorViewHolder(view);
	}

	@Override
	public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

		// The current vendor, whether in MOBILE or PARKED category, which data will be displayed for this item
		final VendorViewHolder vendorHolder = (VendorViewHolder) holder;
		// position is relative to this section's items, from 0 to vendorsList.size() - 1.
		final User vendorUser = vendorsList.get(position);

		// profile picture
		GlideApp.with(mContext)
				.load(vendorUser.getProfileStorageRef())
				// caching disabled so the picture is reloaded every time
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.skipMemoryCache(true)
				.error(R.drawable.user)
				.into(vendorHolder.profileIV);

		// vendor icon
		if (vendorUser.getVendorTypeEnum() != null) {
			vendorHolder.vendorTypeIconIV.setImageResource(vendorUser.getVendorTypeEnum().getMarkerIconResourceId());
		} else {
			vendorHolder.vendorTypeIconIV.setImageDrawable(null);
		}

		// rating
		vendorHolder.ratingBar.setRating(vendorUser.getRatingFloat());

		// display name
		vendorHolder.displayNameTV.setText("");
		// Each text is cleared before the null check so a reused holder never keeps the previous
		// vendor's value.
		if (vendorUser.getDisplayName() != null) {
			vendorHolder.displayNameTV.setText(vendorUser.getDisplayName());
		}

		// vendor type
		vendorHolder.vendorTypeTV.setText("");
		if (vendorUser.getVendorTypeEnum() != null) {
			vendorHolder.vendorTypeTV.setText(vendorUser.getVendorTypeEnum().getVendorTypeName(mContext));
		}

		// parked status
		vendorHolder.parkedStatusTV.setText("");
		// A null status hides the line with GONE, so it takes no space, rather than showing an
		// empty row.
		if (vendorUser.getVendorAvailableDeliveryStatus(mContext) != null) {
			vendorHolder.parkedStatusTV.setVisibility(View.VISIBLE);
			vendorHolder.parkedStatusTV.setText(vendorUser.getVendorAvailableDeliveryStatus(mContext));
		} else {
			vendorHolder.parkedStatusTV.setVisibility(View.GONE);
		}

		// services
		vendorHolder.vendorServicesTV.setText("");
		if (vendorUser.getVendorServicesString(mContext) != null) {
			vendorHolder.vendorServicesTV.setText(vendorUser.getVendorServicesString(mContext));
		}

		// notify the listener that a vendor user was clicked
		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// vendorUser was captured at bind time, so the click reports the vendor shown in
				// this row. Rebinding replaces the listener.
				itemClickListener.onItemClick(vendorUser);
			}
		});

	}

	@Override
	public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
		return new HeaderViewHolder(view);
	}

	@Override
	public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
		final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

		switch (vendorCategory) {
			case "mobile":
				// Mobile sections have no header, matching updateState, so there is no text to
				// fill.
				setHasHeader(false); // leave header empty for MOBILE section
				break;
			case "non_mobile":
				// inform users to check out the parked vendors
				headerHolder.titleTV.setText(mContext.getResources().getString(R.string.cant_find_a_truck_003f)+"\n"
						+ mContext.getResources().getString(R.string.check_out_these_parlors));
				break;
		}

	}

	@Override
	public RecyclerView.ViewHolder getEmptyViewHolder(View view) {
		return new EmptyViewHolder(view);
	}

	@Override
	public void onBindEmptyViewHolder(RecyclerView.ViewHolder holder) {
		final EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;

		// MOBILE EMPTY FORMAT
		switch (vendorCategory) {
			case "mobile":
				emptyViewHolder.mainTV.setText(BaseActivity.capitalized(mContext.getResources().getString(R.string.sorry_002c_no_trucks_in_your_area)));
				emptyViewHolder.alertButton.setVisibility(View.VISIBLE);
				emptyViewHolder.alertButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// alertNearbyClickListener is only used by "mobile" sections. A
						// "non_mobile" section never calls it.
						alertNearbyClickListener.onAlertNearbyClick();
					}
				});
				break;
			case "non_mobile":
				// The main text keeps its layout default for "non_mobile". Only the button is
				// hidden.
				emptyViewHolder.alertButton.setVisibility(View.GONE); // no alert nearby button for PARKED
				break;
		}

	}


	/*
	** INNER CLASSES
	 */
	/**
	 * A section header for alerting the user that they probably will want to check out the parked trucks
	 */
	private class HeaderViewHolder extends RecyclerView.ViewHolder {
		private final TextView titleTV;

		HeaderViewHolder(View itemView) {
			super(itemView);
			titleTV = itemView.findViewById(R.id.section_header_vendor_list_tv);
		}
	}

	private class VendorViewHolder extends RecyclerView.ViewHolder {
		/**
		 * A Vendor User's item as displayed in the VendorListSection's recycler view items.
		 */
		// MOBILE
		private final ImageView profileIV;
		private final TextView displayNameTV;
		private final RatingBar ratingBar;

		private final ImageView vendorTypeIconIV;

		// PARKED
		private final TextView parkedStatusTV;
		private final TextView vendorTypeTV;
		private final TextView vendorServicesTV;

		VendorViewHolder(View itemView) {
			super(itemView);
			profileIV = itemView.findViewById(R.id.vendor_list_profile_iv);
			displayNameTV = itemView.findViewById(R.id.vendor_list_display_name_tv);
			ratingBar = itemView.findViewById(R.id.vendor_list_rating_bar);

			vendorTypeIconIV = itemView.findViewById(R.id.vendor_list_vendor_type_icon_iv);
			parkedStatusTV = itemView.findViewById(R.id.vendor_list_parked_status_tv);
			vendorTypeTV = itemView.findViewById(R.id.vendor_list_vendor_type_tv);
			vendorServicesTV = itemView.findViewById(R.id.vendor_list_services_tv);
		}
	}

	/**
	 * View holder specific to different empty view content for MOBILE and PARKED
	 */
	private class EmptyViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Empty view contents for each section, corresponding to MOBILE and PARKED
		 */
		private final TextView mainTV;
		private final Button alertButton;

		EmptyViewHolder(View itemView) {
			super(itemView);
			mainTV = itemView.findViewById(R.id.section_empty_main_tv);
			alertButton = itemView.findViewById(R.id.section_empty_alert_button);
		}
	}

	public interface OnItemClickListener {
		void onItemClick(User vendorUser);
	}

	public interface OnAlertNearbyClickListener {
		void onAlertNearbyClick();
	}
}
