/*
 * Shows the event sizes a user offers as selectable cards, with each label read through the
 * entry's event size and the context. One index, selectedPosition, decides which row is drawn as
 * chosen. A tap hands the entry to the listener, moves the index there and redraws every row. The
 * list given to the constructor is used directly and is never replaced.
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

import java.util.List;

public class EventSizeRecyclerAdapter extends RecyclerView.Adapter<EventSizeRecyclerAdapter.ViewHolder> {

    private List<User.EventSizeOffered> eventSizeOfferedList;
    private Context mContext;
    private OnItemClickListener listener;
    /**
     * Starts at 0, so the first entry is drawn as selected before any tap, though the listener
     * hears of a choice only when a row is tapped.
     */
    int selectedPosition = 0;

    //constructor
    public EventSizeRecyclerAdapter(List<User.EventSizeOffered> eventSizeOfferedList,Context context,OnItemClickListener listener) {
        this.eventSizeOfferedList = eventSizeOfferedList;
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
        holder.bind(eventSizeOfferedList.get(position),position,listener);
    }

    /**
     * Each position is its own view type, so holders are reused only at the same position.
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
        return eventSizeOfferedList.size();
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
         * The chosen row gets a white card with red text and the others get dark gray text. The
         * position is the bind-time index, captured by the click handler.
         */
        public void bind(final User.EventSizeOffered eventSizeOffered,final int position,final OnItemClickListener listener) {

            if (selectedPosition==position) {
                cardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.icpWhite));
                textView.setTextColor(mContext.getResources().getColor(R.color.icpRed));
            } else {

                cardView.setCardBackgroundColor(null);
                textView.setTextColor(mContext.getResources().getColor(R.color.icpDarkGray));
            }

            textView.setText(eventSizeOffered.getEventSize().getName(mContext));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    listener.onItemClick(eventSizeOffered);

                    selectedPosition = position;

                    // Every row is rebound so the previously chosen row is redrawn as unselected.
                    notifyDataSetChanged();

                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(User.EventSizeOffered eventSizeOffered);
    }
}
