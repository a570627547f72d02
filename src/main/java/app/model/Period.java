/*
 * Represents a repeat interval as a unit letter and a count, with a compact code such as "3m" and
 * an uppercase localized label. Both constructors clamp the count to at least 1; parse rebuilds a
 * Period from a code and recomputes its label and code from the parsed parts.
 */
package app.model;

import app.util.AppUtils;

public class Period {
	
	public static final Period NONE = new Period("", "-", 1);
	public static final Period DAY = new Period("", "d", 1);
	public static final Period WEEK = new Period("", "w", 1);
	public static final Period MONTH = new Period("", "m", 1);
	public static final Period YEAR = new Period("", "y", 1);
	
	public String label = null;
	public String code = null;
	public String unit = null;
	public int count = 0;
	
	public Period(String unit, int count) {
		count = count < 1 ? 1 : count;
		// A count of 1 omits the number: ("m", 1) gives code "m", while ("w", 3) gives "3w".
		code = count == 1 ? unit : count + unit;
		this.unit = unit;
		this.count = count;
		this.label = formatLabel(unit, count);
	}
	
	public Period(String name, String unit, int count) {
		count = count < 1 ? 1 : count;
		code = count == 1 ? unit : count + unit;
		this.unit = unit;
		this.count = count;
		this.label = AppUtils.isEmpty(name) ? formatLabel(unit, count) : name;
	}
	
	private static String formatLabel(String unit, int count) {
		switch (unit) {
			case "-": return "";
			case "d": return count == 1 ? AppUtils.getString(app.R.string.day).toUpperCase() : count + " " + AppUtils.getString(app.R.string.day).toUpperCase();
			case "w": return count == 1 ? AppUtils.getString(app.R.string.week).toUpperCase() : AppUtils.getFormattedString(app.R.string.weeks, "" + count).toUpperCase();
			case "m": return count == 1 ? AppUtils.getString(app.R.string.month).toUpperCase() : AppUtils.getFormattedString(app.R.string.months, "" + count).toUpperCase();
			case "y": return count == 1 ? AppUtils.getString(app.R.string.year).toUpperCase() : count + " " + AppUtils.getString(app.R.string.year).toUpperCase();
			// Unknown units fall back to count followed by unit, e.g. "5q".
			default: return count + unit;
		}
	}
	
	public static Period parse(String v) {
		if (v == null || v.length() <= 0)
			return null;
		
		Period period = new Period("m", 1);
		
		// Only the last character names the unit, and only m, w and y are accepted, so "d" or "-"
		// yield null.
		String unit = v.substring(v.length() - 1, v.length());
		switch (unit) {
			case "m":
			case "w":
			case "y":
				// The code field and the label are rebuilt below from the parsed unit and count.
				period.unit = unit;
				
				if (v.length() > 1) {
					try {
						// A non-numeric prefix keeps the default count of 1, so "xm" parses as one
						// month; a parsed number is used as given, without clamping.
						period.count = Integer.parseInt(v.substring(0, v.length() - 1));
					} catch (Exception ex) {}
				}
				break;
			default: return null;
		}
		
		period.updateLabel();
		period.code = period.count == 1 ? period.unit : period.count + period.unit;
		
		return period;
	}
	
	public void updateLabel() {
		label = formatLabel(unit, count);
	}
}
