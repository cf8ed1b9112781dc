/*
 * Lets a user pick dates on a calendar and see a 24-hour grid for them, in one of two modes chosen
 * by whether a requestVendorUser argument is present. Without it, the signed-in vendor selects a
 * date range and toggles hours as blocked across every selected date under vendorBlockedDates in
 * the database. With it, a single date is picked, and tapping a free hour sends the date, hour and
 * minutes back to the target fragment. Calendar listeners feed updateDateQuery, which fills
 * selectedDates and dateQuery; updateRecycler reads that query once and rebuilds the grid, and the
 * click handler writes changes and then calls updateRecycler again.
 */
package com.soltevik.fragmentsMainActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.MyApplication;
import com.soltevik.R;
import com.soltevik.adapters.VendorBlockedDateRecyclerAdapter;
import com.soltevik.util.User;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BlockDateTimeFragment extends BaseFragment {

    VendorBlockedDateRecyclerAdapter adapter;
    RecyclerView hoursRecyclerView;
    TextView selectedDatesTV;
    /**
     * Number of hour cells built for the grid; each cell's index is its hour, from 0 to 23.
     */
    public static final int HOURS_IN_DAY = 24;
    MaterialCalendarView materialCalendarView;
    /**
     * Key-range query over the blocked-hour nodes of the selected dates. It is null when nothing
     * is selected, and then updateRecycler shows every hour as blocked.
     */
    private Query dateQuery;
    /**
     * Handed to each new adapter. It is first assigned in updateListenerAndRecycler, so an adapter
     * built before any date is selected gets null.
     */
    VendorBlockedDateRecyclerAdapter.OnItemClickListener onItemClickListener;
    /**
     * When non-null, the fragment serves someone requesting this vendor: single-date selection,
     * blocks are read-only, and closed days, schedule and bookings come from this user instead of
     * currentUser.
     */
    private User requestVendorUser = null;
    /**
     * Turns dates into database keys. The year-month-day order makes string order match date
     * order, and the orderByKey range in updateDateQuery depends on that.
     */
    SimpleDateFormat databaseSDF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Selected dates as key strings in ascending order, rebuilt on each selection; index 0 is the
     * earliest date and the last index the latest.
     */
    List<String> selectedDates = new ArrayList<>();



    public BlockDateTimeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The argument is read before any view setup because the selection mode and every later
        // lookup depend on it.
        if (getArguments() != null && getArguments().getParcelable("requestVendorUser") != null) {
            this.requestVendorUser = getArguments().getParcelable("requestVendorUser");
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_block_date_time, container, false);
        hoursRecyclerView = view.findViewById(R.id.me_block_recycler_view);
        selectedDatesTV = view.findViewById(R.id.me_block_selected_dates_tv);



        materialCalendarView = view.findViewById(R.id.me_vendor_calendar_view);
        // Setting today as the minimum date keeps earlier days from being selected.
        materialCalendarView.state()
                .edit().setMinimumDate(Calendar.getInstance().getTime())
                .commit();
        // Single mode for requesters, because only one date can be returned. Range mode lets the
        // vendor block the same hours on many days at once.
        if (requestVendorUser != null) {
            materialCalendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
        } else {
            materialCalendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_RANGE);
        }
        materialCalendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // The selection is copied so the sort in updateDateQuery works on a separate list.
                // In single mode, deselecting the only date gives an empty list, which hides the
                // label and the grid.
                List<CalendarDay> dates = new ArrayList<>(widget.getSelectedDates());
                updateDateQuery(dates);
            }
        });
        materialCalendarView.setOnRangeSelectedListener(new OnRangeSelectedListener() {
            @Override
            public void onRangeSelected(@NonNull MaterialCalendarView widget, @NonNull List<CalendarDay> dates) {
                updateDateQuery(dates);
            }
        });
        materialCalendarView.setCurrentDate(Calendar.getInstance().getTime());

        // dateQuery is still null here, so this builds the all-blocked placeholder grid;
        // updateDateQuery(null) then hides it until a date is chosen.
        updateRecycler();
        updateDateQuery(null);
        return view;
    }

    /**
     * Turns a calendar selection into sorted key strings, a label and a key-range query from the
     * earliest to the latest date, then refreshes the grid. A null or empty list clears the query
     * and hides the label and the grid.
     */
    private void updateDateQuery(List<CalendarDay> dates) {
        if (dates != null && ! dates.isEmpty()) {
            // sort dates by time
            Collections.sort(dates, new Comparator<CalendarDay>() {
                @Override
                public int compare(CalendarDay o1, CalendarDay o2) {
                    return o1.getDate().compareTo(o2.getDate());
                }
            });

            selectedDates.clear();
            for(CalendarDay each : dates) {
                selectedDates.add(databaseSDF.format(each.getDate()));
            }

            updateSelectedDatesTV(dates.get(0).getDate(), dates.get(dates.size() - 1).getDate());

            String minDate = selectedDates.get(0);
            String maxDate = selectedDates.get(selectedDates.size() - 1);

            // The requester reads the vendor's node under USERS_REF; the vendor reads its own node
            // through currentUserRef.
            if (requestVendorUser != null) {
                dateQuery = BaseActivity.USERS_REF.child(requestVendorUser.getUid()).child("vendorBlockedDates").orderByKey().startAt(minDate).endAt(maxDate);
            } else {
                dateQuery = BaseActivity.currentUserRef.child("vendorBlockedDates").orderByKey().startAt(minDate).endAt(maxDate);
            }
            selectedDatesTV.setVisibility(View.VISIBLE);
            hoursRecyclerView.setVisibility(View.VISIBLE);
            // The grid is rebuilt on every new selection, so it always reflects the dates now
            // chosen.
            updateListenerAndRecycler();
        } else {
            dateQuery = null;
            selectedDatesTV.setVisibility(View.INVISIBLE);
            hoursRecyclerView.setVisibility(View.INVISIBLE);
        }
    }

    private void updateSelectedDatesTV(Date minDate, Date maxDate) {
        // One date gets the singular label; a range shows its first and last dates joined by a
        // dash.
        if (minDate.equals(maxDate)) {
            selectedDatesTV.setText(MyApplication.getContext().getResources().getString(R.string.Selected_Date_003a) + " " + getDisplayFormatDate(minDate));
        } else {
            selectedDatesTV.setText(MyApplication.getContext().getResources().getString(R.string.Selected_Dates_003a) + " " + getDisplayFormatDate(minDate) + " - " + getDisplayFormatDate(maxDate));
        }
    }

    /**
     * Rebuilds the grid and then installs the click handler. The query callback reads the handler
     * field when it runs, so the adapter it builds gets this handler.
     */
    private void updateListenerAndRecycler() {
        updateRecycler();
        onItemClickListener = new VendorBlockedDateRecyclerAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(User.VendorBlockedDate.BlockedHour blockedHour, int selectedMinutes) {

                Log.e("selectedDates", selectedDates.toString());
                Log.e("isBlocked", blockedHour.isBlocked() + "");

                // A blocked hour is never selectable by a requester. For the vendor a tap means
                // unblock, unless the schedule caused the block.
                if (blockedHour.isBlocked()) {
                    if (requestVendorUser != null) {
                        showBanner(2,
                                MyApplication.getContext().getResources().getString(R.string.Not_Available),
                                MyApplication.getContext().getResources().getString(R.string.Vendor_is_not_available_for_the_selected_time_),
                                getActivity());
                    } else {
                        // block can only be turned off if not by schedule
                        if (blockedHour.isScheduleOff()) {
                            showBanner(0,
                                    MyApplication.getContext().getResources().getString(R.string.Cannot_Unblock),
                                    MyApplication.getContext().getResources().getString(R.string.This_hour_is_blocked_per_your_schedule__Please_amend_your_schedule_to_enable_),
                                    getActivity());
                        } else {
                            // The cell flips before the write, so the cell shows the new state at
                            // once; the refresh after success then reloads it from the database.
                            blockedHour.setBlocked(!blockedHour.isBlocked());
                            // remove value in database
                            for (String eachDate : selectedDates) {
                                BaseActivity.currentUserRef.child("vendorBlockedDates")
                                        .child(eachDate)
                                        .child(String.valueOf(blockedHour.getHour()))
                                        .removeValue()
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                updateRecycler();
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                showBanner(2,
                                                        MyApplication.getContext().getResources().getString(R.string.Error),
                                                        e.getLocalizedMessage(),
                                                        getActivity());
                                            }
                                        });
                            }
                        }
                    }
                } else {
                    // A free hour picked by a requester ends the flow: the only selected date, the
                    // hour and the minutes go back to the target fragment, and this fragment
                    // removes itself.
                    if (requestVendorUser != null) {
                        // return the selected date and time to the target fragment
                        Intent intent = new Intent();
                        intent.putExtra("requestedDate", selectedDates.get(0));
                        intent.putExtra("requestedTime", blockedHour.getHour());
                        intent.putExtra("requestedTimeMins", selectedMinutes);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

                        getActivity().getFragmentManager()
                                .beginTransaction()
                                .remove(BlockDateTimeFragment.this)
                                .commit();
                    } else if (blockedHour.isHasRequest()) {
                        // cannot block
                        showBanner(0,
                                MyApplication.getContext().getResources().getString(R.string.Cannot_Block),
                                MyApplication.getContext().getResources().getString(R.string.This_hour_has_an_open_or_accepted_request_and_may_not_be_blocked_),
                                getActivity());
                    } else {
                        // add value to database
                        blockedHour.setBlocked(!blockedHour.isBlocked());
                        // Absolute paths let one updateChildren call write the same hour for every
                        // selected date together. For example, two dates and hour 9 give two keys,
                        // each ending in /9, both set to true.
                        String vendorBlockDatesRef = "/users/" + currentUser.getUid() + "/vendorBlockedDates/";
                        Map<String, Object> childUpdates = new HashMap<>();
                        for (String eachDate : selectedDates) {
                            childUpdates.put(vendorBlockDatesRef + eachDate + "/" + String.valueOf(blockedHour.getHour()), blockedHour.isBlocked());
                        }
                        BaseActivity.DATABASE_REFERENCE.updateChildren(childUpdates)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        updateRecycler();
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        showBanner(2,
                                                MyApplication.getContext().getResources().getString(R.string.Error),
                                                e.getLocalizedMessage(),
                                                getActivity());
                                    }
                                });
                    }
                }
            }
        };
    }

    /**
     * Loads the blocked hours of the selected dates once and builds 24 cells. In vendor mode, a
     * cell is blocked if that hour is blocked on every selected date; for a single date, schedule,
     * past hours and bookings are also applied. In requester mode, schedule and past hours come
     * first. Without a query, every cell is blocked.
     */
    private void updateRecycler() {
        if (dateQuery != null) {
            dateQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    List<Integer> commonBlockedHours = new ArrayList<>();

                    // If fewer date nodes came back than dates were selected, at least one
                    // selected date has no blocked hours, so no hour can be common and the
                    // intersection is skipped. For example, three dates selected and two returned
                    // leave the list empty.
                    if (snapshot != null && snapshot.hasChildren() && selectedDates.size() <= snapshot.getChildrenCount()) {
                        // grab all hours blocked from individual dates in query
                        List<List<Integer>> listBlockedHoursList = new ArrayList<>();
                        for (DataSnapshot dateSnapshot : snapshot.getChildren()) {
                            List<Integer> blockedHours = new ArrayList<>();
                            if (dateSnapshot != null && dateSnapshot.hasChildren()) {
                                for (DataSnapshot hourSnapshot : dateSnapshot.getChildren()) {
                                    // Only hour nodes holding true count as blocked; keys are hour
                                    // numbers in string form.
                                    if (hourSnapshot.getValue() != null && (Boolean) hourSnapshot.getValue()) {
                                        blockedHours.add(Integer.parseInt(hourSnapshot.getKey()));
                                    }
                                }
                            }
                            listBlockedHoursList.add(blockedHours);
                        }

                        // find common hours from all the dates selected by the user
                        // common hours will then be included to be blocked
                        commonBlockedHours = new ArrayList<>(getCommonElements(listBlockedHoursList));

                    }

                    List<User.VendorBlockedDate.BlockedHour> blockedHourList = new ArrayList<>();
                    for(int i = 0; i < HOURS_IN_DAY; i++) {
                        // populate the blockedHourList
                        if (requestVendorUser == null) {
                            // A block stored on every selected date is checked first. Such an hour
                            // is therefore not flagged as a schedule block and can still be
                            // unblocked.
                            if (commonBlockedHours != null && commonBlockedHours.contains(i)) {
                                blockedHourList.add(new User.VendorBlockedDate.BlockedHour(i, true));
                            } else if (selectedDates.size() == 1) {
                                // get schedule
                                String selectedDate = selectedDates.get(0);
                                // Schedule checks run only for a single date. With several dates,
                                // any hour not blocked on all of them shows as free.
                                Calendar calendar = Calendar.getInstance();
                                try {
                                    calendar.setTime(databaseSDF.parse(selectedDate));

                                    // closed hours, then passed hours, then hours with requests
                                    if (getClosedHours(calendar.get(Calendar.DAY_OF_WEEK)) != null &&
                                            getClosedHours(calendar.get(Calendar.DAY_OF_WEEK)).contains(i)) {
                                        // Hours outside opening time are marked as blocked by
                                        // schedule, so the click handler refuses to unblock them.
                                        blockedHourList.add(new User.VendorBlockedDate.BlockedHour(i, true, false, true));
                                    } else if (BaseActivity.isHourPassed(selectedDate, i)) {
                                        // Hours already past on that date are shown blocked, so
                                        // they cannot be changed.
                                        blockedHourList.add(new User.VendorBlockedDate.BlockedHour(i, true));
                                    } else if (getBookedHours(selectedDate) != null && getBookedHours(selectedDate).contains(i)) {
                                        // Hours with an open or accepted request appear free but
                                        // carry the request flag, so the click handler refuses to
                                        // block them.
                                        blockedHourList.add(new User.VendorBlockedDate.BlockedHour(i, false, true, false));
                                    } else {
                                        blockedHourList.add(new User.VendorBlockedDate.BlockedHour(i, false));
                                    }
                                } catch (ParseException e) {
                                    // A parse failure skips this hour, so the grid then has fewer
                                    // than 24 cells.
                                    e.printStackTrace();
                                }
                            } else {
                                // With several dates selected, any hour not common to all of them
                                // is shown as free.
                                blockedHourList.add(new User.VendorBlockedDate.BlockedHour(i, false));
                            }
                        } else {
                            // block hours per schedule
                            // get schedule
                            String selectedDate = selectedDates.get(0);
                            // For a requester the order is schedule-closed, then past, then
                            // blocked by the vendor; bookings are not shown as blocked.
                            Calendar calendar = Calendar.getInstance();
                            try {
                                calendar.setTime(databaseSDF.parse(selectedDate));

                                if (getClosedHours(calendar.get(Calendar.DAY_OF_WEEK)) != null &&
                                        getClosedHours(calendar.get(Calendar.DAY_OF_WEEK)).contains(i)) {
                                    blockedHourList.add(new User.VendorBlockedDate.BlockedHour(i, true, false, true));
                                } else if (BaseActivity.isHourPassed(selectedDate, i)) {
                                    blockedHourList.add(new User.VendorBlockedDate.BlockedHour(i, true));
                                } else if (commonBlockedHours != null && commonBlockedHours.contains(i)) {
                                    blockedHourList.add(new User.VendorBlockedDate.BlockedHour(i, true));
                                } else {
                                    blockedHourList.add(new User.VendorBlockedDate.BlockedHour(i, false));
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    adapter = new VendorBlockedDateRecyclerAdapter(blockedHourList, getActivity(), onItemClickListener);
                    // Eight columns lay out the 24 hours as three rows.
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 8);
                    hoursRecyclerView.setLayoutManager(gridLayoutManager);
                    hoursRecyclerView.setAdapter(adapter);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A failed read leaves the previous grid in place and only shows an error
                    // banner.
                    showBanner(2, MyApplication.getContext().getResources().getString(R.string.Error), databaseError.getMessage(), getActivity());
                }
            });
        } else {
            // Without a query, every hour is shown blocked.
            List<User.VendorBlockedDate.BlockedHour> blockedHourList = new ArrayList<>();
            for(int i = 0; i < HOURS_IN_DAY; i++) {
                blockedHourList.add(new User.VendorBlockedDate.BlockedHour(i, true));
            }

            adapter = new VendorBlockedDateRecyclerAdapter(blockedHourList, getActivity(), onItemClickListener);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 8);
            hoursRecyclerView.setLayoutManager(gridLayoutManager);
            hoursRecyclerView.setAdapter(adapter);
        }
    }

    // Get Common Elements From a List Of List
    private <T> Set<T> getCommonElements(Collection<? extends Collection<T>> collections) {
        // Starts from a copy of the first collection and keeps only elements found in each later
        // one. For example, {1,2,3}, {2,3} and {3,5} give {3}. An empty input gives an empty set.
        Set<T> common = new HashSet<>();

        if (!collections.isEmpty()) {
            Iterator<? extends Collection<T>> iterator = collections.iterator();
            common.addAll(iterator.next());

            while (iterator.hasNext()) {
                common.retainAll(iterator.next());
            }
        }

        return common;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The decorators are added here, once the view exists; the calendar asks each decorator
        // about every visible day.
        super.onActivityCreated(savedInstanceState);
        // set action bar title
        ((BaseActivity) getActivity()).setActionBarTitle(MyApplication.getContext().getResources().getString(R.string.Block_Specific_Dates__002f_Times));

        // Outlines today's cell.
        materialCalendarView.addDecorator(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                return DateUtils.isToday(day.getDate().getTime());
            }

            @Override
            public void decorate(DayViewFacade view) {
                view.setBackgroundDrawable(getResources().getDrawable(R.drawable.icp_red_circle_stroke));
            }
        });

        // Days whose weekday is listed as closed become unselectable, which also keeps them out of
        // any selection sent to updateDateQuery.
        materialCalendarView.addDecorator(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                return isClosedDay(day);
            }

            @Override
            public void decorate(DayViewFacade view) {
                view.setDaysDisabled(true);
            }
        });

        // Set dots to mark days with blocked hours
        materialCalendarView.addDecorator(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                return hasBlockedHours(databaseSDF.format(day.getDate()));
            }

            @Override
            public void decorate(DayViewFacade view) {
                view.addSpan(new DotSpan(7, getResources().getColor(R.color.red)));
            }
        });
    }

    /**
     * Checks the in-memory blocked dates of currentUser, not the database query. A date counts
     * only if its entry has at least one blocked hour.
     */
    private boolean hasBlockedHours(String selectedDate) {
        if (requestVendorUser != null) {
            return false;
        } else {
            if (currentUser.getVendorBlockedDates() != null && ! currentUser.getVendorBlockedDates().isEmpty()) {
                for (User.VendorBlockedDate blockedDate : currentUser.getVendorBlockedDates()) {
                    if (blockedDate.getBlockedDate().equals(selectedDate) && (! blockedDate.getBlockedHours().isEmpty())) {
                        return true;
                    }
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Collects the requested hour of each open or accepted request on the given date, from the
     * requester's vendor if set, otherwise from currentUser. Returns null when the user has no
     * requests, and an empty list when none match.
     */
    private List<Integer> getBookedHours(String selectedDate) {
        User user = currentUser;
        if (requestVendorUser != null) {
            user = requestVendorUser;
        }
        if (user != null && user.getRequests() != null && ! user.getRequests().isEmpty()) {
            List<Integer> bookedHours = new ArrayList<>();
            for (User.Request thisRequest : user.getRequests()) {
                if (thisRequest.getRequestedDate() != null &&
                        thisRequest.getRequestedDate().equals(selectedDate) &&
                        (thisRequest.getStatusEnum() == User.Request.StatusEnum.OPEN || thisRequest.getStatusEnum() == User.Request.StatusEnum.ACCEPTED)) {
                    bookedHours.add(thisRequest.getRequestedTime());
                }
            }

            return bookedHours;
        }

        return null;
    }

    /**
     * Lists the hours outside [openTime, closeTime) for the weekday, using the first schedule
     * entry that matches. For example, open 9 and close 17 close hours 0 to 8 and 17 to 23. No
     * matching entry gives an empty list; no schedule gives null.
     */
    private List<Integer> getClosedHours(int selectedCalendarDayOfWeek) {
        User user = currentUser;
        if (requestVendorUser != null) {
            user = requestVendorUser;
        }

        if (user != null && user.getVendorScheduleList() != null && ! user.getVendorScheduleList().isEmpty()) {
            List<Integer> closedHours = new ArrayList<>();

            for (User.VendorSchedule thisDay : user.getVendorScheduleList()) {
                if (thisDay.getCalendarDayOfWeek() == selectedCalendarDayOfWeek) {

                    for (int i = 0; i < HOURS_IN_DAY; i++) {
                        // The close hour itself counts as closed and the open hour as open.
                        if (i >= thisDay.getCloseTime() || i < thisDay.getOpenTime()) {
                            closedHours.add(i);
                        }
                    }
                    // Stopping at the first match means later entries for the same weekday are
                    // ignored.
                    break;
                }
            }
            return closedHours;
        } else {
            return null;
        }
    }

    /**
     * The weekday is compared directly, so stored closed days must use Calendar's numbering,
     * Sunday 1 through Saturday 7.
     */
    private boolean isClosedDay(CalendarDay day) {
        User user = currentUser;
        if (requestVendorUser != null) {
            user = requestVendorUser;
        }

        if (user.getCalendarClosedDays() != null && ! user.getCalendarClosedDays().isEmpty()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(day.getDate());
            return (user.getCalendarClosedDays().contains(calendar.get(Calendar.DAY_OF_WEEK)));
        } else {
            return false;
        }
    }
}
