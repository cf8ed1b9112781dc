// Stand-in for the SectionedRecyclerViewAdapter library (1.x API): a RecyclerView adapter that shows its
// sections one after another, in the order they were added.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Only adding, replacing and removing sections is offered, whereas the library's adapter also has
 * lookups such as getSection and getPositionInSection, and removeAllSections.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int HEADER = 0, FOOTER = 1, ITEM = 2, LOADING = 3, EMPTY = 4, KINDS = 5;

    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();
    // each added section gets its own view types, so recycled rows never go to another section
    private final HashMap<Section, Integer> viewTypeBases = new HashMap<>();
    private int nextViewTypeBase = 0;

    public String addSection(Section section) {
        String tag = UUID.randomUUID().toString();
        addSection(tag, section);
        return tag;
    }

    // A section added under a tag already in use takes the place of the old one.
    public void addSection(String tag, Section section) {
        sections.put(tag, section);
        if (!viewTypeBases.containsKey(section)) {
            viewTypeBases.put(section, nextViewTypeBase);
            nextViewTypeBase += KINDS;
        }
    }

    public void removeSection(String tag) {
        sections.remove(tag);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values()) count += section.getSectionItemsTotal();
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        for (Section section : sections.values()) {
            int total = section.getSectionItemsTotal();
            if (position < total) return viewTypeBases.get(section) + kindAt(section, position, total);
            position -= total;
        }
        throw new IndexOutOfBoundsException("no row at " + position);
    }

    private static int kindAt(Section section, int position, int total) {
        if (section.hasHeader() && position == 0) return HEADER;
        if (section.hasFooter() && position == total - 1) return FOOTER;
        switch (section.getState()) {
            case LOADING:
                return LOADING;
            case EMPTY:
                return EMPTY;
            default:
                return ITEM;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        for (Map.Entry<Section, Integer> entry : viewTypeBases.entrySet()) {
            if (viewType - entry.getValue() >= 0 && viewType - entry.getValue() < KINDS) {
                Section section = entry.getKey();
                SectionParameters parameters = section.parameters;
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                switch (viewType - entry.getValue()) {
                    case HEADER:
                        return section.getHeaderViewHolder(inflate(inflater, parameters.headerResourceId, parent));
                    case FOOTER:
                        return section.getFooterViewHolder(inflate(inflater, parameters.footerResourceId, parent));
                    case LOADING:
                        return section.getLoadingViewHolder(inflate(inflater, parameters.loadingResourceId, parent));
                    case EMPTY:
                        return section.getEmptyViewHolder(inflate(inflater, parameters.emptyResourceId, parent));
                    default:
                        return section.getItemViewHolder(inflate(inflater, parameters.itemResourceId, parent));
                }
            }
        }
        throw new IllegalArgumentException("unknown view type " + viewType);
    }

    private static View inflate(LayoutInflater inflater, int layoutId, ViewGroup parent) {
        if (layoutId == 0) throw new IllegalStateException("the section has no layout for this row");
        return inflater.inflate(layoutId, parent, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        for (Section section : sections.values()) {
            int total = section.getSectionItemsTotal();
            if (position < total) {
                // Footer and loading rows get no bind call here, while the library's adapter binds
                // them through its Section's onBindFooterViewHolder and onBindLoadingViewHolder.
                switch (kindAt(section, position, total)) {
                    case HEADER:
                        section.onBindHeaderViewHolder(holder);
                        break;
                    case EMPTY:
                        section.onBindEmptyViewHolder(holder);
                        break;
                    case ITEM:
                        section.onBindItemViewHolder(holder, section.hasHeader() ? position - 1 : position);
                        break;
                }
                return;
            }
            position -= total;
        }
    }
}
