/*
 * Contract for objects DatabaseHelper stores: column values, plus insert and update.
 */
package io.lanveno.android.sdk.models;

import android.content.ContentValues;

public interface DatabaseModel {
	public ContentValues getContentValues();
	public long insert(DatabaseHelper dbh);
	public int update(DatabaseHelper dbh);
}
