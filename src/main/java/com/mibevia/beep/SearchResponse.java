package com.mibevia.beep;

import android.database.Cursor;

/**
 * A list read from the database: its row count and the open cursor over its rows. The receiver
 * owns the cursor.
 */
public class SearchResponse {
    private int count;
    private Cursor cursor;

    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public Cursor getCursor() { return cursor; }
    public void setCursor(Cursor cursor) { this.cursor = cursor; }
}
