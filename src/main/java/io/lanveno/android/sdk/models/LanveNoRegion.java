package io.lanveno.android.sdk.models;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The LanveNoRegion class represents a region filled with beacons, sub regions or actions.
 */
public class LanveNoRegion implements Parcelable, DatabaseModel, Serializable {

    /**
     * 0 doubles as "absent": optInt gives 0 for a missing key, and getParent treats a parentId of
     * 0 or less as no parent.
     */
    private int id = 0;
    private Calendar lastEdited = new GregorianCalendar();
    private String name = null;
    private int parentId = 0;
    /**
     * A millisecond timestamp until which the region counts as active; -1 means never. Only
     * setActive, a parcel or a database row sets a real value.
     */
    private long active = -1;
    private String mapUrl;
    private int mapWidth;
    private int mapHeight;
    private double scaleWidth;
    private double scaleHeight;
    private double latitude = 0.0;
    private double longitude = 0.0;
    /**
     * The child lists are filled only by the JSON constructor and are neither parcelled nor
     * stored; persisted children are reached through the database queries by id.
     */
    private transient List<LanveNoRegion> regions = new LinkedList<>();
    private transient List<LanveNoBeacon> beacons = new LinkedList<>();
    private transient List<LanveNoRegionAction> actions = new LinkedList<>();

    /**
     * Constructor for Parcelable.
     *
     * @param in the parcel object
     */
    LanveNoRegion(Parcel in) {
        // Must mirror writeToParcel in order and type.
        id = in.readInt();
        lastEdited.setTimeInMillis(in.readLong());
        name = in.readString();
        parentId = in.readInt();
        active = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        mapUrl = in.readString();
        mapWidth = in.readInt();
        mapHeight = in.readInt();
        scaleWidth = in.readDouble();
        scaleHeight = in.readDouble();
    }

    /**
     * Constructor for database queries.
     *
     * @param helper a reference to the database helper
     * @param row    the row
     */
    LanveNoRegion(DatabaseHelper helper, DatabaseHelper.Model row) {
        id = row.getInt("id");
        // Stored as whole seconds; multiplied to milliseconds here and divided back in
        // getContentValues.
        lastEdited.setTimeInMillis(row.getLong("lastEdited") * 1000);
        name = row.getString("name");
        parentId = row.getInt("parentId");
        active = row.getLong("active");
        latitude = row.getDouble("latitude");
        longitude = row.getDouble("longitude");
        // These underscored column names must match the keys written in getContentValues.
        mapUrl = row.getString("map_url");
        mapWidth = row.getInt("map_width");
        mapHeight = row.getInt("map_height");
        scaleWidth = row.getDouble("scale_width");
        scaleHeight = row.getDouble("scale_height");
    }

    /**
     * Constructor for JSON data.
     *
     * @param data the JSON data
     * @throws JSONException a JSON parsing error
     */
    LanveNoRegion(JSONObject data) throws JSONException {
        // Every field here is optional: a missing id or parentID gives 0, and a missing name gives
        // an empty string.
        id = data.optInt("id");
        parentId = data.optInt("parentID");
        // The active window is never taken from JSON, so a freshly parsed region is inactive until
        // setActive is called.
        active = -1;
        name = data.optString("name");

        // Parse Actions
        if (data.has("actions") && !data.isNull("actions")) {
            JSONArray actions = data.optJSONArray("actions");
            int len = actions.length();
            for (int idx = 0; idx < len; ++idx) {
                this.actions.add(new LanveNoRegionAction(actions.optJSONObject(idx)));
            }
        }

        // Parse Beacons
        if (data.has("beacons") && !data.isNull("beacons")) {
            JSONArray beacons = data.optJSONArray("beacons");
            int len = beacons.length();
            for (int idx = 0; idx < len; ++idx) {
                // A beacon missing a required field throws JSONException, and that aborts this
                // region and any region that contains it.
                this.beacons.add(new LanveNoBeacon(beacons.optJSONObject(idx)));
            }
        }

        // Parse Regions
        if (data.has("regions") && !data.isNull("regions")) {
            JSONArray regions = data.optJSONArray("regions");
            int len = regions.length();
            for (int idx = 0; idx < len; ++idx) {
                // Sub regions parse recursively, each with its own actions, beacons and sub
                // regions.
                this.regions.add(new LanveNoRegion(regions.optJSONObject(idx)));
            }
        }

        // Position
        if (data.has("position") && !data.isNull("position")) {
            JSONObject pos = data.optJSONObject("position");
            // Unlike the beacon, a position with only one of lat and lng still sets that one; the
            // other stays 0.0.
            latitude = pos.optDouble("lat", 0.0);
            longitude = pos.optDouble("lng", 0.0);
        }

        // Map
        if (data.has("map") && !data.isNull("map")) {
            JSONObject map = data.optJSONObject("map");
            // URL and size sit in a nested "map" object inside "map", while scale sits beside it
            // in the outer one.
            JSONObject innerMap = map.optJSONObject("map");
            mapUrl = innerMap.optString("url");
            mapWidth = innerMap.optInt("width");
            mapHeight = innerMap.optInt("height");

            // Scale can be single value or array
            JSONArray scale = map.optJSONArray("scale");
            // "scale": [0.5, 0.25] gives 0.5 wide and 0.25 high; "scale": 0.5 gives 0.5 for both;
            // no scale gives 0.0 for both. A one-element array leaves scaleHeight NaN, since
            // optDouble returns NaN for a missing index.
            if (scale != null) {
                scaleWidth = scale.optDouble(0);
                scaleHeight = scale.optDouble(1);
            } else {
                scaleWidth = map.optDouble("scale", 0.0);
                scaleHeight = scaleWidth;
            }
        }
    }

