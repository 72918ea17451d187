/*
 * Gives subclasses a ContentProvider base that runs each write inside a SQLite transaction, with
 * this object registered as the transaction listener. insert, update and delete each open their
 * own transaction unless the calling thread is inside applyBatch. In that case they call
 * insertRow, updateRows or deleteRows directly and rely on the batch's transaction. A write that
 * reports a change sets a shared dirty flag, and notifyIfDirty clears it and calls the subclass's
 * notifyChange once per transaction or batch. Subclasses must run this onCreate before calling
 * getDbHelper.
 */
package com.dordador.imagetalk.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;

import java.util.ArrayList;

public abstract class SQLiteContentProvider extends ContentProvider implements
        SQLiteTransactionListener {
    private SQLiteOpenHelper dbHelper;

    /**
     * Reassigned from the helper at the start of each write path before a transaction begins on
     * it.
     */
    protected SQLiteDatabase database;
    /**
     * Set by any write that reports a change and cleared only by notifyIfDirty. It is volatile so
     * a flag set by one thread is visible to another thread's notify.
     */
    private volatile boolean dirty;

    /**
     * Per-thread marker for being inside applyBatch. A thread that never set it reads null, which
     * isInBatch treats as false.
     */
    private final ThreadLocal<Boolean> batchFlag = new ThreadLocal<Boolean>();

    @Override
    public boolean onCreate() {
        dbHelper = createOpenHelper(getContext());
        return true;
    }

    /**
     * SQLiteOpenHelper that will be used internally
     * 
     * @return SQLiteOpenHelper
     */
    protected abstract SQLiteOpenHelper createOpenHelper(Context context);

    /**
     * Provide to inherite the helper object
     */
    protected final SQLiteOpenHelper getDbHelper() {
        return dbHelper;
    }

    private boolean isInBatch() {
        // Checks for null before unboxing, since calling get() on a thread-local that was never
        // set returns null.
        return batchFlag.get() != null && batchFlag.get();
    }

    /**
     * Payload method for insert an row
     */
    protected abstract Uri insertRow(Uri uri, ContentValues values);

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri retUri = null;
        // Outside a batch, each insert is its own transaction. The subclass's notifyChange is
        // called only after endTransaction, and only if the insert returned a URI.
        if (!isInBatch()) {
            database = dbHelper.getWritableDatabase();
            database.beginTransactionWithListener(this);
            try {
                retUri = insertRow(uri, values);
                if (retUri != null) {
                    dirty = true;
                }
                // Without this call, endTransaction would roll the insert back. If insertRow
                // throws, this line is skipped and the insert is discarded.
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            notifyIfDirty();
        } else {
            // Inside applyBatch the batch already holds the transaction, so no nested one is
            // opened. Notification waits until the batch ends.
            retUri = insertRow(uri, values);
            if (retUri != null) {
                dirty = true;
            }
        }

        return retUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // A null array throws NullPointerException here, before any transaction starts.
        final int size = values.length;
        database = dbHelper.getWritableDatabase();
        database.beginTransactionWithListener(this);
        try {
            // Every row goes into one transaction, so a throw from any insertRow rolls back all
            // rows inserted so far.
            for (int i = 0; i != size; ++i) {
                Uri result = insertRow(uri, values[i]);
                if (result != null) {
                    dirty = true;
                }
                // Lets other threads use the database between rows without ending this
                // transaction's atomicity.
                database.yieldIfContendedSafely();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        notifyIfDirty();
        // Returns the number of values passed in, even if some insertRow calls returned null.
        return size;

    }

    /**
     * Payload method for update an row
     */
    protected abstract int updateRows(Uri uri, ContentValues values,
            String selection,
            String[] selectionArgs);

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int affected;
        if (!isInBatch()) {
            database = dbHelper.getWritableDatabase();
            database.beginTransactionWithListener(this);
            try {
                affected = updateRows(uri, values, selection, selectionArgs);
                // Only a positive count marks the data dirty, so an update that matches no rows
                // sends no notification.
                if (affected > 0) {
                    dirty = true;
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            notifyIfDirty();
        } else {
            affected = updateRows(uri, values, selection, selectionArgs);
            if (affected > 0) {
                dirty = true;
            }
        }

        return affected;
    }

    /**
     * Payload method for delete an row
     */
    protected abstract int deleteRows(Uri uri, String selection,
            String[] selectionArgs);

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int affected;
        if (!isInBatch()) {
            database = dbHelper.getWritableDatabase();
            database.beginTransactionWithListener(this);
            try {
                affected = deleteRows(uri, selection, selectionArgs);
                // A subclass that returns 0 for an unknown URI, as ImageTalkProvider does, causes
                // no notification.
                if (affected > 0) {
                    dirty = true;
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            notifyIfDirty();
        } else {
            affected = deleteRows(uri, selection, selectionArgs);
            if (affected > 0) {
                dirty = true;
            }
        }

        return affected;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        database = dbHelper.getWritableDatabase();
        database.beginTransactionWithListener(this);
        try {
            // Set inside the transaction so that every operation's call back into insert, update
            // or delete on this thread skips its own transaction and notification.
            batchFlag.set(true);
            final int size = operations.size();
            final ContentProviderResult[] results =
                    new ContentProviderResult[size];
            for (int i = 0; i < size; i++) {
                ContentProviderOperation operation = operations.get(i);
                // The first operation never yields. For later ones that allow it, an actual yield
                // is followed by a 4000 ms pause before the transaction resumes.
                if (i > 0 && operation.isYieldAllowed()) {
                    database.yieldIfContendedSafely(4000L);
                }
                // Passes the earlier results so an operation can refer to rows produced by
                // previous ones.
                results[i] = operation.apply(this, results, i);
            }
            database.setTransactionSuccessful();
            return results;
        } finally {
            // Runs even if an operation throws. The flag is cleared, the transaction ends (rolled
            // back unless marked successful), and observers are notified if any operation had set
            // dirty.
            batchFlag.set(false);
            database.endTransaction();
            notifyIfDirty();
        }
    }

    /**
     * SQLiteTransactionListener interface methods below
     */
    @Override
    public void onBegin() {
    }

    @Override
    public void onCommit() {
    }

    @Override
    public void onRollback() {
    }

    // Called once after changes were written, to notify observers
    protected abstract void notifyChange();

    /**
     * Clears the flag before notifying, so each change leads to at most one call to notifyChange.
     */
    private void notifyIfDirty() {
        if (dirty) {
            dirty = false;
            notifyChange();
        }
    }
}
