// Stand-in for FirebaseUI Database's FirebaseRecyclerAdapter: a RecyclerView adapter that keeps
// the children of a query, in the query's order, while it listens (startListening/stopListening),
// notifying each insert, change, removal and move, and calling onDataChanged after the first load
// and after each change.
package com.firebase.ui.database;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final FirebaseRecyclerOptions<T> mOptions;
    private final List<String> mKeys = new ArrayList<>();
    private final List<T> mItems = new ArrayList<>();
    private boolean mListening;

    private final ChildEventListener mChildListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            int index = indexAfter(previousChildName);
            mKeys.add(index, snapshot.getKey());
            mItems.add(index, mOptions.parser.parseSnapshot(snapshot));
            notifyItemInserted(index);
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            int index = mKeys.indexOf(snapshot.getKey());
            mItems.set(index, mOptions.parser.parseSnapshot(snapshot));
            notifyItemChanged(index);
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            int index = mKeys.indexOf(snapshot.getKey());
            mKeys.remove(index);
            mItems.remove(index);
            notifyItemRemoved(index);
        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            int from = mKeys.indexOf(snapshot.getKey());
            mKeys.remove(from);
            T item = mItems.remove(from);
            int to = indexAfter(previousChildName);
            mKeys.add(to, snapshot.getKey());
            mItems.add(to, item);
            notifyItemMoved(from, to);
        }

        // Empty in this stub, whereas FirebaseUI passes the error on to the adapter's onError.
        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    private final ValueEventListener mValueListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            onDataChanged();
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    public FirebaseRecyclerAdapter(@NonNull FirebaseRecyclerOptions<T> options) {
        mOptions = options;
    }

    public void startListening() {
        if (mListening) return;
        mListening = true;
        mOptions.query.addChildEventListener(mChildListener);
        mOptions.query.addValueEventListener(mValueListener);
    }

    public void stopListening() {
        if (!mListening) return;
        mListening = false;
        mOptions.query.removeEventListener(mChildListener);
        mOptions.query.removeEventListener(mValueListener);
        mKeys.clear();
        mItems.clear();
        notifyDataSetChanged();
    }

    private int indexAfter(String previousChildName) {
        return previousChildName == null ? 0 : mKeys.indexOf(previousChildName) + 1;
    }

    /** Called after the first load and after each change, once the items are up to date. */
    public void onDataChanged() {
    }

    @NonNull
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(@NonNull VH holder, int position, @NonNull T model);
}
