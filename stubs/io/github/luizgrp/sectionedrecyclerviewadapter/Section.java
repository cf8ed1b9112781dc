// Stand-in for the SectionedRecyclerViewAdapter library (1.x API): one section of the list, with an optional
// header and footer and, by its state, its items, a loading row or an empty row.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class Section {

    public enum State { LOADING, LOADED, EMPTY }

    final SectionParameters parameters;
    private State state = State.LOADED;
    private boolean hasHeader;
    private boolean hasFooter;

    public Section(SectionParameters parameters) {
        this.parameters = parameters;
        hasHeader = parameters.headerResourceId != 0;
        hasFooter = parameters.footerResourceId != 0;
    }

    public final void setState(State state) {
        this.state = state;
    }

    public final State getState() {
        return state;
    }

    public final void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    public final void setHasFooter(boolean hasFooter) {
        this.hasFooter = hasFooter;
    }

    final boolean hasHeader() {
        return hasHeader;
    }

    final boolean hasFooter() {
        return hasFooter;
    }

    // rows of this section in the list: header, items (or one loading/empty row), footer
    final int getSectionItemsTotal() {
        return (hasHeader ? 1 : 0) + (state == State.LOADED ? getContentItemsTotal() : 1) + (hasFooter ? 1 : 0);
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new PlainViewHolder(view);
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new PlainViewHolder(view);
    }

    public RecyclerView.ViewHolder getLoadingViewHolder(View view) {
        return new PlainViewHolder(view);
    }

    public RecyclerView.ViewHolder getEmptyViewHolder(View view) {
        return new PlainViewHolder(view);
    }

    public void onBindEmptyViewHolder(RecyclerView.ViewHolder holder) {
    }

    private static class PlainViewHolder extends RecyclerView.ViewHolder {
        PlainViewHolder(View view) {
            super(view);
        }
    }
}