    /**
     * Returns the content values of this LanveNoRegion object.
     *
     * @return a ContentValue object that contains this object properties.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        // Values
        values.put("id", id);
        // Seconds, matching the multiplication in the database constructor.
        values.put("lastEdited", lastEdited.getTimeInMillis() / 1000);
        values.put("name", name);
        values.put("parentId", parentId);
        values.put("active", active);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("map_url", mapUrl);
        values.put("map_width", mapWidth);
        values.put("map_height", mapHeight);
        values.put("scale_width", scaleWidth);
        values.put("scale_height", scaleHeight);

        // Return
        return values;
    }

    /**
     * Updates this object in the given database object.
     *
     * @param db the database to update this object in
     * @return the number of updated rows
     */
    @Override
    public int update(DatabaseHelper db) {
        // Rows are matched by id alone.
        return db.updateObjects(this, "\"id\" = ?", new String[]{"" + id});
    }

    /**
     * Inserts this object in the given database object.
     *
     * @param db the database to insert this object in
     * @return the row ID of the newly inserted row, or -1 if an error occurred
     */
    @Override
    public long insert(DatabaseHelper db) {
        return db.insertObject(this);
    }

    /**
     * Returns the region id.
     *
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the parent region id.
     *
     * @return the parent region id or 0 if there is no parent region
     */
    public int getParentId() {
        return parentId;
    }

    /**
     * Returns the last edited date.
     *
     * @return the last edited date
     */
    public Calendar getLastEdited() {
        return lastEdited;
    }

    /**
     * Returns if the region is active at the moment.
     *
     * @return <code>true</code> if the active timestamp has not passed yet.
     */
    public boolean isActive() {
        // Compared against wall-clock milliseconds, so -1 and any past timestamp are inactive; the
        // exact current millisecond still counts as active.
        return active >= System.currentTimeMillis();
    }

    /**
     * Returns the active value.
     *
     * @return the timestamp or -1
     */
    public long getActive() {
        return active;
    }

    /**
     * Use this method only to set the active value.
     *
     * @param active the active value to set
     */
    void setActive(long active) {
        this.active = active;
    }

    /**
     * Returns the latitude.
     *
     * @return the latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Returns the longitude.
     *
     * @return the longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Returns the map URL.
     *
     * @return the map URL
     */
    public String getMapUrl() {
        return mapUrl;
    }

    /**
     * Returns the map width.
     *
     * @return the map width
     */
    public int getMapWidth() {
        return mapWidth;
    }

    /**
     * Returns the map height.
     *
     * @return the map height
     */
    public int getMapHeight() {
        return mapHeight;
    }

    /**
     * Returns the scale for the map width.
     *
     * @return the scale
     */
    public double getScaleWidth() {
        return scaleWidth;
    }

    /**
     * Returns the scale for the map height.
     *
     * @return the scale
     */
    public double getScaleHeight() {
        return scaleHeight;
    }

    /**
     * Returns the actions of the region.
     *
     * @param db the database to get region actions from
     * @return the array list of actions or empty list
     */
    List<LanveNoRegionAction> getActions(DatabaseHelper db) {
        // Matches the "regionId" column that LanveNoRegionAction writes.
        return db.query(LanveNoRegionAction.class, "\"regionId\" = ?", new String[]{"" + id});
    }

    /**
     * Returns the actions of the region.
     *
     * @return immutable actions array
     */
    List<LanveNoRegionAction> getActions() {
        return Collections.unmodifiableList(actions);
    }

