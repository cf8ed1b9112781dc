// Stand-in for the SectionedRecyclerViewAdapter library (1.x API): the layouts of a section; 0 means none.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public class SectionParameters {

    final int itemResourceId;
    final int headerResourceId;
    final int footerResourceId;
    final int loadingResourceId;
    final int emptyResourceId;

    private SectionParameters(Builder builder) {
        itemResourceId = builder.itemResourceId;
        headerResourceId = builder.headerResourceId;
        footerResourceId = builder.footerResourceId;
        loadingResourceId = builder.loadingResourceId;
        emptyResourceId = builder.emptyResourceId;
    }

    /**
     * The library's Builder also takes a failedResourceId, for the FAILED state its Section has,
     * and neither exists here.
     */
    public static class Builder {
        private final int itemResourceId;
        private int headerResourceId;
        private int footerResourceId;
        private int loadingResourceId;
        private int emptyResourceId;

        public Builder(int itemResourceId) {
            this.itemResourceId = itemResourceId;
        }

        public Builder headerResourceId(int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        public Builder footerResourceId(int footerResourceId) {
            this.footerResourceId = footerResourceId;
            return this;
        }

        public Builder loadingResourceId(int loadingResourceId) {
            this.loadingResourceId = loadingResourceId;
            return this;
        }

        public Builder emptyResourceId(int emptyResourceId) {
            this.emptyResourceId = emptyResourceId;
            return this;
        }

        public SectionParameters build() {
            return new SectionParameters(this);
        }
    }
}
