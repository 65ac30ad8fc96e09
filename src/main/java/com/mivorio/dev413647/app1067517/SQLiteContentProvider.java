/*
 * Abstract content provider base holding a private per-thread Boolean, inTransaction.
 */
package com.mivorio.dev413647.app1067517;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
