/*
 * Converts between date strings, Date objects and epoch milliseconds using SimpleDateFormat
 * patterns, and renders elapsed or remaining time as Chinese relative phrases or zero-padded clock
 * strings. The parsing helpers getDate and stringToLong turn failures into null or 0 instead of
 * throwing. The display methods showDetail, showVisitDate and showFleaMarketEndDate rely on that,
 * so an unparseable input lands in their ended or expired branch. Each call builds its own
 * SimpleDateFormat, so no formatter is shared; weekArray is the only shared state.
 */
package com.alvinia.util;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.format.Time;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeUtil {

	public static final String CURRENT_TIME = "yyyy年MM月dd日 HH:mm";
	public static final String UNSIGNED_YYMMDDHHMMSS = "yyyyMMdd HH:mm:ss";
	public static final String UNSIGNED_YYMMDDHHMM = "yyyyMMdd HH:mm";
	public static final String UNSIGNED_YYMMDD = "yyyyMMdd";
	public static final String UNSIGNED_MMDD = "MMdd";
	public static final String SLASH_YYMMDDHHMMSS = "yyyy/MM/dd HH:mm:ss";
	public static final String SLASH_YYMMDDHHMM = "yyyy/MM/dd HH:mm";
	public static final String SLASH_YYMMDD = "yyyy/MM/dd";
	public static final String SLASH_MMDD = "MM/dd";
	public static final String DOT_YYMMDDHHMMSS = "yyyy.MM.dd HH:mm:ss";
	public static final String DOT_YYMMDDHHMM = "yyyy.MM.dd HH:mm";
	public static final String DOT_YYMMDD = "yyyy.MM.dd";
	public static final String DOT_MMDD = "MM.dd";
	public static final String UNSIGNED_HHMMSS = "HH:mm:ss";
	public static final String MINUS_YYMMDDHHMMSS = "yyyy-MM-dd HH:mm:ss";
	public static final String MINUS_YYMMDDHHMM = "yyyy-MM-dd HH:mm";
	public static final String MINUS_YYMMDD = "yyyy-MM-dd";
	public static final String DOT_HHMM = "HH:mm";
	/**
	 * Matches a yyyy-MM-dd string only when it is a real calendar day. Year 0000 is rejected, days
	 * 29 and 30 are allowed in every month but February, and 31 only in the long months. February
	 * 29 is accepted only when the last two year digits are a non-zero multiple of 4, or the year
	 * is a multiple of 400.
	 */
	public static final String DATE_MATCH = "^(?:(?!0000)[0-9]{4}-(?:(?:0[1-9]|1[0-2])-(?:0[1-9]|1[0-9]|2[0-8])|(?:0[13-9]|1[0-2])-(?:29|30)|(?:0[13578]|1[02])-31)|(?:[0-9]{2}(?:0[48]|[2468][048]|[13579][26])|(?:0[48]|[2468][048]|[13579][26])00)-02-29)$";
	public static final String TAG = "TimeUtils";
	/**
	 * Index 0 is Sunday; the array is public and non-final, so a write to it changes every weekday
	 * label produced here.
	 */
	public static String[] weekArray = {"星期天", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

	/**
	 * Returns null instead of throwing when strDate does not match strFormat; showVisitDate and
	 * getOtherDay test for that null.
	 */
	public static Date getDate(String strFormat, String strDate) {
		Date date = null;
		SimpleDateFormat format = new SimpleDateFormat(strFormat);
		try {
			date = format.parse(strDate);
		} catch (Exception pe) {

		}
		return date;
	}

	public static String getDateBefore(Date d, int day) {
		Calendar now = Calendar.getInstance();
		now.setTime(d);
		// Calendar is lenient by default, so a day below 1 rolls back into the previous month or
		// year rather than failing.
		now.set(Calendar.DATE, now.get(Calendar.DATE) - day);
		return getDateFromDate("yyyy-MM-dd", now.getTime());
	}

	public static String getDateFromString(String strFormat, String strDate) {
		String str = null;
		SimpleDateFormat df = null;
		try {
			df = new SimpleDateFormat(strFormat);
			// Parsing and then formatting with the same pattern normalizes the text, so with
			// "yyyy-MM-dd" a one-digit day comes back padded to two digits; any failure leaves str
			// null.
			str = df.format(Long.valueOf(df.parse(strDate).getTime()));
		} catch (Exception pe) {

		}
		return str;
	}

	public static String getDateFromLong(String strFormat, long strDate) {
		String str = null;
		SimpleDateFormat df = null;
		try {
			df = new SimpleDateFormat(strFormat);
			// The millisecond value is formatted in the device's default time zone; an invalid
			// pattern makes the constructor throw, which is caught and gives null.
			str = df.format(Long.valueOf(strDate));
		} catch (Exception pe) {

		}
		return str;
	}

	public static String getTimeFromCreateDate(long strDate) {
		Log.d(TAG, "strDate == " + strDate);
		Log.d(TAG, "System.currentTimeMillis() == " + System.currentTimeMillis());
		String timeStr = "";
		if (strDate > 0) {
			// Example: a timestamp 7,200,000 ms ago gives 7200 s, then 120 min, then 2 h, so
			// "2小时之前". The strict > tests mean exactly 60 seconds still reads "60秒之前". A strDate
			// of 0 or below returns "".
			long timeDiffSeconds = (System.currentTimeMillis() - strDate) / 1000;
			timeStr = timeDiffSeconds + "秒之前";
			if (timeDiffSeconds > 60) {
				long timeDiffMinutes = timeDiffSeconds / 60;
				timeStr = timeDiffMinutes + "分钟之前";
				if (timeDiffMinutes > 60) {
					long timeDiffHours = timeDiffMinutes / 60;
					timeStr = timeDiffHours + "小时之前";
					if (timeDiffHours > 24) {
						long timeDiffDays = timeDiffHours / 24;
						timeStr = timeDiffDays + "天之前";
					}
				}
			}
		}
		return timeStr;
	}

	public static String getTimeToStartDate(long strDate) {
		Log.d(TAG, "strDate == " + strDate);
		Log.d(TAG, "System.currentTimeMillis() == " + System.currentTimeMillis());
		String timeStr = "";
		String headStr = "离课堂开始时间还有";
		if (strDate > 0) {
			// Counts down to strDate rather than up from it, with the same cascade: 90,000 s ahead
			// becomes 1500 min, then 25 h, then 1 day.
			long timeDiffSeconds = (strDate - System.currentTimeMillis()) / 1000;
			timeStr = headStr + timeDiffSeconds + "秒";
			if (timeDiffSeconds > 60) {
				long timeDiffMinutes = timeDiffSeconds / 60;
				timeStr = headStr + timeDiffMinutes + "分钟";
				if (timeDiffMinutes > 60) {
					long timeDiffHours = timeDiffMinutes / 60;
					timeStr = headStr + timeDiffHours + "小时";
					if (timeDiffHours > 24) {
						long timeDiffDays = timeDiffHours / 24;
						timeStr = headStr + timeDiffDays + "天";
					}
				}
			}
		}
		return timeStr;
	}

	public static String getDateFromDate(String strFormat, Date date) {
		SimpleDateFormat dateformat = new SimpleDateFormat(strFormat);
		return dateformat.format(date);
	}

	public static String getDateFromDateSpit(Date date) {
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String time = "";
		// The pattern always contains a space, so the split yields two parts: the date on one line
		// and HH:mm on the next.
		if (dateformat.format(date).indexOf(" ") != -1) {
			String times[] = dateformat.format(date).split(" ");
			time = times[0] + "\n" + times[1];
		}
		return time;
	}

	public static String getTimeStr(long interval) {
		String timeStr = null;

		// Below one minute only seconds are computed; below one hour, minutes and seconds;
		// otherwise hours, minutes and seconds, each padded to two digits. So 65,000 ms gives
		// "00:01:05" and 3,725,000 ms gives "01:02:05".
		if (interval < 60 * 1000) {
			String s = String.valueOf(interval / 1000);
			if (Integer.parseInt(s) < 10) {
				s = "0" + s;
			}
			timeStr = "00:00:" + s;
		} else if (interval < 60 * 60 * 1000) {
			String m = String.valueOf(interval / (60 * 1000));

			String s = String.valueOf((interval % (60 * 1000)) / 1000);
			if (Integer.parseInt(m) < 10) {
				m = "0" + m;
			}
			if (Integer.parseInt(s) < 10) {
				s = "0" + s;
			}
			timeStr = "00:" + m + ":" + s;
		} else {
			String h = String.valueOf(interval / (60 * 60 * 1000));
			String m = String.valueOf((interval % (60 * 60 * 1000)) / (60 * 1000));
			String s = String.valueOf(((interval % (60 * 60 * 1000)) % (60 * 1000)) / 1000);
			if (Integer.parseInt(h) < 10) {
				h = "0" + h;
			}
			if (Integer.parseInt(m) < 10) {
				m = "0" + m;
			}
			if (Integer.parseInt(s) < 10) {
				s = "0" + s;
			}
			timeStr = h + ":" + m + ":" + s;
		}

		return timeStr;
	}

	public static String getTimeStrMMSS(long interval) {
		String timeStr = null;
		if (interval < 60 * 1000) {
			String s = String.valueOf(interval / 1000);
			if (Integer.parseInt(s) < 10) {
				s = "0" + s;
			}
			timeStr = "00:" + s;
		} else {
			// Minutes are not wrapped at 60, so 3,725,000 ms gives "62:05".
			String m = String.valueOf(interval / (60 * 1000));

			String s = String.valueOf((interval % (60 * 1000)) / 1000);
			if (Integer.parseInt(m) < 10) {
				m = "0" + m;
			}
			if (Integer.parseInt(s) < 10) {
				s = "0" + s;
			}
			timeStr = m + ":" + s;

		}

		return timeStr;
	}

	public static String getTimeYYYYMMDD(String time) {
		// Keeps the text before the first "T", the date part of an ISO-style timestamp; without a
		// "T", indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
		return time.substring(0, time.indexOf("T"));
	}

	public static String getWeek(Context context) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives the
		// weekArray index.
		int wek = cal.get(Calendar.DAY_OF_WEEK) - 1;
		return weekArray[wek];
	}

	public static String getWeekDay(int week) {
		int mondayPlus;
		Calendar cd = Calendar.getInstance();
		// 获得今天是一周的第几天，星期日是第一天，星期一是第二天......
		int currentDay = cd.get(Calendar.DAY_OF_WEEK);
		// mondayPlus is the offset from today back to this week's Monday, with Sunday counted as
		// the last day of the week: on Wednesday (4) it is -2, and on Sunday it is -6.
		if (currentDay == 1) {
			mondayPlus = -6;
		} else {
			mondayPlus = 2 - currentDay;
		}
		GregorianCalendar currentDate = new GregorianCalendar();
		// Adding week moves on from that Monday, so week 0 is Monday and week 6 is Sunday. The
		// label index (week + 1) % 7 follows the same mapping, e.g. week 6 gives index 0, Sunday.
		currentDate.add(GregorianCalendar.DATE, mondayPlus + week);
		Date monday = currentDate.getTime();
		SimpleDateFormat dateformat = new SimpleDateFormat("MM/dd");
		String preMonday = dateformat.format(monday);
		return weekArray[(week + 1) % 7] + "\n" + preMonday;
	}

	public static String getNowTime() {
		Time time = new Time();
		time.setToNow();

		int hour = time.hour;
		int minute = time.minute;
		String hourTemp;
		// Hours above 12 are reduced by 12, so 14:05 gives "PM 2:05"; only the minute is
		// zero-padded, not the hour.
		if (hour > 12) {
			hour -= 12;
			hourTemp = "PM " + hour;
		} else {
			hourTemp = "AM " + hour;
		}
		String minuteTemp;
		if (minute < 10) {
			minuteTemp = "0" + minute;
		} else {
			minuteTemp = String.valueOf(minute);
		}

		return hourTemp + ":" + minuteTemp;
	}

	public static String getDateWeen(long between) {
		// Minutes and seconds come from subtracting the larger units rather than using %. For
		// 3,725,000 ms, hour is 1, min is 62 - 60 = 2 and s is 3725 - 3600 - 120 = 5, giving
		// "01:02:05". Hours are not wrapped at 24.
		long hour = between / (60 * 60 * 1000);
		long min = between / (60 * 1000) - hour * 60;
		long s = between / 1000 - hour * 60 * 60 - min * 60;

		String hourStr, minStr, second;

		if (hour < 10) {
			hourStr = "0" + hour;
		} else {
			hourStr = String.valueOf(hour);
		}

		if (min < 10) {
			minStr = "0" + min;
		} else {
			minStr = String.valueOf(min);
		}

		if (s < 10) {
			second = "0" + s;
		} else {
			second = String.valueOf(s);
		}
		return hourStr + ":" + minStr + ":" + second;
	}

	/**
	 * 字符串转换成时间戳
	 *
	 * @param strTime
	 * @param formatType
	 * @return
	 */
	public static long stringToLong(String strTime, String formatType) {
		Date date = null;
		try {
			date = stringToDate(strTime, formatType); // String类型转成date类型
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// A failed parse is logged and reported as 0, which callers compare with the current time
		// like any other timestamp.
		if (date == null) {
			return 0;
		} else {
			return date.getTime(); // date类型转成long类型
		}
	}

	/**
	 * Unlike stringToLong, a mismatch here propagates as ParseException to the caller.
	 */
	public static Date stringToDate(String strTime, String formatType) throws ParseException {
		SimpleDateFormat formatter = new SimpleDateFormat(formatType);
		return formatter.parse(strTime);
	}

	/**
	 * 活动时间状态的显示
	 *
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	public static Spanned showDetail(String startTime, String endTime) {
		Spanned s = null;
		if (StringUtil.isNullString(startTime) || StringUtil.isNullString(endTime)) {
			s = Html.fromHtml("<font color=#A3A3A3>活动时间不明确</font>");
		} else {
			// Both times must be yyyy-MM-dd HH:mm:ss; an unparseable value becomes 0, and an end
			// of 0 makes the activity read as ended.
			long start = stringToLong(startTime, MINUS_YYMMDDHHMMSS);
			long end = stringToLong(endTime, MINUS_YYMMDDHHMMSS);

			long now = System.currentTimeMillis();
			if (start > now) {
				long tempTime = start - now;
				// Example: 90,000,000 ms before the start gives day 1, hours 25 % 24 = 1 and min
				// 1500 % 60 = 0, shown as "1 天1 小时后开始". Minutes are shown only when under one hour
				// remains.
				long day = tempTime / (1000 * 24 * 3600);
				long hours = tempTime / (1000 * 3600) % 24;
				long min = tempTime / (1000 * 60) % 60;
				if (day > 0l) {
					s = Html.fromHtml("<font color=#E35528>" + day + "</font> 天<font color=#E35528>" + hours + "</font> 小时后开始");
				} else if (hours > 0l) {
					s = Html.fromHtml("<font color=#E35528>" + hours + "</font> 小时后开始");
				} else {
					s = Html.fromHtml("<font color=#E35528>" + min + "</font> 分钟后开始");
				}

			}
			// These checks run after the countdown branch and overwrite s, so a past end time wins
			// even when start is in the future. When no branch matches, as with start exactly
			// equal to now, s stays null.
			if (start < now && end > now) {
				s = Html.fromHtml("<font color=#A3A3A3>正在进行中...</font>");
			}
			if (end < now) {
				s = Html.fromHtml("<font color=#A3A3A3>活动已结束</font>");
			}
		}
		return s;
	}

	/**
	 * 显示访问日期三天后的过期时间
	 *
	 * @param startTime
	 * @return
	 */
	public static String showVisitDate(String startTime) {
		if (StringUtil.isNullString(startTime)) {
			return "";
		} else {
			Date date = null;
			// A space selects yyyy-MM-dd HH:mm, otherwise yyyy-MM-dd. A failed parse leaves date
			// null, getDateAfter passes the null on, start stays 0 and the result is "已过期".
			if (startTime.contains(" ")) {
				date = TimeUtil.getDate(TimeUtil.MINUS_YYMMDDHHMM, startTime);
			} else {
				date = TimeUtil.getDate(TimeUtil.MINUS_YYMMDD, startTime);
			}
			Date afterDate = getDateAfter(date, 3);
			long start = 0;
			if (afterDate != null) {
				start = afterDate.getTime();
			}
			long now = System.currentTimeMillis();
			if (start > now) {
				long tempTime = start - now;
				long day = tempTime / (1000 * 24 * 3600);
				long hours = tempTime / (1000 * 3600) % 24;
				long min = tempTime / (1000 * 60) % 60;
				if (day > 0l) {
					return (day + "天" + hours + "小时后过期");
				} else if (hours > 0l) {
					return hours + "小时后过期";
				} else {
					return min + "分钟后过期";
				}

			} else {
				return "已过期";
			}
		}
	}

	/**
	 * 跳蚤市场显示结束时间
	 *
	 * @param endTime
	 * @return
	 */
	public static String showFleaMarketEndDate(String endTime) {
		if (StringUtil.isNullString(endTime)) {
			return "";
		} else {
			// start holds the end time here; an unparseable string gives 0 and therefore "已结束".
			long start = stringToLong(endTime, MINUS_YYMMDDHHMMSS);
			long now = System.currentTimeMillis();
			if (start > now) {
				long tempTime = start - now;
				long day = tempTime / (1000 * 24 * 3600);
				long hours = tempTime / (1000 * 3600) % 24;
				long min = tempTime / (1000 * 60) % 60;
				if (day > 0l) {
					return (day + "天" + hours + "小时后结束");
				} else if (hours > 0l) {
					return hours + "小时后结束";
				} else {
					return min + "分钟后结束";
				}

			} else {
				return "已结束";
			}
		}
	}

	public static Date getDateAfter(Date d, int day) {
		// A null date is passed through as null rather than throwing, which showVisitDate depends
		// on.
		if (d == null) {
			return null;
		}
		Calendar now = Calendar.getInstance();
		now.setTime(d);
		// The lenient Calendar carries a day overflow into the next month or year.
		now.set(Calendar.DATE, now.get(Calendar.DATE) + day);
		return now.getTime();
	}

	/**
	 * 获取其他日期，根据传入的日期，获得相应的日期
	 *
	 * @param strDate
	 * @param type    1 ：前一天 其他:后一天
	 * @return
	 */
	public static String getOtherDay(String strDate, int type) {
		// Null, empty or unparseable input returns "". Type 1 steps back one day and any other
		// value steps forward one.
		Date date = StringUtil.isNullString(strDate) ? null : TimeUtil.getDate("yyyy-MM-dd", strDate);
		if (date == null) {
			return "";
		}
		Calendar now = Calendar.getInstance();
		now.setTime(date);
		if (type == 1) {
			now.set(Calendar.DATE, now.get(Calendar.DATE) - 1);
		} else {
			now.set(Calendar.DATE, now.get(Calendar.DATE) + 1);
		}

		return getDateFromDate("yyyy-MM-dd", now.getTime());
	}

}
