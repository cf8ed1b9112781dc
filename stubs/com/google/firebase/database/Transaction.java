// Stand-in for Firebase Realtime Database's Transaction (see LocalDatabase.transaction).
package com.google.firebase.database;

public class Transaction {

    public interface Handler {

        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData);
    }

    public static class Result {

        final Object value;

        private Result(Object value) {
            this.value = value;
        }
    }

    /**
     * Firebase's Transaction.abort() is absent here; a null Result aborts instead.
     */
    public static Result success(MutableData resultData) {
        return new Result(resultData.getValue());
    }
}
