/*
 * Converts timestamps between the server's UTC "yyyy-MM-dd HH:mm:ss" strings, local display
 * strings and Date values, and builds relative labels such as "3 days" or "09:15 yesterday". One
 * static SimpleDateFormat is shared by the server, local and UTC conversions, and each method sets
 * its time zone just before use, so the zone left behind depends on the last call. Relative-time
 * work goes through Joda-Time, which parses the same pattern pinned to UTC. Failed parses give
 * null, "" or a fallback value rather than propagating, except in getIntervalFormatted.
 */
package com.ic.helper;

import com.ic.R;
import com.ic.objects.MediaObject;
import com.ic.util.AppUtil;
import com.ic.util.L;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Interval;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class HelperTime {

  private static final String HH_MM_DD_MM_YY = "HH:mm dd.MM.yy";
  private static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

  /**
   * Shared between UTC and local conversions; its zone is switched per call rather than fixed.
   */
  private static SimpleDateFormat serverDateFormat = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS, Locale.US);
  private static SimpleDateFormat mediaDateFormat = new SimpleDateFormat(HH_MM_DD_MM_YY, Locale.US);
  /**
   * "K" is the 0 to 11 hour with no AM/PM marker, so 13:05 prints as "1:05".
   */
  private static SimpleDateFormat intervalFromDateFormat = new SimpleDateFormat("K:mm", Locale.US);

  /**
   * Returns "" when the string cannot be parsed.
   */
  public static String convertServerDateToLocal(String serverDate) {
    Date date = parseServerDate(serverDate);
    return date == null ? "" : convertDateToLocalString(date);
  }

  /**
   * Any exception, including a parse failure or a null input, is logged and gives null.
   */
  public static Date parseServerDate(String serverDate) {
    Date date = null;
    serverDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      date = serverDateFormat.parse(serverDate);
    } catch (Exception e) {
      L.e(e);
    }
    return date;
  }

  /**
   * Round-trips the Date through a UTC string so Joda sees the same instant without milliseconds.
   * The first unit with a positive count wins: ten days ago has 0 months and 1 week, giving "1
   * weeks". Anything under a minute, and any future date, gives "today".
   */
  public static String getIntervalFormatted(Date date) {

    String dateString = convertDateToUTCString(date);

    DateTime start = convertJodaServerDate(dateString);

    String resultString;
    DateTime end = new DateTime();
    end.withZone(DateTimeZone.UTC);

    // getMonths
    Months monthsBetween = Months.monthsBetween(start, end);
    if (monthsBetween.getMonths() > 0) {
      resultString = monthsBetween.getMonths() + " months";
    } else {
      //get weeks
      Weeks weeksBetween = Weeks.weeksBetween(start, end);
      if (weeksBetween.getWeeks() > 0) {
        resultString = weeksBetween.getWeeks() + " weeks";
      } else {
        // get days
        Days daysBetween = Days.daysBetween(start, end);
        if (daysBetween.getDays() > 0) {
          resultString = daysBetween.getDays() + " days";
        } else {
          // get hours
          Hours hoursBetween = Hours.hoursBetween(start, end);
          if (hoursBetween.getHours() > 0) {
            resultString = hoursBetween.getHours() + " hours";
          } else {
            //get minutes
            Minutes minutesBetween = Minutes.minutesBetween(start, end);
            if (minutesBetween.getMinutes() > 0) {
              resultString = minutesBetween.getMinutes() + " minutes";
            } else {
              resultString = "today";
            }
          }
        }
      }
    }
    return resultString;
  }

  private static DateTime convertJodaServerDate(String serverDateString) {
    DateTimeFormatter formatter = DateTimeFormat.forPattern(YYYY_MM_DD_HH_MM_SS);
    return formatter.withZone(DateTimeZone.UTC).parseDateTime(serverDateString);
  }

  /**
   * Unlike parseServerDate, this catches only ParseException, so a null input throws.
   */
  public static Date parseLocalDate(String localDate) {
    Date date = null;
    serverDateFormat.setTimeZone(TimeZone.getDefault());
    try {
      date = serverDateFormat.parse(localDate);
    } catch (ParseException e) {
      L.e(e);
    }
    return date;

  }

  public static String convertDateToLocalString(Date date) {
    serverDateFormat.setTimeZone(TimeZone.getDefault());
    return serverDateFormat.format(date);
  }

  public static String convertDateToMediaString(Date date) {
    mediaDateFormat.setTimeZone(TimeZone.getDefault());
    return mediaDateFormat.format(date);
  }

  public static String convertDateToUTCString(Date date) {
    serverDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    return serverDateFormat.format(date);
  }

  /**
   * From 13:05 to 14:30 gives "1:05 - 2:30" plus the short zone name, picking the daylight or
   * standard name from the start time. Any failure, such as an unparseable input giving format a
   * null, leaves the result empty.
   */
  public static String getTimeIntervalForRequestFormatted(String dateFromString, String dateToString) {

    String formattedInterval = "";
    try {
      formattedInterval = intervalFromDateFormat.format(parseLocalDate(dateFromString)) +
              " - " + intervalFromDateFormat.format(parseLocalDate(dateToString)) + " " +
              TimeZone.getDefault().getDisplayName(TimeZone.getDefault().inDaylightTime(parseLocalDate(dateFromString)),
                      TimeZone.SHORT);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return formattedInterval;
  }

  /**
   * Both strings are parsed in whatever zone serverDateFormat last had, which leaves the
   * difference unchanged except across a daylight-saving shift. Any failure returns the default
   * request time resource instead.
   */
  public static int getDiffMinutes(String fromDateString, String toDateString) {

    int diffInMinutes;

    try {
      Date dateFrom = serverDateFormat.parse(fromDateString);
      Date dateTo = serverDateFormat.parse(toDateString);

      diffInMinutes = getDiffMinutes(dateFrom, dateTo);

    } catch (Exception e) {
      diffInMinutes = AppUtil.getIntegerRes(R.integer.default_request_time);
    }
    return diffInMinutes;
  }

  public static int getDiffMinutes(Date from, Date to) {
    long diff = to.getTime() - from.getTime();
    // Truncates toward zero: 90,500 ms is about 1.51 minutes and gives 1. It is negative when to
    // is before from.
    return (int) (diff / (60 * 1000D));
  }

  public static Date getCurrentDate() {
    return new Date();
  }

  /**
   * Uses the default-zone Calendar; negative minutes move the date back.
   */
  public static Date addMinutes(Date date, int minutes) {

    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.add(Calendar.MINUTE, minutes);
    return calendar.getTime();
  }

  /**
   * A request stamped at 09:15 local time on the previous day prints "09:15 yesterday".
   */
  public static String formatWhenRequestCreated(String dateStr) {
    DateTime date = convertJodaServerDate(dateStr);
    DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm");
    fmt = fmt.withZone(DateTimeZone.getDefault());

    // Only the day before today is " yesterday"; any other day, older or future, gets its date.
    return fmt.print(date) + (isToday(date) ? " today" : isToday(date.plusDays(1)) ? " yesterday"
            : " " + DateTimeFormat.forPattern("dd.MM.yy").withZone(DateTimeZone.getDefault()).print(date));
  }

  /**
   * The interval runs from local midnight for one day and excludes its end, so the next midnight
   * is not today.
   */
  private static boolean isToday(DateTime date) {
    Interval today = new Interval(DateTime.now().withTimeAtStartOfDay(), Days.ONE);
    return today.contains(date);
  }

  /**
   * Returns "" for an unparseable timestamp.
   */
  public static CharSequence getMediaTimestamp(String timestamp) {
    Date date = parseServerDate(timestamp);
    return date == null ? "" : convertDateToMediaString(date);
  }

  public static void sortMedias(ArrayList<MediaObject> mediaList) {

    // newest first
    Collections.sort(mediaList, new Comparator<MediaObject>() {
      @Override
      public int compare(MediaObject first, MediaObject second) {
        // Second is compared to first to reverse the order; entries whose time cannot be parsed
        // get the epoch through getDateOrOldDate and so sort last.
        return getDateOrOldDate(second.time).compareTo(getDateOrOldDate(first.time));
      }
    });
  }

  /**
   * Falls back to the epoch (0 ms) so that callers always get a comparable Date.
   */
  public static Date getDateOrOldDate(String dateStr) {
    Date date = parseServerDate(dateStr);
    if (date == null) {
      date = new Date(0);
    }
    return date;
  }

}
