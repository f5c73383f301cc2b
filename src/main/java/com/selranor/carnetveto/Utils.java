package com.selranor.carnetveto;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class Utils {

	/**
	 * Age today, e.g. "2 years 3 months 5 days". Zero parts are left out; "0 days" when all are
	 * zero.
	 */
	public static String formatYMJ(long birthday, Context c) {
		Period period = new Period(new DateTime(birthday), new DateTime(), PeriodType.yearMonthDay());
		
		String result = "";
		if(period.getYears() != 0) {
			result += period.getYears() + " " + c.getString(R.string.years) + " ";
		}
		if(period.getMonths() != 0) {
			result += period.getMonths() + " " + c.getString(R.string.months) + " ";
		}
		if(period.getDays() != 0 || result.length() == 0) {
			result += period.getDays() + " " + c.getString(R.string.days);
		}
		return result.trim();
	}

	/**
	 * Age at date, e.g. "1 years 2 months". Zero parts are left out; "0 months" when both are
	 * zero.
	 */
	public static String formatAge(long birthday, long date, Context c) {
		Period period = new Period(new DateTime(birthday), new DateTime(date), PeriodType.yearMonthDay());
		
		String result = "";
		if(period.getYears() != 0) {
			result += period.getYears() + " " + c.getString(R.string.years) + " ";
		}
		if(period.getMonths() != 0 || result.length() == 0) {
			result += period.getMonths() + " " + c.getString(R.string.months);
		}
		return result.trim();
	}

	/**
	 * Whole months from birthday to date, the unit of CourbePoidsPoint.mois.
	 */
	public static int getYMfromBirthday(long birthday, long date) {
		return new Period(new DateTime(birthday), new DateTime(date), PeriodType.months()).getMonths();
	}

	public static AdRequest getAdRequest() {
		return new AdRequest.Builder().build();
	}

}
