/*
 * Shows a list of languages in which at most one row is highlighted as selected. The starting
 * highlight is the index of the language passed in. A tap reports the language and its position to
 * the listener, moves the highlight there and rebinds every row.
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

public class ScrollSelectLanguageRecyclerAdapter extends RecyclerView.Adapter<ScrollSelectLanguageRecyclerAdapter.ViewHolder> {
    /**
     * -1 means no row is highlighted. It stays -1 when the passed language is null or not in the
     * array.
     */
    int selectedPosition = -1;
    private User.Language[] languages;
    private User.Language selectedLanguage;
    private Context mContext;
    private final OnItemClickListener listener;

    public ScrollSelectLanguageRecyclerAdapter(User.Language[] languages, User.Language selectedLanguage, Context context, OnItemClickListener listener){
        this.languages = languages;
        this.selectedLanguage = selectedLanguage;
        mContext = context;
        this.listener = listener;
        // indexOf compares with equals, so for an array of A, B and C with B passed in, the
        // highlight starts at 1.
        selectedPosition = Arrays.asList(languages).indexOf(selectedLanguage);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_selection_type_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.bind(languages[position], position, listener);
    }

    @Override
    public int getItemViewType(int position) {
        // A view type per position means a recycled holder only returns to the row it was made
        // for.
        return position;
    }

    @Override
    public int getItemCount() {
        return languages.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView textView;
        public final CardView cardView;
        public ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.scroll_select_tv);
            cardView = itemView.findViewById(R.id.scroll_select_cardview);
        }

        public void bind(final User.Language language, final int position, final OnItemClickListener listener) {
            if (selectedPosition == position){
                cardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.icpVeryLightGray));
                textView.setTextColor(mContext.getResources().getColor(R.color.icpRed));
            } else {

                // Null removes the highlight colour a recycled card may still carry from an
                // earlier selected bind.
                cardView.setCardBackgroundColor(null);
                textView.setTextColor(mContext.getResources().getColor(R.color.icpDarkGray));
            }
            textView.setText(language.getLanguageName());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(language, position);
                    // The listener runs before the highlight moves. notifyDataSetChanged then
                    // rebinds all rows, so the old row loses its red text and the tapped row gains
                    // it.
                    selectedPosition = position;
                    notifyDataSetChanged();
                }
            });
        }
    }


    public interface OnItemClickListener {
        void onItemClick(User.Language language, int position);
    }
}
