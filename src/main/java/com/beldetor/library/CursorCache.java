/*
 * Keeps content-provider cursors under caller-chosen string keys, so a repeated request reuses and
 * refreshes the same cursor instead of opening a new one. Both public methods lock the map. clear
 * closes every open cursor before it empties the map.
 */
package com.beldetor.library;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CursorCache {

    HashMap cursors = new HashMap();
    private Boolean clearing = false;
    private Context context;

    public CursorCache(Context context) {
        this.context = context;
    }

    public void clear() {
        synchronized (cursors) {
            // Both methods lock the map, so only a call made on this same thread while clear runs
            // can see the flag set. That call is rejected with an exception.
            clearing = true;
            try {
                Iterator it = cursors.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Cursor> pairs = (Map.Entry<String, Cursor>) it.next();
                    Cursor value = pairs.getValue();
                    if (value != null && !value.isClosed())
                        value.close();
                }
                cursors.clear();
            } finally {
                clearing = false;
            }
        }
    }

    public Cursor getManagedQuery(String key, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        synchronized (cursors) {
            if (clearing)
                throw new IllegalStateException("Call GetManagedQuery() while clearing");
            // An open cached cursor is requeried and returned. A null or closed one is replaced by
            // a fresh query under the same key. A query that returns null is stored as null and is
            // retried on the next call.
            if (cursors.containsKey(key)) {
                Cursor result = (Cursor) cursors.get(key);
                if (result == null || result.isClosed()) {
                    cursors.remove(key);
                    result = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
                    cursors.put(key, result);
                } else {
                    result.requery();
                }
                return result;
            }
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.put(key, cursor);
        }
        return cursor;
    }

}
