/*
 * Parses one validity window from the JSON keys "s" and "e", each an optional UTC timestamp; a
 * missing or empty key leaves that bound null, which Action.canFire treats as open.
 */
package com.elnotec.sdk.actions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class ValidTime {
	Long start;
	Long end;
	
	private static long parseDate(String dateTime) throws ParseException {
		// Requires milliseconds and a literal trailing Z, with the zone forced to UTC; any other
		// shape raises ParseException, which the constructor rethrows as JSONException.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = sdf.parse(dateTime);
		return date.getTime();
	}
	
	public ValidTime(JSONObject jsonObj) throws JSONException {
		try {
			if (!jsonObj.optString("s").equals("")) {
				this.start = parseDate(jsonObj.getString("s"));
			}
			else {
				this.start = null;
			}
			
			if (!jsonObj.optString("e").equals("")) {
				this.end = parseDate(jsonObj.getString("e"));
			}
			else {
				this.end = null;
			}
		} catch (ParseException e) {
			throw new JSONException("Couldn't parse valid time date");
		}
	}
}
