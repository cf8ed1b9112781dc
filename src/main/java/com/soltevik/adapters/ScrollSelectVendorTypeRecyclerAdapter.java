/*
 * Shows a list of vendor types with one highlighted row, found at construction by looking up the
 * passed type in the array. Tapping a row reports the type and its position to the listener,
 * records that position as the highlight and rebinds the whole list. Row text is each type's name,
 * resolved with the context.
 */
package com.soltevik.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltevik.R;
import com.soltevik.util.User;

import java.util.Arrays;

public class ScrollSelectVendorTypeRecyclerAdapter extends RecyclerView.Adapter<ScrollSelectVendorTypeRecyclerAdapter.ViewHolder> {
    /**
     * The 0 is replaced in the constructor by the index of the passed type. That index is -1 when
     * the type is null or absent, leaving no row highlighted.
     */
    int selectedPosition = 0;
    private User.VendorType[] vendorTypes;
    private User.VendorType selectedVendorType;
    private Context mContext;
    private final OnItemClickListener listener;

    public ScrollSelectVendorTypeRecyclerAdapter(User.VendorType[] vendorTypes, User.VendorType selectedVendorType, Context context, OnItemClickListener listener){
        this.vendorTypes = vendorTypes;
        this.selectedVendorType = selectedVendorType;
        mContext = context;
        this.listener = listener;
        selectedPosition = Arrays.asList(this.vendorTypes).indexOf(selectedVendorType);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_selection_type_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.bind(vendorTypes[position], position, listener);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so holders are never recycled into a different row.
        return position;
    }

    @Override
    public int getItemCount() {
        return vendorTypes.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView textView;
        public final CardView cardView;
        public ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.scroll_select_tv);
            cardView = itemView.findViewById(R.id.scroll_select_cardview);
        }

        public void bind(final User.VendorType vendorType, final int position, final OnItemClickListener listener) {
            if (selectedPosition == position){
                cardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.icpVeryLightGray));
                textView.setTextColor(mContext.getResources().getColor(R.color.icpRed));
            } else {
                // A recycled card that was highlighted before gets its grey background cleared and
                // dark text restored here.
                cardView.setCardBackgroundColor(null);
                textView.setTextColor(mContext.getResources().getColor(R.color.icpDarkGray));
            }
            textView.setText(vendorType.getVendorTypeName(mContext));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position captured at bind time is what gets stored. Tapping the third
                    // row, for example, sets the highlight to 2, and the full rebind leaves only
                    // that row red.
                    listener.onItemClick(vendorType, position);
                    selectedPosition = position;
                    notifyDataSetChanged();
                }
            });
        }
    }


    public interface OnItemClickListener {
        void onItemClick(User.VendorType vendorType, int position);
    }
}
