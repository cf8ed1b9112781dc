// Stand-in for the SectionedRecyclerViewAdapter library (1.x API): a section that always shows its items.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public abstract class StatelessSection extends Section {

    public StatelessSection(SectionParameters parameters) {
        super(parameters);
    }
}