    /**
     * Returns the beacons for this region.
     *
     * @param db the database to get the beacons from
     * @return the array list of beacons or empty list
     */
    List<LanveNoBeacon> getBeacons(DatabaseHelper db) {
        return db.query(LanveNoBeacon.class, "\"regionId\" = ?", new String[]{"" + id});
    }

    /**
     * Returns the beacons for this region.
     *
     * @return immutable beacon array
     */
    List<LanveNoBeacon> getBeacons() {
        return Collections.unmodifiableList(beacons);
    }

    /**
     * Returns the sub regions of this region.
     *
     * @param db the database to query the sub regions from
     * @return an array list of regions or empty list
     */
    List<LanveNoRegion> getRegions(DatabaseHelper db) {
        // Sub regions are found through their parentId, not through the parsed regions list.
        return db.query(LanveNoRegion.class, "\"parentId\" = ?", new String[]{"" + id});
    }

    /**
     * Returns the sub regions of this region.
     *
     * @return immutable region list
     */
    List<LanveNoRegion> getRegions() {
        return Collections.unmodifiableList(regions);
    }

    /**
     * Returns the parent region of this region.
     *
     * @param db the database to query the parent region from.
     * @return the parent region or <code>null</code> if there is no parent
     */
    LanveNoRegion getParent(DatabaseHelper db) {
        // A parentId of 0 or less means top level, and no query is made.
        return parentId > 0 ? db.queryOne(LanveNoRegion.class, "\"id\" = ?", new String[]{"" + parentId}) : null;
    }

    /**
     * Check if two regions are equal. They are equal if they have the same id.
     *
     * @param region the region to compare
     * @return <code>true</code> if the regions are equal
     */
    @Override
    public boolean equals(Object region) {
        // Only the id counts, so two regions with the same id are equal whatever their other
        // fields; regions parsed without an id all share id 0.
        return region != null && region instanceof LanveNoRegion && id == ((LanveNoRegion) region).getId();
    }

    /**
     * Returns the hashcode of this object.
     *
     * @return the id
     */
    @Override
    public int hashCode() {
        // Uses the same id as equals, so equal regions hash alike.
        return id;
    }

    /**
     * Returns a string with basic information about this LanveNoRegion object.
     *
     * @return a string with basic information
     */
    @Override
    public String toString() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // A new formatter per call for thread safety; active is printed as a date unless it is -1
        // or less.
        return new StringBuilder()
                .append("LanveNoRegion {")
                .append("id: ")
                .append(id)
                .append(", lastEdited: ")
                .append(dateFormat.format(lastEdited.getTime()))
                .append(", parentId: ")
                .append(parentId)
                .append(", name: ")
                .append(name)
                .append(", active: ")
                .append(active > -1 ? dateFormat.format(new Date(active)) : "-1")
                .append(", latitude: ")
                .append(latitude)
                .append(", longitude: ")
                .append(longitude)
                .append(", mapURL: ")
                .append(mapUrl)
                .append(", mapWidth: ")
                .append(mapWidth)
                .append(", mapHeight: ")
                .append(mapHeight)
                .append(", scaleWidth: ")
                .append(scaleWidth)
                .append(", scaleHeight: ")
                .append(scaleHeight)
                .append("}")
                .toString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    /**
     * Writes the object values into the given parcel.
     *
     * @param dest  the parcel to write
     * @param flags the flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order and types are a contract with the Parcel constructor; the child lists are not
        // written.
        dest.writeInt(id);
        dest.writeLong(lastEdited.getTimeInMillis());
        dest.writeString(name);
        dest.writeInt(parentId);
        dest.writeLong(active);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(mapUrl);
        dest.writeInt(mapWidth);
        dest.writeInt(mapHeight);
        dest.writeDouble(scaleWidth);
        dest.writeDouble(scaleHeight);
    }


    /**
     * Field to make the object parcelable.
     */
    public static final Parcelable.Creator<LanveNoRegion> CREATOR = new Parcelable.Creator<LanveNoRegion>() {
        /**
         * Returns a new LanveNoRegion object from the given parcel
         * @param in the in parcel
         * @return the new object
         */
        public LanveNoRegion createFromParcel(Parcel in) {
            return new LanveNoRegion(in);
        }

        /**
         * Returns a new array of LanveNoRegion objects.
         * @param size the amount of objects in the array
         * @return the array object
         */
        @Override
        public LanveNoRegion[] newArray(int size) {
            return new LanveNoRegion[size];
        }
    };

}
