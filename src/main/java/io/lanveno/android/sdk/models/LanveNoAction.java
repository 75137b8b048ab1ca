package io.lanveno.android.sdk.models;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representative object for different actions that can be performed by a user.
 */

public abstract class LanveNoAction implements Parcelable, DatabaseModel, Serializable {

	@Deprecated
	public enum Type { MESSAGE, URL, EVENT, SILENT }
	
	private String id = null;
	private Calendar lastEdited = new GregorianCalendar();
	/**
	 * 1 February 1970 marks "never executed": getContentValues stores -1 for any time not after
	 * it.
	 */
	private Calendar lastExecuted = new GregorianCalendar(1970, Calendar.FEBRUARY, 1);
	
	private Type type = null;
	private String message;
	private String url;
	private String eventName;
	private int coolDown = 0;
	
	private int weekDays = 0;
	private Calendar dateFrom = null;
	private Calendar dateUntil = null;
	private int timeFrom = -1;
	private int timeUntil = -1;
	
	private List<String> requiredActions = new LinkedList<String>();
	
	private JSONObject custom;
	
	/**
	 * Any type other than "message" or "url" becomes EVENT, so SILENT is never set here. Without a
	 * type, the data object decides: event first, then url, otherwise (also without data) MESSAGE.
	 */
	LanveNoAction(JSONObject action) throws JSONException {
		id = action.getString("id");
		coolDown = action.getInt("coolDown");
		if(action.has("type") && !action.isNull("type")) {
			String actionType = action.getString("type");
			if(actionType.equalsIgnoreCase("message"))
				type = Type.MESSAGE;
			else if(actionType.equalsIgnoreCase("url"))
				type = Type.URL;
			else
				type = Type.EVENT;
		}
		if(action.has("data") && !action.isNull("data")) {
			JSONObject data = action.getJSONObject("data");
			if(data.has("event") && !data.isNull("event"))
				eventName = data.getString("event");
			if(data.has("message") && !data.isNull("message"))
				message = data.getString("message");
			if(data.has("url") && !data.isNull("url"))
				url = data.getString("url");
			if(type == null) {
				if(data.has("event") && !data.isNull("event"))
					type = Type.EVENT;
				else if(data.has("url") && !data.isNull("url"))
					type = Type.URL;
				else
					type = Type.MESSAGE;
			}
		}
		if(type == null)
			type = Type.MESSAGE;
		if(action.has("conditions") && !action.isNull("conditions")) {
			JSONObject conditions = action.getJSONObject("conditions");
			if(conditions.has("requireActions") && !conditions.isNull("requireActions")) {
				JSONArray actions = conditions.getJSONArray("requireActions");
				for(int i = 0; i < actions.length(); i++)
					requiredActions.add(actions.getJSONObject(i).getString("id"));
			}
			if(conditions.has("weekDays") && !conditions.isNull("weekDays"))
				this.weekDays = conditions.getInt("weekDays");
			if(conditions.has("dateFrom") && !conditions.isNull("dateFrom")) {
				this.dateFrom = new GregorianCalendar();
				// Converts seconds to milliseconds. The 1000L keeps the product in long
				// arithmetic; for example, 1,700,000,000 s times 1000 would overflow int.
				this.dateFrom.setTimeInMillis(conditions.getInt("dateFrom") * 1000L);
			}
			if(conditions.has("dateUntil") && !conditions.isNull("dateUntil")) {
				this.dateUntil = new GregorianCalendar();
				this.dateUntil.setTimeInMillis(conditions.getInt("dateUntil") * 1000L);
			}
			if(conditions.has("timeFrom") && !conditions.isNull("timeFrom"))
				this.timeFrom = conditions.getInt("timeFrom");
			if(conditions.has("timeUntil") && !conditions.isNull("timeUntil"))
				this.timeUntil = conditions.getInt("timeUntil");
		}
		// A "custom" value that is not a JSON object falls back to an empty object instead of
		// failing the whole action.
		try {
			if(action.has("custom") && !action.isNull("custom"))
				custom = action.getJSONObject("custom");
			else
				custom = new JSONObject();
		}
		catch(JSONException e) {
			custom = new JSONObject();
		}
	}
	
