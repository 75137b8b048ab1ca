package io.lanveno.android.sdk.models;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The LanveNoBeacon class represents a beacon. A beacon is detected within a region and range.
 */
public class LanveNoBeacon implements Parcelable, DatabaseModel, Serializable {

    /**
     * The default LanveNo UUID - all beacons from exhibitors have this UUID.
     */
    public static final UUID SMART_BLINK_UUID = UUID.fromString("2A06ADF3-1181-4A9B-8AED-5E51513D0077");


    /**
     * Fields from id to y travel through the parcel, the database row and the JSON, each in its
     * own subset; the attached Beacon and the actions list travel through none of the first two.
     */
    private String id;
    /**
     * Only a parcel or a database row sets this; a beacon parsed from JSON keeps the time at which
     * it was constructed.
     */
    private Calendar lastEdited = new GregorianCalendar();
    private String name;
    private UUID uuid;
    private int major;
    private int minor;
    private int regionId;
    private int power = 0;
    private boolean ignored = false;
    private JSONObject custom = null;
    private Beacon beacon;
    private double latitude = 0.0;
    private double longitude = 0.0;
    /**
     * -1 marks an unset x or y, while latitude and longitude use 0.0 for the same purpose.
     */
    private int x = -1;
    private int y = -1;
    /**
     * Only the JSON constructor fills this list; it is transient and not parcelled, so beacons
     * rebuilt any other way do not carry their parsed actions.
     */
    private transient List<LanveNoBeaconAction> actions = new ArrayList<>();


    /**
     * Constructor for Parcelable.
     *
     * @param in the parcel object
     */
    LanveNoBeacon(Parcel in) {
        // Reads must follow writeToParcel in exact order and type; a field added there has to be
        // read here at the same position.
        id = in.readString();
        // The parcel carries milliseconds, unlike the database column, which holds seconds.
        lastEdited.setTimeInMillis(in.readLong());
        name = in.readString();
        // Rebuilt from the two halves writeToParcel emits, most significant first.
        uuid = new UUID(in.readLong(), in.readLong());
        major = in.readInt();
        minor = in.readInt();
        power = in.readInt();
        regionId = in.readInt();
        ignored = in.readByte() != 0;
        try {
            String str = in.readString();
            // "null" is the marker writeToParcel writes for a missing object; unparsable text also
            // leaves custom null instead of failing the whole parcel.
            if (!str.equals("null")) {
                custom = new JSONObject(str);
            } else {
                custom = null;
            }
        } catch (JSONException e) {
            custom = null;
        }
        latitude = in.readDouble();
        longitude = in.readDouble();
        x = in.readInt();
        y = in.readInt();
    }

    /**
     * Constructor for database queries.
     *
     * @param helper a reference to the database helper
     * @param row    the row
     */
    LanveNoBeacon(DatabaseHelper helper, DatabaseHelper.Model row) {
        id = row.getString("id");
        // Stored as whole seconds, so 1,500,000,000 becomes 1,500,000,000,000 ms; sub-second
        // precision does not survive the database.
        lastEdited.setTimeInMillis(row.getLong("lastEdited") * 1000);
        name = row.getString("name");
        uuid = UUID.fromString(row.getString("uuid"));
        major = row.getInt("major");
        minor = row.getInt("minor");
        power = row.getInt("power");
        regionId = row.getInt("regionId");
        ignored = row.getBoolean("ignored");
        latitude = row.getDouble("latitude");
        longitude = row.getDouble("longitude");
        x = row.getInt("x");
        y = row.getInt("y");


        // A null column makes the JSONObject constructor throw NullPointerException, so a missing
        // value and a malformed value both end as null custom.
        try {
            custom = new JSONObject(row.getString("custom"));
        } catch (JSONException | NullPointerException e) {
            custom = null;
        }
    }

