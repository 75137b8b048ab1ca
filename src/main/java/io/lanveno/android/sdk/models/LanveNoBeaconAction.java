package io.lanveno.android.sdk.models;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action of a beacon that can be handled depending on the beacon's proximity.
 */
public class LanveNoBeaconAction extends LanveNoAction implements Serializable {
    
    /**
     * An action without a proximity condition applies at any distance.
     */
    private Beacon.Proximity proximity = Beacon.Proximity.UNKNOWN;
    private String beaconId;

    /**
     * Constructor for Parcelable.
     *
     * @param in the parcel object
     */
    LanveNoBeaconAction(Parcel in) {
        // The superclass reads its part first, matching writeToParcel; proximity then arrives as
        // an ordinal, so reordering Beacon.Proximity changes what existing parcels decode to.
        super(in);

        // Values
        proximity = Beacon.Proximity.values()[in.readInt()];
        beaconId = in.readString();
    }

    /**
     * Constructor for JSON data.
     *
     * @param data the JSON data
     * @throws JSONException a JSON parsing error
     */
    LanveNoBeaconAction(JSONObject data) throws JSONException {
        super(data);

        if (data.has("conditions") && !data.isNull("conditions")) {
            JSONObject conditions = data.getJSONObject("conditions");

            // Proximity
            if (conditions.has("proximity") && !conditions.isNull("proximity")) {
                String proximity = conditions.getString("proximity");

                // Matched case-insensitively; any other text becomes UNKNOWN instead of failing.
                if (proximity.equalsIgnoreCase("far")) {
                    this.proximity = Beacon.Proximity.FAR;
                } else if (proximity.equalsIgnoreCase("near")) {
                    this.proximity = Beacon.Proximity.NEAR;
                } else if (proximity.equalsIgnoreCase("immediate")) {
                    this.proximity = Beacon.Proximity.IMMEDIATE;
                } else {
                    this.proximity = Beacon.Proximity.UNKNOWN;
                }
            }

        }
    }

    /**
     * Constructor for database queries.
     *
     * @param helper a reference to the database helper
     * @param row    the row
     */
    LanveNoBeaconAction(DatabaseHelper helper, DatabaseHelper.Model row) {
        // proximity is read with valueOf, which needs an exact constant name, so the stored text
        // must match one or construction throws.
        super(helper, row);

        // Values
        proximity = Beacon.Proximity.valueOf(row.getString("proximity"));
        beaconId = row.getString("beaconId");
    }

    /**
     * Returns the content values of this LanveNoBeaconAction object.
     *
     * @return a ContentValue object that contains this object properties.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        // Values
        values.put("beaconID", beaconId);
        // Stored as text, unlike the parcel, which uses the ordinal.
        values.put("proximity", proximity.toString());

        // Return
        return values;
    }

    /**
     * Do not use this method!
     *
     * @param beaconId the beaconId to set
     */
    void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    /**
     * Returns the beaconId.
     *
     * @return the beaconId
     */
    public String getBeaconId() {
        return beaconId;
    }

    /**
     * Returns the proximity.
     *
     * @return the proximity
     */
    public Beacon.Proximity getProximity() {
        return proximity;
    }

    /**
     * Check if this action can be handled at the moment.
     *
     * @param beacon the found beacon
     * @return <code>true</code> if this action can be handled.
     */
    public boolean canHandleAction(LanveNoBeacon beacon) {
        // The beacon must have a live Beacon attached. This passes when the current proximity's
        // sort value is no greater than the action's; the superclass check runs only if that
        // holds.
        return (beacon.getProximity().sort <= proximity.sort && super.canHandleAction());
    }

    /**
     * Writes the object values into the given parcel.
     *
     * @param dest  the parcel to write
     * @param flags the flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The reader indexes Beacon.Proximity.values() with this number.
        dest.writeInt(proximity.ordinal());
        dest.writeString(beaconId);
    }


    /**
     * Field to make the object parcelable.
     */
    public static Parcelable.Creator<LanveNoBeaconAction> CREATOR = new Parcelable.Creator<LanveNoBeaconAction>() {
        /**
         * Returns a new LanveNoBeaconAction object from the given parcel
         * @param in the in parcel
         * @return the new object
         */
        public LanveNoBeaconAction createFromParcel(Parcel in) {
            return new LanveNoBeaconAction(in);
        }

        /**
         * Returns a new array of LanveNoBeaconAction objects.
         * @param size the amount of objects in the array
         * @return the array object
         */
        @Override
        public LanveNoBeaconAction[] newArray(int size) {
            return new LanveNoBeaconAction[size];
        }
    };
}
