package io.lanveno.android.sdk.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import io.lanveno.android.sdk.LanveNo;
import io.lanveno.android.sdk.contentserver.HttpErrorException;
import io.lanveno.android.sdk.contentserver.HttpWrapper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves scanned beacons to LanveNoBeacon records, first from the database cache, then from
 * the server for misses.
 */
public class BeaconResolver {

	private Context context;
	private DatabaseHelper database;

	/**
	 * Cache timeout in seconds (24 hours)
	 */
	public final int CACHE_TIMEOUT = 86400;

	private HashMap<String, String> filters = new HashMap<>();

	public BeaconResolver(Context context) {
		this.context = context;
		database = new DatabaseHelper(context);
	}

	/**
	 * @return Database
	 */
	public DatabaseHelper getDatabase() {
		return database;
	}

	/**
	 * Add query filter e.g.: for exhibition=1 -> addFilter("exhibition", "1")
	 *
	 * @param key Key
	 * @param value Value
	 */
	public void addFilter(String key, String value) {
		filters.put(key, value);
	}

	/**
	 * Remove query filter e.g.: exhibition=1 -> removeFilter("exhibition")
	 *
	 * @param key Key
	 */
	public void removeFilter(String key) {
		filters.remove(key);
	}

	/**
	 * Clear all filters
	 */
	public void clearFilter() {
		filters.clear();
	}

	/**
	 * Clean database cache
	 */
	public void cleanCache() {
		database.cleanCache();
	}

	/**
	 * Load beacons either from cache (max. age one day) or from service
	 *
	 * @param lookups List of beacons to resolve
	 * @return List of resolved beacons
	 */
	public List<LanveNoBeacon> findBeacons(List<Beacon> lookups) {
		List<LanveNoBeacon> found = new LinkedList<>();
		List<Beacon> notFound = new LinkedList<>();
		Calendar cacheTime = new GregorianCalendar();
		// Rows edited after now minus 86400 s count as cached; older rows are fetched again.
		cacheTime.add(Calendar.SECOND, -CACHE_TIMEOUT);

		for (Beacon beacon : lookups) {
			LanveNoBeacon cachedBeacon = database.queryOne(LanveNoBeacon.class, "\"uuid\" = ? AND \"major\" = ? AND \"minor\" = ?",
				new String[]{
					beacon.getProximityUUID().toString(), Integer.toString(beacon.getMajor()), Integer.toString(beacon.getMinor())
				});

			if (cachedBeacon != null && cachedBeacon.getLastEdited().compareTo(cacheTime) > 0) {
				// a beacon that the server did not know stays unresolved until the cache runs out
				if (cachedBeacon.isIgnored()) {
					continue;
				}
				cachedBeacon.setBeacon(beacon);
				cachedBeacon.update(database);
				found.add(cachedBeacon);
				continue;
			}

			notFound.add(beacon);
		}

		if (!notFound.isEmpty()) {
			// The server is only asked about cache misses.
			loadFromServer(found, notFound);
		}

		return found;
	}

	/**
	 * Load beacons (notFound) from server
	 *
	 * @param found Already found beacons
	 * @param notFound Beacons which are not in cache
	 */
	protected void loadFromServer(List<LanveNoBeacon> found, List<Beacon> notFound) {
		HttpWrapper.Params params = new HttpWrapper.Params();

		for (Beacon f : notFound) {
			// One "beacons[]" value per miss, as "uuid,major,minor". Filters follow as
			// custom[key]=value.
			params.add("beacons[]", f.getProximityUUID().toString() + "," + f.getMajor() + "," + f.getMinor());
		}

		for (Map.Entry<String, String> f : filters.entrySet()) {
			params.add("custom[" + f.getKey() + "]", f.getValue());
		}

		try {
			JSONObject regions = LanveNo.client(context).GET("/regions", params);

			// If the keys are missing or totalCount is 0, no region is handled and every miss
			// stays in notFound.
			if (regions.has("items") && regions.has("totalCount") && regions.getInt("totalCount") > 0) {
				JSONArray items = regions.getJSONArray("items");

				for (int i = 0, il = items.length(); i < il; i++) {
					handleRegion(found, notFound, new LanveNoRegion(items.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			Log.d("BeaconResolver", "Failed to parse JSON", e);
		} catch (HttpErrorException e) {
			// the misses are not stored as unknown, so the next scan asks again
			Log.d("BeaconResolver", "Failed to load data from server", e);
			return;
		}

		// save not found beacons with ignored=true to database to prevent multiple requests
		if (!notFound.isEmpty()) {
			SQLiteDatabase db = database.getWritableDatabase();

			for (Beacon nf : notFound) {
				// lastEdited is written in seconds, e.g. 1700000000123 ms becomes 1700000000.
				db.execSQL(
					"REPLACE INTO \"LanveNoBeacon\" (\"uuid\", \"major\", \"minor\", \"lastEdited\", \"ignored\")" +
						" VALUES(?, ?, ?, ?, 1)",
					new String[]{
						nf.getProximityUUID().toString(), nf.getMajor() + "", nf.getMinor() + "",
						(new GregorianCalendar()).getTimeInMillis() / 1000 + ""
					}
				);
			}
		}
	}

	/**
	 * Add region to database
	 *
	 * @param found Found beacon list - will be updated here
	 * @param notFound Not found list of beacons - will be updated here
	 * @param region Current region to handle
	 */
	protected void handleRegion(List<LanveNoBeacon> found, List<Beacon> notFound, LanveNoRegion region) {
		// update returns the number of rows changed; 0 means the record is new and gets inserted.
		if (region.update(database) == 0) {
			region.insert(database);
		}

		for (LanveNoRegionAction action : region.getActions()) {
			// Links each action to its region before the upsert, so the stored action points at
			// the right row.
			action.setRegionId(region.getId());

			if (action.update(database) == 0) {
				action.insert(database);
			}
		}

		for (LanveNoBeacon beacon : region.getBeacons()) {
			handleBeacon(found, notFound, beacon);
		}

		// Nested regions share the found and notFound lists, so a beacon matched at any depth is
		// removed once.
		for (LanveNoRegion r : region.getRegions()) {
			handleRegion(found, notFound, r);
		}
	}

	protected void handleBeacon(List<LanveNoBeacon> found, List<Beacon> notFound, LanveNoBeacon beacon) {
		if (beacon.update(database) == 0) {
			beacon.insert(database);
		}

		for (LanveNoBeaconAction action : beacon.getActions()) {
			action.setBeaconId(beacon.getId());

			if (action.update(database) == 0) {
				action.insert(database);
			}
		}

		// The iterator allows removal while looping. Every matching scanned beacon is removed, but
		// each match adds the same record to found.
		Iterator<Beacon> it = notFound.iterator();
		while (it.hasNext()) {
			Beacon nativeBeacon = it.next();

			if (nativeBeacon.getProximityUUID().equals(beacon.getUuid()) &&
				nativeBeacon.getMajor() == beacon.getMajor() &&
				nativeBeacon.getMinor() == beacon.getMinor()) {

				it.remove();

				beacon.setBeacon(nativeBeacon);
				found.add(beacon);
			}
		}
	}

	public void destroy() {
		database.close();
	}
}
