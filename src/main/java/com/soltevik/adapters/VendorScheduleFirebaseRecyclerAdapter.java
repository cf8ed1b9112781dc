/*
 * Shows each day of a vendor's weekly schedule as a row with the day name, an open/closed checkbox
 * and open and close hour labels, taking the rows from the Firebase query in the options. Edits
 * are never applied to the row's model; the checkbox listener and the time picker callbacks write
 * straight to BaseActivity.currentUserRef under vendorSchedule/<day>, and the row is rebound when
 * Firebase reports the change. The context must be an AppCompatActivity, because it is cast to one
 * to show the pickers and the error banners.
 */
package com.soltevik.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseReference;
import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.R;
import com.soltevik.util.User;
import com.soltevik.util.appUtils.AnimCheckBox;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

/**
 * Adapter showing a vendor's weekly schedule and writing changes back to the current user's database entry.
 */
public class VendorScheduleFirebaseRecyclerAdapter extends FirebaseRecyclerAdapter<User.VendorSchedule, VendorScheduleFirebaseRecyclerAdapter.ScheduleHolder> {
	/**
	 * Used for string resources and day names, and cast to AppCompatActivity for the dialogs and
	 * banners.
	 */
	private Context mContext;

	public VendorScheduleFirebaseRecyclerAdapter(@NonNull FirebaseRecyclerOptions<User.VendorSchedule> options, Context context) {
		super(options);
		this.mContext = context;
	}

