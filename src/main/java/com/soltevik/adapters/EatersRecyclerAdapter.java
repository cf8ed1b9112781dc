/*
 * Shows a fixed array of eater-count options as selectable cards and remembers one chosen index.
 * Binding draws the row at selectedPosition as selected and every other row as plain. A tap
 * reports the option to the listener, records its position, and redraws the whole list so the old
 * highlight clears. updateData swaps in a new non-empty array and clears the choice.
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

public class EatersRecyclerAdapter extends RecyclerView.Adapter<EatersRecyclerAdapter.ViewHolder> {

    private User.Request.EventSize.Eaters[] eaterOptions;
    private Context mContext;
    private OnItemClickListener listener;
    /**
     * -1 means nothing is chosen. The field is package-private and is written by the holder's
     * click handler.
     */
    int selectedPosition = -1;

    //constructor
    public EatersRecyclerAdapter(User.Request.EventSize.Eaters[] eaterOptions,Context context,OnItemClickListener listener) {
        this.eaterOptions = eaterOptions;
        mContext = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.recycler_selection_type_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(eaterOptions[position],position,listener);
    }

    /**
     * Each position gets its own view type, so a holder is reused only for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return eaterOptions.length;
    }




    public class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView textView;
        public final CardView cardView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.scroll_select_tv);

            cardView = itemView.findViewById(R.id.scroll_select_cardview);
        }

        /**
         * Example: with row 0 selected, a tap on row 2 calls the listener with option 2 and sets
         * selectedPosition to 2. The full refresh then rebinds row 0 with dark gray text and row 2
         * as a white card with red text.
         */
        public void bind(final User.Request.EventSize.Eaters eaterOption,final int position,final OnItemClickListener listener) {

            if (selectedPosition==position) {
                cardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.icpWhite));
                textView.setTextColor(mContext.getResources().getColor(R.color.icpRed));
            } else {

                cardView.setCardBackgroundColor(null);
                textView.setTextColor(mContext.getResources().getColor(R.color.icpDarkGray));
            }

            textView.setText(eaterOption.getDisplay());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    listener.onItemClick(eaterOption);

                    selectedPosition = position;

                    // A full refresh is used because both the old and the new selected row must be
                    // rebound, and the old index is not kept anywhere.
                    notifyDataSetChanged();

                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(User.Request.EventSize.Eaters eaters);
    }

    public void updateData(User.Request.EventSize.Eaters[] eaterOptions) {

        // A null or empty array is ignored, keeping the current options and selection. Otherwise
        // the selection resets to -1, since an old index has no meaning in the new array.
        if (eaterOptions != null && eaterOptions.length > 0) {
            this.eaterOptions = eaterOptions;
            selectedPosition = -1;
            notifyDataSetChanged();
        }
    }
}
