/*
 * Wraps a cursor and, when it lacks a _data column, shows one extra virtual column at the end
 * whose value is always a null string; a cursor that already has _data passes through unchanged.
 * Each override checks the flag set once in the constructor and whether the asked position is the
 * one just past the wrapped columns.
 */
package com.brilalix.com.utils.provider;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.MediaStore;

import java.util.Arrays;

public class DataColumnCursor extends CursorWrapper {

    private boolean hasDataColumn = false;

    public DataColumnCursor(Cursor cursor) {
        super(cursor);

        hasDataColumn =
                (cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0);
    }

    @Override
    public int getColumnCount() {
        if (hasDataColumn) {
            return(super.getColumnCount());
        }

        return(super.getColumnCount() + 1);
    }

    @Override
    public int getColumnIndex(String columnName) {
        // The name match ignores case, e.g. a two-column cursor answers "_DATA" with index 2,
        // which getString then reads as null and getType as a string.
        if (!hasDataColumn && MediaStore.Images.Media.DATA.equalsIgnoreCase(columnName)) {
            return(super.getColumnCount());
        }

        return(super.getColumnIndex(columnName));
    }

    @Override
    public String getColumnName(int position) {
        if (hasDataColumn || position != super.getColumnCount()) {
            return(super.getColumnName(position));
        }

        return(MediaStore.Images.Media.DATA);
    }

    @Override
    public String[] getColumnNames() {
        if (hasDataColumn) {
            return(super.getColumnNames());
        }

        String[] names = super.getColumnNames();

        names = Arrays.copyOf(names, names.length + 1);
        names[names.length - 1] = MediaStore.Images.Media.DATA;

        return(names);
    }

    @Override
    public String getString(int position) {
        if (hasDataColumn || position != super.getColumnCount()) {
            return(super.getString(position));
        }

        return(null);
    }

    @Override
    public int getType(int position) {
        if (hasDataColumn || position != super.getColumnCount()) {
            return(super.getType(position));
        }

        return(FIELD_TYPE_STRING);
    }
}
