/*
 * Wraps one java.util.Calendar and keeps copies of its fields (year, 1-based month, day, day of
 * year, weekday, hour, minute, second) in ints that setDateComponent refreshes after every change
 * made through this class. Instances can be built from parts, from packed yyyyMMdd or
 * yyyyMMddHHmmss longs, from "yyyy-MM-dd HH:mm:ss" strings, or from a Calendar or Date. A long of
 * 0 gives a null date that formats as "" and packs back to 0. Difference methods subtract epoch
 * milliseconds and truncate, except the "DaysOnly" ones, which compare midnights. The static
 * helpers format through java.text and Android's user date and time settings.
 */
package com.bellatia.libjee.utils;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BDDate {
    private static final String TAG = "BDDate";

    /**
     * The calendar holds the real instant. The int fields below are only copies, so they go stale
     * if this calendar is changed outside this class until the next setter, add or format call.
     */
    private Calendar mCal;
    private int mYear;
    private int mMonth; // 1 ~ 12
    private int mDay;

    private int mDayOfYear;
    private int mWeekDay;   // 1/SUN, 2/MON, ..., 7/SAT

    private int mHourOfDay; // 0 ~ 23
    private int mMinute;
    private int mSecond;

    /**
     * Set only by the long constructor when it is given 0. Nothing clears it, and in that case the
     * cached fields keep their default of 0.
     */
    private boolean bNull = false;

    public BDDate() {
        mCal = Calendar.getInstance();
        setDateComponent();
    }

    public BDDate(int year, int month, int day) {
        mCal = Calendar.getInstance();
        // The month goes from 1-based to Calendar's 0-based numbering. Hour, minute, second and
        // millisecond keep the values of the moment the instance was created.
        mCal.set(year, month - 1, day);
        setDateComponent();
    }

    public BDDate(int year, int month, int day, int hourOfDay, int minute, int second) {
        mCal = Calendar.getInstance();
        // Milliseconds still come from the creation moment, so two instances built with the same
        // arguments can differ by under a second.
        mCal.set(year, month - 1, day, hourOfDay, minute, second);
        setDateComponent();
    }

    public int getYear() { return mYear; }
    public int getMonth() { return mMonth; }
    public int getDayOfMonth() { return mDay; }
    public int getDayOfYear() { return mDayOfYear; }
    public int getWeekDay() { return mWeekDay; }

    public int getHourOfDay() { return mHourOfDay; }
    public int getMinute() { return mMinute; }
    public int getSecond() { return mSecond; }

    /**
     * Must run after every change to mCal, because getters, isAm and the isSame comparisons read
     * these copies and not the calendar.
     */
    private void setDateComponent() {
        mYear = mCal.get(Calendar.YEAR);
        mMonth = mCal.get(Calendar.MONTH) + 1;  // 0~11 to 1~12
        mDay = mCal.get(Calendar.DATE);

        mDayOfYear = mCal.get(Calendar.DAY_OF_YEAR);
        mWeekDay = mCal.get(Calendar.DAY_OF_WEEK);

        mHourOfDay = mCal.get(Calendar.HOUR_OF_DAY);
        mMinute = mCal.get(Calendar.MINUTE);
        mSecond = mCal.get(Calendar.SECOND);
    }

    @Override
    public String toString() {
        return bNull ? "" : format("yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public BDDate clone() {
        // The calendar is cloned, so the copy changes independently. The copy is built through the
        // Calendar constructor, so its bNull is always false.
        return new BDDate((Calendar) mCal.clone());
    }

    /**
     * Accepts yyyyMMdd or yyyyMMddHHmmss (spaces are not allowed).
     * 0 creates a null date.
     */
    public BDDate(long longTime) {
        // The calendar starts at now. All six fields are overwritten below, but the milliseconds
        // stay from now.
        mCal = Calendar.getInstance();

        if (longTime == 0) {
            bNull = true;
            return;
        }

        String str;

        // Values below 10^8 are taken as date-only and padded with a zero time. For example,
        // 20170822 becomes "20170822000000", while 20170822153000 already fills all 14 digits.
        if (longTime / 100000000 == 0) {
            str = String.format("%08d000000", longTime);
        } else {
            str = String.format("%014d", longTime);
        }

        // Fixed slices are read: year at 0-3, month at 4-5 (made 0-based), day at 6-7, then hour,
        // minute and second in two-digit steps from 8.
        mCal.set(Calendar.YEAR, BDString.toInt(BDString.mid(str, 0, 4)));
        mCal.set(Calendar.MONTH, BDString.toInt(BDString.mid(str, 4, 2)) - 1);
        mCal.set(Calendar.DATE, BDString.toInt(BDString.mid(str, 6, 2)));
        mCal.set(Calendar.HOUR_OF_DAY, BDString.toInt(BDString.mid(str, 8, 2)));
        mCal.set(Calendar.MINUTE, BDString.toInt(BDString.mid(str, 10, 2)));
        mCal.set(Calendar.SECOND, BDString.toInt(BDString.mid(str, 12, 2)));

        setDateComponent();
    }

    /**
     * Supports yyyy-MM-dd HH:mm:ss format only
     */
    public BDDate(String strDate) {
        mCal = Calendar.getInstance();

        // The date and the time are split at the first space. The date part is then split on "-"
        // and the time part on ":". Milliseconds stay from now.
        final String strDay = BDString.token(strDate, " ", 0);
        final String strTime = BDString.token(strDate, " ", 1);

        mCal.set(Calendar.YEAR, BDString.toInt(BDString.token(strDay, "-", 0)));
        mCal.set(Calendar.MONTH, BDString.toInt(BDString.token(strDay, "-", 1)) - 1);
        mCal.set(Calendar.DATE, BDString.toInt(BDString.token(strDay, "-", 2)));

        mCal.set(Calendar.HOUR_OF_DAY, BDString.toInt(BDString.token(strTime, ":", 0)));
        mCal.set(Calendar.MINUTE, BDString.toInt(BDString.token(strTime, ":", 1)));
        mCal.set(Calendar.SECOND, BDString.toInt(BDString.token(strTime, ":", 2)));

        setDateComponent();
    }

    /**
     * The calendar is stored by reference, not copied, so changes made through either the caller's
     * reference or this object are shared.
     */
    public BDDate(Calendar cal) {
        mCal = cal;
        setDateComponent();
    }

    public BDDate(Date date) {
        mCal = Calendar.getInstance();
        mCal.setTime(date);
        setDateComponent();
    }

    /**
     * Returns the live calendar. Changing it does not update the cached fields until a setter or
     * format call runs.
     */
    public Calendar getCalendar() {
        return mCal;
    }

    public Date getTime() {
        return mCal.getTime();
    }

    public String format(String strFormat) {
        return format(strFormat, null);
    }

    public String format(String strFormat, Locale locale) {
        if (bNull) {
            return "";
        }

        // Refreshes the cached fields in case the calendar was changed through getCalendar. With a
        // null locale, SimpleDateFormat uses the default locale, and it always uses the default
        // time zone.
        setDateComponent();

        SimpleDateFormat sdf = null;
        if (locale == null)
            sdf = new SimpleDateFormat(strFormat);
        else
            sdf = new SimpleDateFormat(strFormat, locale);
        return sdf.format(mCal.getTime());
    }

    public String formatGmt(String strFormat) {
        return formatGmt(strFormat, Locale.getDefault());
    }

    public String formatGmt(String strFormat, Locale locale) {
        if (bNull) {
            return "";
        }

        setDateComponent();

        SimpleDateFormat sdf = null;
        if (locale == null)
            sdf = new SimpleDateFormat(strFormat);
        else
            sdf = new SimpleDateFormat(strFormat, locale);
        // The same instant is rendered on the GMT clock instead of the device zone.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(mCal.getTime());
    }

    public String formatCurrTz(String strFormat, Locale locale) {
        if (bNull) {
            return "";
        }

        setDateComponent();

        // Unlike format, the locale is passed on here with no null check.
        SimpleDateFormat sdf = new SimpleDateFormat(strFormat, locale);

        // The zone's standard offset, signed. For example, GMT+05:30 gives 5 hours and 30 minutes,
        // and GMT-03:30 gives -3 hours and -30 minutes.
        int nOffsetMin = TimeZone.getDefault().getRawOffset() / (60 * 1000);
        int nHour = nOffsetMin / 60;
        int nMin = nOffsetMin % 60;

        // The shift works on a clone, so this instance's instant is left unchanged.
        Calendar cal = (Calendar) mCal.clone();
        cal.add(Calendar.HOUR_OF_DAY, nHour);
        cal.add(Calendar.MINUTE, nMin);

        return sdf.format(cal.getTime());
    }

    public static int getUnixTime() {
        // Epoch milliseconds do not depend on the calendar's zone, so this is seconds since the
        // epoch, narrowed to an int.
        Calendar gmtCalendar = Calendar.getInstance(TimeZone.getDefault());
        int unixTime = (int)(gmtCalendar.getTimeInMillis() / 1000);
        return unixTime;
    }

    public static int getTimeZoneInSec() {
        TimeZone zone = TimeZone.getDefault();
        Date now = new Date();
        // Unlike getRawOffset, getOffset includes daylight saving in effect right now. For
        // example, UTC+09:00 gives 32400.
        return zone.getOffset(now.getTime()) / 1000;
    }

    public static int getGmtTimeInMils() {
        int unixTime = getUnixTime();
        // Subtracts the current zone offset from epoch seconds. For example, in UTC+09:00, 32400
        // is subtracted. The result is in seconds.
        return unixTime - getTimeZoneInSec();
    }

    public long getLong() {
        if (bNull) {
            return 0;
        } else {
            // Packs the local time as digits. For example, 2017-08-22 15:30:05 gives
            // 20170822153005, which the long constructor reads back.
            return Long.parseLong(format("yyyyMMddHHmmss", null));
        }
    }

    public long getLongDateOnly() {
        if (bNull) {
            return 0;
        } else {
            return Long.parseLong(format("yyyyMMdd", null));
        }
    }

    public long getGmtLong() {
        if (bNull) {
            return 0;
        } else {
            // The same packing, but of the GMT clock reading.
            return Long.parseLong(formatGmt("yyyyMMddHHmmss", null));
        }
    }

    public boolean isToday() {
        // Compares year, month and day with the current moment in the default zone.
        return isSameDay(Calendar.getInstance());
    }

    public boolean isSameYear(Calendar cal) {
        // Wraps cal in a BDDate only to read its cached year. This instance's side uses its cached
        // fields, not mCal.
        return mYear == new BDDate(cal).getYear();
    }

    public boolean isSameMonth(Calendar cal) {
        BDDate dt = new BDDate(cal);
        if (mYear != dt.mYear) return false;
        return mMonth == dt.mMonth;
    }

    public boolean isSameDay(Calendar cal) {
        BDDate dt = new BDDate(cal);
        if (mYear != dt.mYear) return false;
        if (mMonth != dt.mMonth) return false;
        return mDay == dt.mDay;
    }

    public boolean isSameDay(BDDate dt2) {
        if (mYear != dt2.mYear) return false;
        if (mMonth != dt2.mMonth) return false;
        return mDay == dt2.mDay;
    }

    /**
     * Seconds and milliseconds are ignored, so 10:15:00 and 10:15:59 on the same day match.
     */
    public boolean isSameDateTimeMin(BDDate dt2) {
        if (mYear != dt2.mYear) return false;
        if (mMonth != dt2.mMonth) return false;
        if (mDay != dt2.mDay) return false;
        if (mHourOfDay != dt2.mHourOfDay) return false;
        return mMinute == dt2.mMinute;
    }

    public int getLastDayOfMonth() {
        // Depends on the month and on leap years. For example, February 2016 gives 29 and February
        // 2017 gives 28.
        return mCal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public int compare(Calendar cal) {
        // Negative when this instance is earlier than cal, positive when it is later.
        return mCal.getTime().compareTo(cal.getTime());
    }

    public int compareToNow() {
        BDDate dt = new BDDate();
        // The gap is this minus now, truncated to whole seconds, so anything less than a second
        // away counts as equal (0).
        final int diffSec = differenceSeconds(dt);
        return diffSec > 0 ? 1 : diffSec == 0 ? 0 : -1;
    }

    public void transferDays(final int days) {
        mCal.add(Calendar.DATE, days);
        setDateComponent();
    }

    public void transferDays(final int days, final int hours, final int mins) {
        // The three adds run in order, and each one normalises the calendar before the next.
        mCal.add(Calendar.DATE, days);
        mCal.add(Calendar.HOUR_OF_DAY, hours);
        mCal.add(Calendar.MINUTE, mins);

        setDateComponent();
    }

    public int differenceDays(BDDate dtTo) {
        // The gap is this minus dtTo, truncated toward zero. For example, 47 hours gives 1 and -47
        // hours gives -1. A 23-hour daylight saving day gives 0.
        return (int) ((mCal.getTimeInMillis() - dtTo.getCalendar().getTimeInMillis()) / (24 * 60 * 60 * 1000));
    }

    public int differenceDays(Calendar calTo) {
        return (int) ((mCal.getTimeInMillis() - calTo.getTimeInMillis()) / (24 * 60 * 60 * 1000));
    }

    // based on Calendar. time data will not be considered
    public int differenceDaysOnly(BDDate dtTo) {
        Calendar calFrom = null;
        Calendar calTo = null;

        try {
            // calFrom comes from dtTo and calTo from this instance, so the result is this minus
            // dtTo in calendar days.
            calFrom = (Calendar) dtTo.getCalendar().clone();
            calFrom.set(calFrom.get(Calendar.YEAR), calFrom.get(Calendar.MONTH), calFrom.get(Calendar.DATE), 0, 0, 0);
            calFrom.set(Calendar.HOUR_OF_DAY, 0);
            calFrom.set(Calendar.MINUTE, 0);
            calFrom.set(Calendar.SECOND, 0);
            // set(y, m, d, 0, 0, 0) leaves milliseconds alone, so they are cleared separately to
            // get an exact midnight.
            calFrom.set(Calendar.MILLISECOND, 0);

            calTo = (Calendar) mCal.clone();
            calTo.set(calTo.get(Calendar.YEAR), calTo.get(Calendar.MONTH), calTo.get(Calendar.DATE), 0, 0, 0);
            calTo.set(Calendar.HOUR_OF_DAY, 0);
            calTo.set(Calendar.MINUTE, 0);
            calTo.set(Calendar.SECOND, 0);
            calTo.set(Calendar.MILLISECOND, 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // If dtTo or its calendar is null, the caught NullPointerException leaves calFrom null,
        // and 500 is returned instead of a day count.
        if (calFrom == null || calTo == null)
            return 500;

        // Rounded, so a day made 23 or 25 hours long by a daylight saving change still counts as one.
        return (int) Math.round((calTo.getTimeInMillis() - calFrom.getTimeInMillis()) / 1000.0 / 60 / 60 / 24);
    }

    public int differenceDaysOnlyAbs(BDDate dt2) {
        return Math.abs(differenceDaysOnly(dt2));
    }

    public int differenceDaysOnlyToday() {
        // Positive when this date falls on a later calendar day than today.
        return differenceDaysOnly(new BDDate());
    }

    public int differenceHours(BDDate dtTo) {
        return differenceHours(dtTo.getCalendar());
    }

    public int differenceHours(Calendar calTo) {
        // Whole hours of this minus calTo, truncated toward zero. differenceMinutes and
        // differenceSeconds work the same way in their own units.
        return (int) ((mCal.getTimeInMillis() - calTo.getTimeInMillis()) / (60 * 60 * 1000));
    }

    public int differenceMinutes(Calendar calTo) {
        return (int) ((mCal.getTimeInMillis() - calTo.getTimeInMillis()) / (60 * 1000));
    }

    public int differenceMinutes(BDDate dtTo) {
        return differenceMinutes(dtTo.getCalendar());
    }

    public int differenceSeconds(Calendar calTo) {
        return (int) ((mCal.getTimeInMillis() - calTo.getTimeInMillis()) / 1000);
    }

    public int differenceSecondsTimeOnly(BDDate dtTo) {
        Calendar calFrom = (Calendar) mCal.clone();
        Calendar calTo = (Calendar) dtTo.getCalendar().clone();

        // Both clones are moved to the same date (Calendar month 1 is February), so only the time
        // of day and milliseconds differ. For example, 10:00:30 and 09:59:00 give 90.
        calFrom.set(1900, 1, 1);
        calTo.set(1900, 1, 1);

        return (int) ((calFrom.getTimeInMillis() - calTo.getTimeInMillis()) / 1000);
    }

    public int differenceSeconds(BDDate dtTo) {
        return differenceSeconds(dtTo.getCalendar());
    }

    public int differenceDaysToday() {
        // These "Today" variants measure from the current moment. They are positive when this
        // instance lies in the future.
        return differenceDays(Calendar.getInstance());
    }

    public int differenceHoursToday() {
        return differenceHours(Calendar.getInstance());
    }

    public int differenceMinutesToday() {
        return differenceMinutes(Calendar.getInstance());
    }

    public int differenceSecondsToday() {
        return differenceSeconds(Calendar.getInstance());
    }

    public void setDate(int year, int month, int day) {
        // The month goes straight to Calendar, so here it is 0-based, unlike in the constructors.
        mCal.set(year, month, day);
        setDateComponent();
    }

    public void setDate(Calendar cal) {
        mCal = cal;
        setDateComponent();
    }

    public void setYear(int year) {
        mCal.set(Calendar.YEAR, year);
        setDateComponent();
    }

    public void setMonth(int month) {
        // Also 0-based: 0 is January.
        mCal.set(Calendar.MONTH, month);
        setDateComponent();
    }

    public void setDay(int day) {
        mCal.set(Calendar.DATE, day);
        setDateComponent();
    }

    public void setTime(int hourOfDay, int minute) {
        mCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        // Seconds and milliseconds are kept. The three-argument overload sets seconds and clears
        // milliseconds.
        mCal.set(Calendar.MINUTE, minute);

        setDateComponent();
    }

    public void setTime(int hourOfDay, int minute, int second) {
        mCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mCal.set(Calendar.MINUTE, minute);
        mCal.set(Calendar.SECOND, second);
        mCal.set(Calendar.MILLISECOND, 0);

        setDateComponent();
    }

    public void setHour(int hourOfDay) {
        mCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        setDateComponent();
    }

    public void setMinute(int minute) {
        mCal.set(Calendar.MINUTE, minute);
        setDateComponent();
    }

    public void setSecond(int second) {
        mCal.set(Calendar.SECOND, second);
        setDateComponent();
    }

    public void setTimeInMillis(long milliseconds) {
        mCal.setTimeInMillis(milliseconds);
        setDateComponent();
    }

    public long getTimeInMillis() {
        return mCal.getTimeInMillis();
    }

    public void setTimeInSeconds(long seconds) {
        // Seconds are turned into epoch milliseconds before setting.
        mCal.setTimeInMillis(seconds * 1000);
        setDateComponent();
    }

    public boolean isAm() {
        // Reads the cached hour, so hours 0 to 11 count as morning.
        return mHourOfDay < 12;
    }

    public void add(int field, int amount) {
        // field is any Calendar field constant, and the amount may be negative.
        mCal.add(field, amount);
        setDateComponent();
    }

    public void addYears(int amount) {
        mCal.add(Calendar.YEAR, amount);
        setDateComponent();
    }

    public void addMonths(int amount) {
        mCal.add(Calendar.MONTH, amount);
        setDateComponent();
    }

    public void addDays(int amount) {
        // Adding to DAY_OF_YEAR carries into the next or previous year, like adding to DATE.
        mCal.add(Calendar.DAY_OF_YEAR, amount);
        setDateComponent();
    }

    public void addHours(int amount) {
        mCal.add(Calendar.HOUR_OF_DAY, amount);
        setDateComponent();
    }

    public void addMinutes(int amount) {
        mCal.add(Calendar.MINUTE, amount);
        setDateComponent();
    }

    public void addSeconds(int amount) {
        mCal.add(Calendar.SECOND, amount);
        setDateComponent();
    }

    public int getDaysForNextAnniversary(BDDate dtCurr) {
        // Both dates are cloned and moved to midnight in 1970, so only month and day count. Since
        // 1970 is not a leap year, 29 February rolls to 1 March.
        BDDate dtSet = dtCurr.clone();
        BDDate dt = this.clone();
        dtSet.setYear(1970);
        dtSet.setTime(0, 0, 0);

        dt.setYear(1970);
        dt.setTime(0, 0, 0);

        // This is dtCurr's day minus this one's. If it is positive, it is returned. Otherwise the
        // result is 365 minus the reverse gap. For example, this March 1 with dtCurr March 5 gives
        // 4, March 10 with March 5 gives 360, and the same day gives 365.
        int result = dtSet.differenceDaysOnly(dt);
        if (result > 0) {
            return result;
        } else {
            return 365 - dt.differenceDaysOnly(dtSet);
        }
    }

    public String getDDay() {
        BDDate dtToday = new BDDate();
        // The calendar-day gap from now to this date, positive when the date lies ahead.
        final int sysDays = differenceDaysOnly(dtToday);

        if (sysDays == 0) { // Today
            final int secondRemaining = differenceSeconds(dtToday);
            if (secondRemaining < 0) { // Too late
                return "D-0";
            }

            if (differenceHours(dtToday) < 1) { // Remaining is under one hour
                final int minuteRemaining = differenceMinutes(dtToday);
                if (minuteRemaining / 60 < 1) {
                    // Shows minutes and seconds left. For example, 25 minutes 10 seconds remaining
                    // gives "25:10".
                    return String.format("%02d:%02d", minuteRemaining, secondRemaining % 60);
                } else {
                    return format("HH:mm");
                }
            }

            // Later today but an hour or more away: the target's own clock time is shown.
            return format("HH:mm");
        } else if (sysDays > 0) {
            // A date three calendar days ahead gives "D-3". Any past day gives "D-0".
            return "D-" + sysDays;
        } else {
            return "D-0";
        }
    }

    public String getHumanReadable() {
        BDDate today = new BDDate();
        int diffSec = differenceSeconds(today);
        // A gap of exactly zero seconds counts as the past, so it reads "Just now".
        boolean isPast = diffSec <= 0;

        if (isPast) {
            diffSec = Math.abs(diffSec);
            if (diffSec < 60) { return "Just now"; }

            int diffMin = diffSec / 60;
            if (diffMin < 60) { return diffMin + " min ago"; }

            int diffHour = diffMin / 60;
            if (diffHour < 24)
                return diffHour + " hr(s) ago";

            // The day gap is negative for past dates, so its absolute value is used. For example,
            // now 2017-08-22 10:00 and this 2017-08-21 02:00 are 32 hours apart but one calendar
            // day, so "Yesterday".
            int diffDays = Math.abs(differenceDaysOnly(today));
            if (diffDays == 1)
                return "Yesterday";
            else if (2 <= diffDays && diffDays <= 7)
                return diffDays + " days ago";
        } else {
            if (diffSec < 60) {
                return "Within a minute";
            }

            int diffMin = diffSec / 60;
            if (diffMin < 60) {
                return diffMin + " min later";
            }

            int diffHour = diffMin / 60;
            if (diffHour < 24)
                return diffHour + " hr(s) later";

            int diffDays = differenceDaysOnly(today);

            if (diffDays == 1)
                return "Tomorrow";
            else if (2 <= diffDays && diffDays <= 7)
                return diffDays + " days later";
        }

        // Dates more than seven calendar days away, or a same-or-next-day gap that passed the hour
        // checks, fall through to a plain date, with the year only when it differs from now.
        if (mYear == today.mYear)
            return format("dd MMM");

        return format("dd MMM, yyyy");
    }

    /**
     * @param style DateFormat.SHORT (8/22/17), MEDIUM (Aug 22, 2017), LONG (August 22, 2017), FULL (Tuesday, August 22, 2017)
     */
    public static String getSystemDate(BDDate date, int style) {
        return DateFormat.getDateInstance(style).format(date.getTime());
    }

    /**
     * @param style DateFormat.SHORT (8/22/17), MEDIUM (Aug 22, 2017), LONG (August 22, 2017), FULL (Tuesday, August 22, 2017)
     */
    public static String getSystemDate(BDDate date, int style, Locale locale) {
        return DateFormat.getDateInstance(style, locale).format(date.getTime());
    }

    public static String getSystemDate(BDDate date) {
        // The no-argument getDateInstance uses the DEFAULT style, which is MEDIUM, in the default
        // locale.
        return DateFormat.getDateInstance().format(date.getTime());
    }

    public static String getSystemDate(BDDate date, Locale locale) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date.getTime());
    }

    public static String getSystemWeek(BDDate date, boolean isShortVersion) {
        // "E" gives the abbreviated weekday and "EEEE" the full name, both in the default locale.
        return new SimpleDateFormat(isShortVersion ? "E" : "EEEE").format(date.getTime());
    }

    public static String getSystemWeek(BDDate date, boolean isShortVersion, Locale locale) {
        return new SimpleDateFormat(isShortVersion ? "E" : "EEEE", locale).format(date.getTime());
    }

    public static boolean is24HourFormat(Context context) {
        // Reads the user's 12 or 24 hour clock setting on the Android device.
        return android.text.format.DateFormat.is24HourFormat(context);
    }

    public static String getSystemTime(BDDate date, int style) { // DateFormat.SHORT/MEDIUM/LONG
        // getTimeInstance is DateFormat's static factory, reached here through SimpleDateFormat.
        return SimpleDateFormat.getTimeInstance(style).format(date.getTime());
    }

    public static String getSystemTime(BDDate date, int style, Locale locale) { // DateFormat.SHORT/MEDIUM/LONG
        return SimpleDateFormat.getTimeInstance(style, locale).format(date.getTime());
    }

    public static String getSystemTime(BDDate date) {
        return SimpleDateFormat.getTimeInstance().format(date.getTime());
    }

    public static String getSystemTime(BDDate date, Locale locale) { // MEDIUM style
        return SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM, locale).format(date.getTime());
    }

    /**
     * Get system defined date format order.
     */
    public static int[] getSystemDateFormatOrder(Context context) {
        Calendar cal = Calendar.getInstance();
        // The sample prints year 2000, month 3 and day 4.
        cal.set(2000, Calendar.MARCH, 4);

        final String strSysDate = android.text.format.DateFormat.getDateFormat(context.getApplicationContext())
                .format(cal.getTime())
                .trim();

        // If splitting on "/" gives fewer than two tokens, the date is split on "." instead. For
        // example, "04.03.2000" gives 4, 3 and 2000, which leads to {2, 1, 0}.
        String strToken[] = strSysDate.split("/");
        if (strToken.length <= 1)
            strToken = strSysDate.split("\\.");

        try {
            final int n0 = Integer.parseInt(strToken[0]);
            final int n1 = Integer.parseInt(strToken[1]);
            // the third token only has to be numeric
            Integer.parseInt(strToken[2]);

            if (n0 == 2000) {
                if (n1 == 3) {
                    return new int[] {0, 1, 2};
                }

                return new int[] {0, 2, 1};
            } else if (n0 == 3) {
                if (n1 == 2000) {
                    return new int[] {1, 0, 2};
                }

                return new int[] {2, 0, 1};
            } else if (n0 == 4) {
                if (n1 == 2000) {
                    return new int[] {1, 2, 0};
                }

                return new int[] {2, 1, 0};
            }

            // The first token matched none of 2000, 3 or 4, for example a two-digit year "00", so
            // year-month-day is assumed.
            return new int[] {0, 1, 2};
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        // Reached only when a token is not a number or there are fewer than three. contains() also
        // matches these codes inside longer language strings.
        String currLang = BDSystem.getCurrentLang();

        // Korean, Japanese and Chinese fall back to year-month-day. All others fall back to
        // month-day-year.
        if (currLang.contains("ko") || currLang.contains("ja") || currLang.contains("zh")) {
            return new int[] {0, 1, 2};
        }

        return new int[] {2, 0, 1};
    }

    public void roundUpMinutes(int minsTo) {
        // minsTo is clamped to at most 60, and 0 or negative becomes 30.
        if (minsTo > 60) minsTo = 60;
        else if (minsTo <= 0) minsTo = 30;
        final int minsOver = mMinute % minsTo;
        // The gap to the next multiple is always added. For example, minute 47 with 15 adds 13,
        // and minute 45 adds a full 15. Seconds are left unchanged.
        final int minsPadding = minsTo - minsOver;
        addMinutes(minsPadding);
    }
}
