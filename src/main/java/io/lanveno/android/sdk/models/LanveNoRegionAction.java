package io.lanveno.android.sdk.models;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action of a region that can be handled when the region is entered or exited.
 */
public class LanveNoRegionAction extends LanveNoAction {

    /**
     * Without an event condition the action runs on exit; regionId never comes from JSON and is
     * set through setRegionId.
     */
    private EventType eventType = EventType.EXITED;
    private int regionId;

    /**
     * Constructor for Parcelable.
     *
     * @param in the parcel object
     */
    LanveNoRegionAction(Parcel in) {
        // The superclass reads its part first; eventType then arrives as an ordinal, so reordering
        // EventType breaks existing parcels.
        super(in);

        // Values
        eventType = EventType.values()[in.readInt()];
        regionId = in.readInt();
    }

    /**
     * Constructor for JSON data.
     *
     * @param data the JSON data
     * @throws JSONException a JSON parsing error
     */
    LanveNoRegionAction(JSONObject data) throws JSONException {
        super(data);

        if (data.has("conditions") && !data.isNull("conditions")) {
            JSONObject conditions = data.getJSONObject("conditions");

            // Event
            if (conditions.has("event") && !conditions.isNull("event")) {
                String event = conditions.getString("event");

                // Only "enter", in any letter case, yields ENTERED; every other value, like a
                // missing event, becomes EXITED.
                if (event.equalsIgnoreCase("enter")) {
                    eventType = EventType.ENTERED;
                } else {
                    eventType = EventType.EXITED;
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
    LanveNoRegionAction(DatabaseHelper helper, DatabaseHelper.Model row) {
        // valueOf reads back the constant name that getContentValues stores, since EventType does
        // not override toString.
        super(helper, row);

        // Values
        eventType = EventType.valueOf(row.getString("eventType"));
        regionId = row.getInt("regionId");
    }

    /**
     * Returns the content values of this LanveNoRegionAction object.
     *
     * @return a ContentValue object that contains this object properties.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        // Values
        values.put("eventType", eventType.toString());
        // LanveNoRegion.getActions queries on this column.
        values.put("regionId", regionId);

        // Return
        return values;
    }

    /**
     * Returns the regionId.
     *
     * @return the regionId
     */
    public int getRegionId() {
        return regionId;
    }

    /**
     * Do not use this method!
     *
     * @param regionId the regionId
     */
    void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    /**
     * Returns the event type.
     *
     * @return the event type
     */
    public EventType getEventType() {
        return eventType;
    }

    /**
     * Check if this action can be handled at the moment.
     *
     * @param event the event to handle
     * @return <code>true</code> if this action can be handled.
     */
    public boolean canHandleAction(EventType event) {
        // equals is called on eventType, so the action needs an event type; the superclass check
        // runs only when the event matches.
        return eventType.equals(event) && super.canHandleAction();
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
        // The Parcel constructor indexes EventType.values() with this number.
        dest.writeInt(eventType.ordinal());
        dest.writeInt(regionId);
    }

    /**
     * Field to make the object parcelable.
     */
    public static Parcelable.Creator<LanveNoRegionAction> CREATOR = new Parcelable.Creator<LanveNoRegionAction>() {
        /**
         * Returns a new LanveNoRegionAction object from the given parcel
         * @param in the in parcel
         * @return the new object
         */
        public LanveNoRegionAction createFromParcel(Parcel in) {
            return new LanveNoRegionAction(in);
        }

        /**
         * Returns a new array of LanveNoRegionAction objects.
         * @param size the amount of objects in the array
         * @return the array object
         */
        @Override
        public LanveNoRegionAction[] newArray(int size) {
            return new LanveNoRegionAction[size];
        }
    };

    /**
     * The event type enum to specify when an action can be handled.
     */
    public enum EventType {
        ENTERED,
        EXITED
    }

}