    /**
     * Constructor for JSON data.
     *
     * @param data the JSON data
     * @throws JSONException a JSON parsing error
     */
    LanveNoBeacon(JSONObject data) throws JSONException {
        // A missing id, name, uuid, major, minor or regionID throws JSONException; power, custom,
        // actions and position are optional.
        id = data.getString("id");
        name = data.getString("name");
        uuid = UUID.fromString(data.getString("uuid"));
        major = data.getInt("major");
        minor = data.getInt("minor");
        power = data.optInt("power", 0);
        regionId = data.getInt("regionID");
        custom = (!data.isNull("custom") ? data.getJSONObject("custom") : null);

        // Parse Actions
        if (data.has("actions") && !data.isNull("actions")) {
            JSONArray actions = data.getJSONArray("actions");
            int len = actions.length();
            for (int idx = 0; idx < len; ++idx) {
                // Each entry must be an object; one malformed action aborts the whole beacon.
                this.actions.add(new LanveNoBeaconAction(actions.getJSONObject(idx)));
            }
        }

        // Position
        if (data.has("position") && !data.isNull("position")) {
            JSONObject pos = data.getJSONObject("position");
            // Both keys must be present before either is taken; a non-numeric value still falls
            // back to -1.
            if (pos.has("x") && pos.has("y")) {
                x = pos.optInt("x", -1);
                y = pos.optInt("y", -1);
            }
            // Coordinates are taken only as a pair, so one without the other leaves both at 0.0.
            if (pos.has("lat") && !pos.isNull("lat") && pos.has("lng") && !pos.isNull("lng")) {
                latitude = pos.optDouble("lat", 0.0);
                longitude = pos.optDouble("lng", 0.0);
            }
        }
    }

    /**
     * Check if the given beacon is a LanveNo beacon.
     *
     * @param beacon the beacon to check
     * @return <code>true</code> if the beacon is a LanveNo beacon.
     */
    public static boolean isLanveNoBeacon(Beacon beacon) {
        // Only the proximity UUID is compared; major and minor play no part. A null beacon throws.
        return beacon.getProximityUUID().equals(LanveNoBeacon.SMART_BLINK_UUID);
    }