	/**
	 * Database timestamps are in seconds, and -1 marks an absent date or an action that was never
	 * executed. A stored -1 for lastExecuted keeps the 1970 default.
	 */
	public LanveNoAction(DatabaseHelper dbh, DatabaseHelper.Model c) {
		id = c.getString("id");
		lastEdited.setTimeInMillis(c.getLong("lastEdited") * 1000);
		long lastExecutedTimestamp = c.getLong("lastExecuted");
		if(lastExecutedTimestamp > -1)
			lastExecuted.setTimeInMillis(lastExecutedTimestamp * 1000);
		// Type.valueOf throws IllegalArgumentException when the stored name is not a Type
		// constant.
		type = Type.valueOf(c.getString("type"));
		coolDown = c.getInt("coolDown");
		weekDays = c.getInt("weekDays");
		
		eventName = c.getString("eventName");
		message = c.getString("message");
		url = c.getString("url");

		if(!c.isNull("dateFrom") && c.getInt("dateFrom") > -1) {
			dateFrom = new GregorianCalendar();
			dateFrom.setTimeInMillis(c.getLong("dateFrom") * 1000);
		}
		if(!c.isNull("dateUntil") && c.getInt("dateUntil") > -1) {
			dateUntil = new GregorianCalendar();
			dateUntil.setTimeInMillis(c.getLong("dateUntil") * 1000);
		}
		
		timeFrom = c.isNull("timeFrom") ? -1 : c.getInt("timeFrom");
		timeUntil = !c.isNull("timeUntil") ? c.getInt("timeUntil") : -1;
		
		try {
			custom = new JSONObject(c.getString("custom"));
		}
		catch(JSONException e) {
			custom = new JSONObject();
		}
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them. Times here are in
	 * milliseconds, not seconds as in the database.
	 */
	LanveNoAction(Parcel in) {
		id = in.readString();
		lastEdited.setTimeInMillis(in.readLong());
		lastExecuted.setTimeInMillis(in.readLong());
		// The type travels as its ordinal, so both sides must see the Type constants in the same
		// order.
		type = Type.values()[in.readInt()];
		coolDown = in.readInt();
		weekDays = in.readInt();
		long dateFrom = in.readLong();
		long dateUntil = in.readLong();
		if(dateFrom != -1) {
			this.dateFrom = new GregorianCalendar();
			this.dateFrom.setTimeInMillis(dateFrom);
		}
		if(dateUntil != -1) {
			this.dateUntil = new GregorianCalendar();
			this.dateUntil.setTimeInMillis(dateUntil);
		}
		timeFrom = in.readInt();
		timeUntil = in.readInt();
		message = in.readString();
		url = in.readString();
		eventName = in.readString();
		try {
			custom = new JSONObject(in.readString());
		}
		catch(JSONException e) {
			custom = new JSONObject();
		}
	}
	
	/**
	 * Times are stored in whole seconds, dropping milliseconds. Absent dates become -1, which the
	 * Model constructor reads back as null.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("lastEdited", lastEdited.getTimeInMillis() / 1000);
		cv.put("lastExecuted", lastExecuted.after(new GregorianCalendar(1970, Calendar.FEBRUARY, 1)) ? lastExecuted.getTimeInMillis() / 1000 : -1);
		cv.put("type", type.toString());
		cv.put("coolDown", coolDown);
		cv.put("weekDays", weekDays);

		cv.put("dateFrom", dateFrom != null ? dateFrom.getTimeInMillis() / 1000 : -1);
		cv.put("dateUntil", dateUntil != null ? dateUntil.getTimeInMillis() / 1000 : -1);

		cv.put("timeFrom", timeFrom);
		cv.put("timeUntil", timeUntil);

		cv.put("eventName", eventName);
		cv.put("message", message);
		cv.put("url", url);
		cv.put("custom", custom.toString());
		return cv;
	}
	
	@Override
	public int update(DatabaseHelper dbh) {
		return dbh.updateObjects(this, "\"id\" = ?", new String[] { "" + id });
	}

	@Override
	public long insert(DatabaseHelper dbh) {
		return dbh.insertObject(this);
	}

	/**
	 * Returns the identifier for the action
	 * @return
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Returns the date and time when the action was last edited
	 * @return
	 */
	public Calendar getLastEdited() {
		return lastEdited;
	}

	/**
	 * Returns the date and time when the action was last executed.
	 * @return
	 */
	public Calendar getLastExecuted() {
		return lastExecuted;
	}
	
	void setLastExecuted(Calendar date) {
		lastExecuted = date;
	}
	
	@Deprecated
	public Type getType() {
		return type;
	}
	
	/**
	 * Returns the number of seconds that should pass before a user can execute the same action again.
	 * @return
	 */
	public int getCoolDown() {
		return coolDown;
	}
	
	/**
	 * Returns the bitwise representation of the weekdays the action may be executed on.
	 * 
	 * Sunday has index 0, saturday has index 6
	 * 
	 * This is equal to the {@link java.util.Calendar#DAY_OF_WEEK} represetation, but starts at 0 instead of 1.
	 * <br />
	 * E.g:<br />
	 * <code>int weekdays = action.getWeekDays();<br />
	 * boolean sunday = (weekdays &amp; (int)Math.pow(2, 0)) == Math.pow(2, 0);<br />
	 * boolean monday = (weekdays &amp; (int)Math.pow(2, 1)) == Math.pow(2, 1);</code>
	 * @return
	 */
	public int getWeekDays() {
		return weekDays;
	}
	
	/**
	 * Returns the date on which the action may first be executed, or <code>null</code> if there is no date condition
	 * @return
	 */
	public Calendar getDateFrom() {
		return dateFrom;
	}

	/**
	 * 
	 * Returns the date until which the action may be executed, or <code>null</code> if there is no date condition
	 * @return
	 */
	public Calendar getDateUntil() {
		return dateUntil;
	}

	/**
	 * Returns the time of day from which the action may be executed.
	 * The value returned is the second of the day, for example:<br />
	 * 18:25:30 is <br />
	 * <code>18 * 3600 + 25 * 60 + 30 = 66330</code>
	 * @return
	 */
	public int getTimeFrom() {
		return timeFrom;
	}

	/**
	 * Returns the time of day until which the action may be executed.
	 * The value returned is the second of the day, for example:<br />  
	 * 18:25:30 is <br />
	 * <code>18 * 3600 + 25 * 60 + 30 = 66330</code>
	 * @return
	 */
	public int getTimeUntil() {
		return timeUntil;
	}
	
	/**
	 * Returns the message, or <code>null</code>.
	 * @return
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * Returns the url to open, or <code>null</code>.
	 * @return
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * Returns the URL object.
	 * @return
	 * @throws java.net.MalformedURLException
	 */
	public URL getUrlObject() throws MalformedURLException {
		return new URL(this.url);
	}

	/**
	 * Returns the name of the event to fire.
	 * @return
	 */
	public String getEventName() {
		return eventName;
	}
	
	/**
	 * Returns the custom data.
	 * @return
	 */
	public JSONObject getCustom() {
		return custom;
	}

	/**
	 * Returns a boolean indicating if the user can do this action.<br />
	 * This takes the <code>coolDown, weekDays, dateFrom, dateUntil, timeFrom and timeUntil</code> properties into account.
	 * @return
	 */
	public boolean canHandleAction() {
		GregorianCalendar now = new GregorianCalendar();
		// Blocks while lastExecuted plus coolDown seconds is still ahead. For example, executed at
		// 10:00:00 with coolDown 300, this returns false until 10:05:00.
		if(coolDown > 0) {
			// work on a copy so the stored last execution time is not shifted
			Calendar cal = (Calendar) this.getLastExecuted().clone();
			cal.add(Calendar.SECOND, coolDown);
			if(cal.compareTo(now) > 0)
				return false;
		}
		
		// Second of the day, for example 08:00:00 gives 28800, in the same unit as timeFrom and
		// timeUntil.
		int timeNow = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
		
		boolean allConditionsMet = true;
		
		if(weekDays > 0) {
			// Tests bit DAY_OF_WEEK - 1: Monday is DAY_OF_WEEK 2, so bit 1, mask 2. A weekDays
			// value of 0 skips this check, allowing every day.
			if(!((weekDays & (int) Math.pow(2, (now.get(Calendar.DAY_OF_WEEK) - 1))) != 0))
					allConditionsMet = false;
		}
		
		if(dateFrom != null) {
			if(!(allConditionsMet && dateFrom.compareTo(now) <= 0))
				allConditionsMet = false;
		}
		
		if(dateUntil != null) {
			if(!(allConditionsMet && dateUntil.compareTo(now) >= 0))
				allConditionsMet = false;
		}

		// The time window applies only when both bounds are set. A -1 on either side disables it.
		if(timeFrom > -1 && timeUntil > -1) {
			// A window that ends before it starts runs over midnight, e.g. 22:00 to 02:00.
			boolean outside = timeFrom <= timeUntil ? timeFrom > timeNow || timeUntil < timeNow : timeFrom > timeNow && timeUntil < timeNow;
			if(!allConditionsMet || outside)
				return false;
		}
		
		return allConditionsMet;
	}
	
	@Override 
	public String toString() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		
		return "LanveNoAction {id: " + id + ", lastEdited: " + sdf.format(lastEdited.getTime()) + ", lastExecuted: " + sdf.format(lastExecuted.getTime()) + ", type: " + type.toString()
				+ ", message: " + message + ", url: " + url + ", eventName: " + eventName
				+ ", coolDown: " + coolDown + ", weekDays: " + weekDays + ", dateFrom: " + (dateFrom != null ? sdf.format(dateFrom.getTime()) : "null") + ", dateUntil: " + (dateUntil != null ? sdf.format(dateUntil.getTime()) : "null")
				+ ", timeFrom: " + timeFrom + ", timeUntil: " + timeUntil + ", custom: " + custom + "}";
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Must match the read order in LanveNoAction(Parcel). Dates absent here are written as -1.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeString(id);
		dest.writeLong(lastEdited.getTimeInMillis());
		dest.writeLong(lastExecuted.getTimeInMillis());
		dest.writeInt(type.ordinal());
		dest.writeInt(coolDown);
		dest.writeInt(weekDays);
		dest.writeLong(dateFrom != null ? dateFrom.getTimeInMillis() : -1);
		dest.writeLong(dateUntil != null ? dateUntil.getTimeInMillis() : -1);

		dest.writeInt(timeFrom);
		dest.writeInt(timeUntil);
		
		dest.writeString(message);
		dest.writeString(url);
		dest.writeString(eventName);
		
		dest.writeString(custom.toString());
	}

}
