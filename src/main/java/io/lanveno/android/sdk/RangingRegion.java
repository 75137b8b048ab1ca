package io.lanveno.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import io.lanveno.android.sdk.models.Beacon;
import io.lanveno.android.sdk.models.LanveNoBeacon;

import java.util.UUID;

/**
 * An object representing a Region of beacons for Ranging purposes.
 *
 * Can contain Beacons defined by UUID, and optionally filtered by major and minor.
 *
 */
public class RangingRegion implements Parcelable {
    /**
     * Matches every beacon with the LanveNoBeacon UUID, whatever its major and minor.
     */
    public static final RangingRegion DEFAULT_REGION = new RangingRegion(LanveNoBeacon.SMART_BLINK_UUID);

    private UUID uuid = null;
    /**
     * -1 means unset; isApplicable treats any negative value as unset, but equals compares the raw
     * numbers.
     */
    private int major = -1;
    private int minor = -1;

    /**
     * Initializes a new Region with a supplied UUID String.
     *
     * @param uuid The beacon's UUID
     */
    public RangingRegion(String uuid) {
        this.uuid = UUID.fromString(uuid);
    }

    /**
     * Initializes a new Region with a supplied UUID String and a major number.
     *
     * @param uuid The beacon's UUID
     * @param major the beacon's major number
     */
    public RangingRegion(String uuid, int major) {
        this.uuid = UUID.fromString(uuid);
        this.major = major;
    }

    /**
     * Initializes a new Region with a supplied UUID String, a major number and a minor number.
     *
     * @param uuid The beacon's UUID
     * @param major the beacon's major number
     * @param minor the beacon's minor number
     */
    public RangingRegion(String uuid, int major, int minor) {
        this.uuid = UUID.fromString(uuid);
        this.major = major;
        this.minor = minor;
    }

    /**
     * Initializes a new Region with a supplied UUID.
     *
     * @param uuid The beacon's UUID
     */
    public RangingRegion(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Initializes a new Region with supplied UUID and major number.
     *
     * @param uuid The beacon's UUID
     * @param major the beacon's major number
     */
    public RangingRegion(UUID uuid, int major) {
        this.uuid = uuid;
        this.major = major;
    }

    /**
     * Initializes a new Region with supplied UUID, a major number and a minor number.
     *
     * @param uuid The beacon's UUID
     * @param major the beacon's major number
     * @param minor the beacon's minor number
     */
    public RangingRegion(UUID uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    /**
     * Reads in the exact order writeToParcel writes: UUID high bits, UUID low bits, major, minor.
     * Java evaluates arguments left to right, so the first readLong is the most significant half.
     */
    RangingRegion(Parcel in) {
        this.uuid = new UUID(in.readLong(), in.readLong());
        this.major = in.readInt();
        this.minor = in.readInt();
    }

    /**
     * Returns the beacon's UUID.
     *
     * @return The beacon's UUID
     */
    public UUID getUuid() {
        return uuid;
    }

    /**
     * Returns the beacon's major number.
     *
     * @return Returns the beacon's major number, or -1 if not defined.
     */
    public int getMajor() {
        return major;
    }

    /**
     * Returns the beacon's minor number.
     *
     * @return Returns the beacon's minor number, or -1 if not defined.
     */
    public int getMinor() {
        return minor;
    }

    /**
     * Returns if Region is applicable for supplied Beacon.
     * 
     * @param beacon Beacon instant to verify.
     * @return True if Region is applicable for Beacon
     */
    public boolean isApplicable(Beacon beacon) {
        return (uuid.equals(beacon.getProximityUUID())) &&
                ((major <= -1) || ((major == beacon.getMajor()) &&
                        ((minor <= -1) || (minor == beacon.getMinor()))));
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof RangingRegion)) return false;
        RangingRegion region = (RangingRegion)o;
        return this.uuid.equals(region.getUuid()) &&
                this.major == region.major &&
                this.minor == region.minor;
    }

    /**
     * Uses the same three fields as equals, so equal regions hash alike.
     */
    @Override
    public int hashCode() {
        int result = uuid.hashCode();
        result = 31 * result + major;
        result = 31 * result + minor;
        return result;
    }

    @Override
    public String toString() {
        return "RangingRegion {uuid: " + uuid.toString() + ", major: " + major + ", minor: " + minor + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This field order is the wire format read back by RangingRegion(Parcel); change both
     * together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(uuid.getMostSignificantBits());
        dest.writeLong(uuid.getLeastSignificantBits());
        dest.writeInt(major);
        dest.writeInt(minor);
    }

    public static final Parcelable.Creator<RangingRegion> CREATOR = new Parcelable.Creator<RangingRegion>() {
        public RangingRegion createFromParcel(Parcel in) {
            return new RangingRegion(in);
        }

        public RangingRegion[] newArray(int size) {
            return new RangingRegion[size];
        }
    };

}