    /**
     * Returns the content values of this LanveNoBeacon object.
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
        values.put("uuid", uuid.toString());
        values.put("major", major);
        values.put("minor", minor);
        values.put("power", power);
        values.put("regionID", regionId);
        values.put("custom", custom != null ? custom.toString() : null);
        values.put("ignored", ignored);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("x", x);
        values.put("y", y);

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
        // Rows are matched by uuid, major and minor rather than by id, so changing any of the
        // three means the old row no longer matches.
        return db.updateObjects(this, "\"uuid\" = ? AND \"major\" = ? AND \"minor\" = ?", new String[]{uuid.toString(), "" + major, "" + minor});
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
     * Returns the beacon id.
     *
     * @return the id
     */
    public String getId() {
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
     * Returns the region id.
     *
     * @return the regionId
     */
    public int getRegionId() {
        return regionId;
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
     * Returns the UUID of this beacon.
     *
     * @return the UUID
     */
    public UUID getUuid() {
        return uuid;
    }

    /**
     * Returns the major value.
     *
     * @return the major value
     */
    public int getMajor() {
        return major;
    }

    /**
     * Returns the minor value.
     *
     * @return the minor value
     */
    public int getMinor() {
        return minor;
    }

    /**
     * Returns the beacon object from a found beacon.
     *
     * @return the beacon object or <code>null</code> if the beacon is not in range.
     */
    public Beacon getBeacon() {
        return beacon;
    }

    /**
     * Returns the region of this beacon object.
     *
     * @param db the database to query the region from
     * @return the region object
     */
    LanveNoRegion getRegion(DatabaseHelper db) {
        return db.queryOne(LanveNoRegion.class, "\"id\" = ?", new String[]{"" + regionId});
    }

    /**
     * Do not use this method!
     * Sets the beacon object.
     *
     * @param beacon a Beacon object
     */
    public void setBeacon(Beacon beacon) {
        // Every accessor that reads live signal data dereferences this field, so they throw until
        // a non-null Beacon has been set; toString prints its proximity as null instead.
        this.beacon = beacon;
    }

    /**
     * Returns the measured power of this beacon object.
     *
     * @return the measured power
     */
    public int getMeasuredPower() {
        return beacon.getMeasuredPower();
    }

    /**
     * Returns the RSSI of this beacon object.
     *
     * @return the RSSI
     */
    public int getRssi() {
        return beacon.getRssi();
    }

    /**
     * Returns the proximity of this beacon object.
     *
     * @return the proximity
     */
    public Beacon.Proximity getProximity() {
        return beacon.getProximity();
    }

    /**
     * Returns the calculated distance between the device and the beacon
     *
     * @return the distance in meters
     */
    public double getAccuracy() {

        // Only if beacon's power is set
        if (power > 0) {
            return Math.pow(10d, (power - beacon.getRssi()) / (10d * 3));
        }

        // Return default
        return beacon.getAccuracy();
    }

    /**
     * Returns the last seen unix timestamp.
     *
     * @return the timestamp in milliseconds
     */
    public long getLastSeen() {
        return beacon.getLastSeen();
    }

    /**
     * Check if this beacon is ignored.
     *
     * @return <code>true</code> if the beacon is ignored.
     */
    public boolean isIgnored() {
        return ignored;
    }


    /**
     * Use this method only to set if beacon is ignored or not.
     *
     * @param ignored <code>true</code> to ignore this beacon in future
     */
    void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }


    /**
     * Returns the custom data object.
     *
     * @return the data object or null if there is not custom data available.
     */
    public JSONObject getCustom() {
        return custom;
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
     * Returns the x position in the beacon region.
     *
     * @return the x or -1 if x is not set
     */
    public int getX() {
        return x;
    }

    /**
     * Returns the y position in the beacon region.
     *
     * @return the y or -1 if y is not set
     */
    public int getY() {
        return y;
    }

    /**
     * Returns the actions of this beacon.
     *
     * @param db the database to get actions from
     * @return the array list of actions or empty list
     */
    List<LanveNoBeaconAction> getActions(DatabaseHelper db) {
        // A beacon without an id gets an empty list instead of a query with a null argument.
        if (id != null) {
            return db.query(LanveNoBeaconAction.class, "\"beaconID\" = ?", new String[]{id});
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns the actions of this beacon.
     *
     * @return immutable actions array
     */
    List<LanveNoBeaconAction> getActions() {
        // A read-only view over the internal list, not a copy.
        return Collections.unmodifiableList(actions);
    }

    /**
     * Returns a string with basic information about this LanveNoBeacon object.
     *
     * @return a string with basic information
     */
    @Override
    public String toString() {
        // A fresh formatter per call because SimpleDateFormat is not thread-safe; Locale.US keeps
        // the digits fixed regardless of the device locale.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return new StringBuilder()
                .append("LanveNoBeacon {")
                .append("id: ")
                .append(id)
                .append(", lastEdited: ")
                .append(dateFormat.format(lastEdited.getTime()))
                .append(", name: ")
                .append(name)
                .append(", uuid: ")
                .append(uuid.toString())
                .append(", major: ")
                .append(major)
                .append(", minor: ")
                .append(minor)
                .append(", power: ")
                .append(power)
                .append(", regionID: ")
                .append(regionId)
                .append(", custom: ")
                .append(custom != null ? custom.toString() : "null")
                .append(", ignored: ")
                .append(ignored ? "true" : "false")
                .append(", proximity: ")
                .append(beacon != null ? getProximity().toString() : "null")
                .append(", latitude: ")
                .append(latitude)
                .append(", longitude: ")
                .append(longitude)
                .append(", x: ")
                .append(x)
                .append(", y: ")
                .append(y)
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
        // Order and types here are a contract with the Parcel constructor; the attached Beacon and
        // the actions list are not written.
        dest.writeString(id);
        dest.writeLong(lastEdited.getTimeInMillis());
        dest.writeString(name);
        dest.writeLong(uuid.getMostSignificantBits());
        dest.writeLong(uuid.getLeastSignificantBits());
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeInt(power);
        dest.writeInt(regionId);
        dest.writeByte((byte) (ignored ? 1 : 0));
        // Text stands in for a missing object because the reader tests for exactly this string.
        dest.writeString(custom != null ? custom.toString() : "null");
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(x);
        dest.writeInt(y);
    }

    /**
     * Field to make the object parcelable.
     */
    public static final Parcelable.Creator<LanveNoBeacon> CREATOR = new Parcelable.Creator<LanveNoBeacon>() {
        /**
         * Returns a new LanveNoBeacon object from the given parcel
         * @param in the in parcel
         * @return the new object
         */
        public LanveNoBeacon createFromParcel(Parcel in) {
            return new LanveNoBeacon(in);
        }

        /**
         * Returns a new array of LanveNoBeacon objects.
         * @param size the amount of objects in the array
         * @return the array object
         */
        @Override
        public LanveNoBeacon[] newArray(int size) {
            return new LanveNoBeacon[size];
        }
    };
}
