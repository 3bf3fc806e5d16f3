/*
 * Process-wide mutable statics shared by the limit logic and its callers: limits taken from the
 * pay server's answer, and today's totals that getTodayPrice fills.
 */
package com.obtalor.PaymentSdkV2.constants;

public class Constants {

	/** The pay server's date, yyyy-MM-dd: today's spending starts over when it changes. */
	public static String DATATIME = "";
	public static String logjson = "";

	/**
	 * Taken from the answer's reconfirm even when status is not 1, as the tests expect.
	 */
	public static int curchargeprice = 0;
	public static int curOpen = 0;
	public static int curToday = 0;
	public static int curMonth = 0;
	public static int curNumber = 0;
	public static int curLogNumber = 0;
	public static int curLogTodayprice = 0;
	public static int curLogMonthprice = 0;
	public static int curLogToday = 0;
	public static int curLogMonth = 0;

	public static int todayPrice = 0;
	public static int todaynumber = 0;
}
