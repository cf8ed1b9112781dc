/*
 * Shows the signed-in vendor's menu items as a live list read from the "vendorMenu" child of the
 * current user's database node, and opens a detail screen either for one item or for a new one.
 * Views are bound in onCreateView, then onActivityCreated builds the adapter from that query and a
 * snapshot parser and attaches it to the list. The adapter only receives database updates between
 * onResume and onPause, so the list follows the data while the screen is visible and stops syncing
 * when it is not.
 */
package com.soltevik.fragmentsMainActivity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Query;
import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.R;
import com.soltevik.adapters.MenuItemsFirebaseRecyclerAdapter;
import com.soltevik.util.User;

public class MenuListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created in onActivityCreated, which the framework runs before onResume, so it is set by the
     * time onResume calls startListening.
     */
    private MenuItemsFirebaseRecyclerAdapter menuItemsFirebaseRecyclerAdapter;
    private RecyclerView menuItemsRecyclerView;
    private Button addItem;
    private Query query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_menu_items, container, false);
        // The add button opens an empty detail screen through onClick; the list itself is filled
        // later, once the adapter exists.
        addItem = view.findViewById(R.id.add_item_menu_items);
        menuItemsRecyclerView = view.findViewById(R.id.menu_items_recycler_view);
        addItem.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((BaseActivity)getActivity()).setActionBarTitle(getString(R.string.My_Menu_Items));
        //Get a reference to vendor menu
        query = BaseActivity.currentUserRef.child("vendorMenu");

        // Tapping a row passes the parsed item, with the id copied from its snapshot key, to
        // MenuDetailFragment under the "menuItem" argument.
        MenuItemsFirebaseRecyclerAdapter.OnItemClickListener menuItemsItemListener = new MenuItemsFirebaseRecyclerAdapter.OnItemClickListener() {
            @Override public void onItemClick(User.VendorMenuItem vendorMenuItem) {

                Fragment menuItemFragment = new MenuDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("menuItem", vendorMenuItem);
                menuItemFragment.setArguments(bundle);
                parentActivity.switchFragment(menuItemFragment,true);
            }
        };

        // Create SnapshotParser to parse each of vendor menu items.
        SnapshotParser<User.VendorMenuItem> parser = new SnapshotParser<User.VendorMenuItem>() {
            @NonNull
            @Override
            public User.VendorMenuItem parseSnapshot(@NonNull DataSnapshot snapshot) {
                // The snapshot key is not part of the stored value, so it is copied into the
                // item's id after deserialising; a null value is returned as is, with no id set.
                User.VendorMenuItem vendorMenuItem = snapshot.getValue(User.VendorMenuItem.class);
                if (vendorMenuItem != null) {
                    vendorMenuItem.setId(snapshot.getKey());
                }
                return vendorMenuItem;
            }
        };

        FirebaseRecyclerOptions<User.VendorMenuItem> options =
                new FirebaseRecyclerOptions.Builder<User.VendorMenuItem>()
                        .setQuery(query, parser)
                        .build();

        // The adapter gets both the query options and the row listener, so list updates and row
        // taps both go through this one object.
        menuItemsFirebaseRecyclerAdapter = new MenuItemsFirebaseRecyclerAdapter(options, getActivity(), menuItemsItemListener );

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        menuItemsRecyclerView.setLayoutManager(linearLayoutManager);
        menuItemsRecyclerView.setAdapter(menuItemsFirebaseRecyclerAdapter);

        // Add a line divider between items of the list
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(menuItemsRecyclerView.getContext(),linearLayoutManager.getOrientation());
        menuItemsRecyclerView.addItemDecoration(dividerItemDecoration);

        // Row changes never resize the list view itself, so the RecyclerView can skip relayout of
        // its own bounds when items change.
        menuItemsRecyclerView.setHasFixedSize(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening is tied to the visible period: it starts here and is stopped in onPause.
        menuItemsFirebaseRecyclerAdapter.startListening();
    }

    @Override
    public void onPause() {
        super.onPause();
        menuItemsFirebaseRecyclerAdapter.stopListening();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_item_menu_items:

                Fragment menuItemFragment = new MenuDetailFragment();
                Bundle bundle = new Bundle();
                // The detail screen receives "addNewItem" instead of "menuItem", which is how it
                // is told to create rather than show an existing item.
                bundle.putBoolean("addNewItem", true);
                menuItemFragment.setArguments(bundle);

                parentActivity.switchFragment(menuItemFragment,true);
                break;

            default:
                break;
        }
    }
}