	@Override
	public ScheduleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.recycler_schedule_item, parent, false /*attachToRoot*/);
		return new ScheduleHolder(view);
	}


	/**
	 * Each position gets its own view type, so a recycled holder is only ever reused for the same
	 * position.
	 */
	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@NonNull
	@Override
	public User.VendorSchedule getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public void onDataChanged() {
		super.onDataChanged();
		// Forces a full rebind once a snapshot has been processed, on top of the per-item
		// notifications the base adapter already sends.
		notifyDataSetChanged();

	}

	@Override
	protected void onBindViewHolder(@NonNull final ScheduleHolder holder, int position, @NonNull final User.VendorSchedule vendorSchedule) {
		// With a null day the label keeps whatever text the layout or an earlier bind left in it.
		if (vendorSchedule.getDay() != null) {
			holder.dayNameTV.setText(vendorSchedule.getDayEnum().getDayName(mContext));
		}

		// is open
		holder.isOpenCheckbox.setChecked(vendorSchedule.isIsOpen(),false);

		// is open label
		if (holder.isOpenCheckbox.isChecked()) {
			// The label follows the checkbox state that was just set from the model.
			holder.isOpenTV.setText(mContext.getResources().getString(R.string.Open));
		} else {
			holder.isOpenTV.setText(mContext.getResources().getString(R.string.Closed));
		}
		holder.isOpenCheckbox.setOnCheckedChangeListener(new AnimCheckBox.OnCheckedChangeListener() {
			@Override
			public void onChange(AnimCheckBox view, boolean isChecked) {
				// Writes only the boolean; the Open/Closed label changes only when the database
				// change comes back and the row is rebound.
				DatabaseReference ref = BaseActivity.currentUserRef.child("vendorSchedule").child(vendorSchedule.getDay()).child("isOpen");
				ref.setValue(isChecked);
			}
		});
		holder.isOpenTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the label toggles the checkbox, which runs the listener above and so
				// writes to the database.
				holder.isOpenCheckbox.toggle();
			}
		});


		/**
		 * Opening and closing time
		 */
		// initial load of times
		holder.openTimeTV.setText(BaseActivity.hourMinutes(vendorSchedule.getOpenTime(), 0, mContext));
		// Schedule times are whole hours, so minutes are always passed as 0.
		holder.closeTimeTV.setText(BaseActivity.hourMinutes(vendorSchedule.getCloseTime(), 0, mContext));

		// click to change
		holder.openTimeTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
								// The picker starts at the stored open hour. For example, with
								// close at 17, choosing 18 fails the check and shows the banner,
								// while choosing 9 writes 9 to openTime.
								if (isValidOpenTime(hourOfDay, vendorSchedule.getCloseTime())) {
									DatabaseReference ref = BaseActivity.currentUserRef.child("vendorSchedule").child(vendorSchedule.getDay()).child("openTime");
									ref.setValue(hourOfDay);
								} else {
									BaseFragment.showBanner(2, mContext.getResources().getString(R.string.Error),
											mContext.getResources().getString(R.string.Open_time_may_not_be_after_close_time_),
											(AppCompatActivity) mContext/*activity*/);
								}
							}
						},
						vendorSchedule.getOpenTime(), /*hourOfDay*/
						0, /*minute*/
						0, /*second*/
						false /*is24HourMode*/
				);
				// customization
				timePickerDialog.enableMinutes(false);
				// Only the hour can be picked, so the minute and second passed to the callback are
				// ignored.
				timePickerDialog.enableSeconds(false);
				timePickerDialog.setTitle(mContext.getResources().getString(R.string.Choose_Open_Time));

				// show
				timePickerDialog.show(((AppCompatActivity) mContext).getFragmentManager(), "OpenTimePickerDialog");
			}
		});
		holder.closeTimeTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
								// Equal hours fail both checks. For example, with open at 9,
								// choosing 9 as the close hour is rejected.
								if (isValidClosingTime(hourOfDay, vendorSchedule.getOpenTime())) {
									DatabaseReference ref = BaseActivity.currentUserRef.child("vendorSchedule").child(vendorSchedule.getDay()).child("closeTime");
									ref.setValue(hourOfDay);
								} else {
									BaseFragment.showBanner(2, mContext.getResources().getString(R.string.Error),
											mContext.getResources().getString(R.string.Close_time_may_not_be_before_close_time_),
											(AppCompatActivity) mContext/*activity*/);
								}
							}
						},
						vendorSchedule.getCloseTime(), /*hourOfDay*/
						0, /*minute*/
						0, /*second*/
						false /*is24HourMode*/
				);
				// customization
				timePickerDialog.enableMinutes(false);
				timePickerDialog.enableSeconds(false);
				timePickerDialog.setTitle(mContext.getResources().getString(R.string.Choose_Close_Time));

				// show
				timePickerDialog.show(((AppCompatActivity) mContext).getFragmentManager(), "CloseTimePickerDialog");
			}
		});
	}

	/**
	 * Binds the views of one recycler_schedule_item row, looked up by id once when the holder is
	 * created.
	 */
	public class ScheduleHolder extends RecyclerView.ViewHolder {
		public final TextView dayNameTV;
		public AnimCheckBox isOpenCheckbox;
		public TextView isOpenTV;
		public final TextView openTimeTV;
		public final TextView closeTimeTV;
		View view;

		public ScheduleHolder(View itemView) {
			super(itemView);
			view = itemView;
			dayNameTV = itemView.findViewById(R.id.recycler_schedule_day_name);
			isOpenCheckbox = itemView.findViewById(R.id.recycler_schedule_is_open_checkbox);
			isOpenTV = itemView.findViewById(R.id.recycler_schedule_is_open_tv);
			openTimeTV = itemView.findViewById(R.id.recycler_schedule_open_time);
			closeTimeTV = itemView.findViewById(R.id.recycler_schedule_close_time);
		}

		public View getView() {
			return view;
		}

		public void setView(View view) {
			this.view = view;
		}
	}

	/**
	 * The comparison is strict and within one day, so a span past midnight, such as open at 20 and
	 * close at 2, is rejected.
	 */
	private boolean isValidOpenTime(int openTime, int closeTime) {
		return openTime < closeTime;
	}

	/**
	 * Mirror of isValidOpenTime with the arguments swapped; the two give the same result for the
	 * same pair of hours.
	 */
	private boolean isValidClosingTime(int closeTime, int openTime) {
		return closeTime > openTime;
	}
}
