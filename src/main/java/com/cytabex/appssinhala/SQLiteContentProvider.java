/*
 * Abstract ContentProvider base that keeps a per-thread transaction flag in a ThreadLocal.
 */
package com.cytabex.appssinhala;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    /* Members */

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
