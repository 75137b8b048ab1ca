/*
 * Keeps a local SQLite cache of beacons, regions and their actions, and maps rows to model objects
 * by using each class's simple name as its table name. insertObject and updateObjects write a
 * DatabaseModel's ContentValues into the table named after its runtime class. query and queryOne
 * read rows back by calling each class's (DatabaseHelper, Model) constructor through reflection.
 * Model wraps the cursor that query or queryOne holds on the current row, and that cursor is
 * closed once the query returns. Any version change or cleanCache call drops every table and
 * recreates the schema empty.
 */
package io.lanveno.android.sdk.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes onUpgrade run on the next open, which discards all cached rows
	 * rather than migrating them.
	 */
	public static final int DATABASE_VERSION = 53;
	public static final String DATABASE_NAME = "beacon_cache.db";

	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Calls onUpgrade directly with old version 0, so all five tables are dropped and recreated
	 * empty, the same as a version change.
	 */
	public void cleanCache() {
		onUpgrade(getWritableDatabase(), 0, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Table names must equal the simple names of the model classes, because insertObject,
		// updateObjects and query derive the table from getSimpleName. The key is (uuid, major,
		// minor), so "id" is only indexed and not unique.
		db.execSQL("CREATE TABLE \"LanveNoBeacon\" (" +
				"\"id\" VARCHAR(64), " +
				"\"lastEdited\" INTEGER, " +
				"\"regionId\" INTEGER DEFAULT 0, " +
				"\"name\" VARCHAR(255), " +
				"\"uuid\" VARCHAR(36) NOT NULL, " +
				"\"major\" INTEGER DEFAULT 0, " +
				"\"minor\" INTEGER DEFAULT 0, " +
				"\"power\" INTEGER DEFAULT 0, " +
				"\"custom\" TEXT, " +
				"\"ignored\" INTEGER DEFAULT 0, " +
				"\"latitude\" REAL DEFAULT 0, " +
				"\"longitude\" REAL DEFAULT 0, " +
				"\"x\" INTEGER DEFAULT 0, " +
				"\"y\" INTEGER DEFAULT 0, " +
				"PRIMARY KEY (\"uuid\", \"major\", \"minor\"))");
		db.execSQL("CREATE INDEX \"LanveNoBeacon_id\" ON \"LanveNoBeacon\" (\"id\")");
		db.execSQL("CREATE INDEX \"LanveNoBeacon_regionId\" ON \"LanveNoBeacon\" (\"regionId\")");
		db.execSQL("CREATE INDEX \"LanveNoBeacon_ignored\" ON \"LanveNoBeacon\" (\"ignored\")");
		
		db.execSQL("CREATE TABLE \"LanveNoBeaconAction\" (" +
				"\"id\" VARCHAR(64) PRIMARY KEY NOT NULL, " +
				"\"beaconId\" VARCHAR(64), " +
				"\"lastEdited\" INTEGER, " +
				"\"lastExecuted\" INTEGER, " +
				"\"type\" VARCHAR(100), " +
				"\"message\" TEXT, " +
				"\"url\" VARCHAR(255), " +
				"\"eventName\" VARCHAR(255), " +
				"\"coolDown\" INTEGER, " +
				"\"proximity\" VARCHAR(50) DEFAULT 'FAR', " +
				"\"dateFrom\" INTEGER, " +
				"\"dateUntil\" INTEGER, " +
				"\"timeFrom\" INTEGER, " +
				"\"timeUntil\" INTEGER, " +
				"\"weekDays\" INTEGER, " +
				"\"custom\" TEXT)");
		db.execSQL("CREATE INDEX \"LanveNoBeaconAction_beaconId\" ON \"LanveNoBeaconAction\" (\"beaconId\")");

		// Links an action to each action it requires; the composite key stores each (actionId,
		// requiredActionId) pair once.
		db.execSQL("CREATE TABLE \"LanveNoBeaconAction_RequiredActions\" (" +
				"\"lastEdited\" INTEGER, " +
				"\"actionId\" VARCHAR(64), " +
				"\"requiredActionId\" VARCHAR(64), " +
				"\"timeout\" INTEGER, " +
				"PRIMARY KEY (\"actionId\", \"requiredActionId\"))");

		db.execSQL("CREATE TABLE \"LanveNoRegion\" (" +
				"\"id\" INTEGER PRIMARY KEY NOT NULL, " +
				"\"lastEdited\" INTEGER, " +
				"\"parentId\" INTEGER DEFAULT 0, " +
				"\"name\" VARCHAR(255), " +
				"\"active\" INTEGER DEFAULT -1, " +
				"\"latitude\" REAL DEFAULT 0, " +
				"\"longitude\" REAL DEFAULT 0, " +
				"\"map_url\" VARCHAR(255), " +
				"\"map_width\" INTEGER DEFAULT 0, " +
				"\"map_height\" INTEGER DEFAULT 0, " +
				"\"scale_width\" REAL DEFAULT 0, " +
				"\"scale_height\" REAL DEFAULT 0)");
		db.execSQL("CREATE INDEX \"LanveNoRegion_parentId\" ON \"LanveNoRegion\" (\"parentId\")");
		db.execSQL("CREATE INDEX \"LanveNoRegion_active\" ON \"LanveNoRegion\" (\"active\")");
		
		db.execSQL("CREATE TABLE \"LanveNoRegionAction\" (" +
				"\"id\" VARCHAR(64) PRIMARY KEY NOT NULL, " +
				"\"regionId\" INTEGER, " +
				"\"lastEdited\" INTEGER, " +
				"\"lastExecuted\" INTEGER, " +
				"\"type\" VARCHAR(100), " +
				"\"message\" TEXT, " +
				"\"url\" VARCHAR(255), " +
				"\"eventName\" VARCHAR(255), " +
				"\"coolDown\" INTEGER, " +
				"\"eventType\" VARCHAR(50) DEFAULT 'ENTER', " +
				"\"dateFrom\" INTEGER, " +
				"\"dateUntil\" INTEGER, " +
				"\"timeFrom\" INTEGER, " +
				"\"timeUntil\" INTEGER, " +
				"\"weekDays\" INTEGER, " +
				"\"custom\" TEXT)");
		db.execSQL("CREATE INDEX \"LanveNoRegionAction_regionId\" ON \"LanveNoRegionAction\" (\"regionId\")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion and newVersion are ignored, so every upgrade drops all tables together with
		// their indexes and their rows.
		db.execSQL("DROP TABLE IF EXISTS \"LanveNoBeacon\"");
		db.execSQL("DROP TABLE IF EXISTS \"LanveNoBeaconAction\"");
		db.execSQL("DROP TABLE IF EXISTS \"LanveNoBeaconAction_RequiredActions\"");
		db.execSQL("DROP TABLE IF EXISTS \"LanveNoRegion\"");
		db.execSQL("DROP TABLE IF EXISTS \"LanveNoRegionAction\"");
		// Must follow the drops so that the schema exists again before any read or write.
		onCreate(db);
	}

	/**
	 * Returns the new row id, or -1 if SQLite rejects the row, for example on a duplicate primary
	 * key. For instance, an object whose runtime class is named LanveNoRegion is written into
	 * table "LanveNoRegion".
	 */
	public long insertObject(DatabaseModel object) {
		return this.getWritableDatabase().insert(object.getClass().getSimpleName(), null, object.getContentValues());
	}
	
	/**
	 * Returns the number of rows changed; a null where clause updates every row in the table.
	 */
	public int updateObjects(DatabaseModel object, String where, String[] whereArgs) {
		return this.getWritableDatabase().update(object.getClass().getSimpleName(), object.getContentValues(), where, whereArgs);
	}

	/**
	 * Read-only view of the cursor's current row. Lookups are by column name, and
	 * getColumnIndexOrThrow throws for a name the table lacks. As an inner class, each instance
	 * belongs to a DatabaseHelper.
	 */
	public class Model {

		private Cursor c = null;
		
		Model(Cursor c) {
			this.c = c;
		}

		public int getInt(String column) {
			return c.getInt(c.getColumnIndexOrThrow(column));
		}
		
		public long getLong(String column) {
			return c.getLong(c.getColumnIndexOrThrow(column));
		}

		public short getShort(String column) {
			return c.getShort(c.getColumnIndexOrThrow(column));
		}
		
		public double getDouble(String column) {
			return c.getDouble(c.getColumnIndexOrThrow(column));
		}
		
		public float getFloat(String column) {
			return c.getFloat(c.getColumnIndexOrThrow(column));
		}
		
		public String getString(String column) {
			return c.getString(c.getColumnIndexOrThrow(column));
		}
		
		/**
		 * Any stored value above zero reads true, so 0 and negatives such as -1 read false.
		 */
		public boolean getBoolean(String column) {
			return c.getInt(c.getColumnIndexOrThrow(column)) > 0;
		}
		
		/**
		 * Lets a constructor tell a stored NULL apart from a number before reading the column.
		 */
		public boolean isNull(String column) {
			return c.isNull(c.getColumnIndexOrThrow(column));
		}
	}

	/**
	 * Selects all columns with no ordering. Each row goes to the class's (DatabaseHelper, Model)
	 * constructor, and no matching rows give an empty list.
	 */
	public <T> List<T> query(Class<T> className, String where, String[] whereValues) {
		SQLiteDatabase db = getReadableDatabase();
		List<T> list = new LinkedList<T>();
		Cursor c = db.query(className.getSimpleName(), null, where, whereValues, null, null, null);
		while (c.moveToNext()) {
			try {
				// The constructor must read every column during this call, because the same cursor
				// moves to the next row and is closed after the loop.
				list.add(className.getDeclaredConstructor(DatabaseHelper.class, Model.class).newInstance(this, new Model(c)));
			} catch (NoSuchMethodException e) {
				throw new RuntimeException("Failed to create object from database", e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException("Failed to create object from database", e);
			} catch (InstantiationException e) {
				throw new RuntimeException("Failed to create object from database", e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Failed to create object from database", e);
			}
		}
		c.close();
		return list;
	}

	/**
	 * Builds an object only from the first matching row and ignores any further matches; with no
	 * match it returns null.
	 */
	public <T> T queryOne(Class<T> className, String where, String[] whereValues) {
		T result = null;
		Cursor c = getReadableDatabase().query(className.getSimpleName(), null, where, whereValues, null, null, null);
		if (c.moveToFirst()) {
			try {
				result = className.getDeclaredConstructor(DatabaseHelper.class, Model.class).newInstance(this, new Model(c));
			} catch (NoSuchMethodException e) {
				throw new RuntimeException("No constructor found for class: " + className.getName(), e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException("Failed to create object from database", e);
			} catch (InstantiationException e) {
				throw new RuntimeException("Failed to create object from database", e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Failed to create object from database", e);
			}
		}
		
		c.close();
		return result;
	}
}
