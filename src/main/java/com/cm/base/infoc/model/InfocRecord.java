/*
 * Plain mutable record passed by reference; tableName holds the table id as text, such as "86".
 */
package com.cm.base.infoc.model;

import android.content.ContentValues;

/**
 * One record on its way through the queue: its type (1 batch, 4 urgent, 6 error, 7 activity, ...),
 * the table it belongs to and its values.
 */
public class InfocRecord {
    public int type;
    public String tableName;
    public ContentValues values;
}
