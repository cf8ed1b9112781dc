// Stand-in for FirebaseUI Database's FirebaseRecyclerOptions: the query and the parser of a
// FirebaseRecyclerAdapter.
package com.firebase.ui.database;

import android.support.annotation.NonNull;

import com.google.firebase.database.Query;

public class FirebaseRecyclerOptions<T> {

    final Query query;
    final SnapshotParser<T> parser;

    private FirebaseRecyclerOptions(Query query, SnapshotParser<T> parser) {
        this.query = query;
        this.parser = parser;
    }

    public static class Builder<T> {

        private Query query;
        private SnapshotParser<T> parser;

        @NonNull
        public Builder<T> setQuery(@NonNull Query query, @NonNull SnapshotParser<T> parser) {
            this.query = query;
            this.parser = parser;
            return this;
        }

        /**
         * Builds even when setQuery was never called, unlike FirebaseUI, which throws
         * IllegalStateException.
         */
        @NonNull
        public FirebaseRecyclerOptions<T> build() {
            return new FirebaseRecyclerOptions<>(query, parser);
        }
    }
}
