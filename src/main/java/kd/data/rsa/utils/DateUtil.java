package kd.data.rsa.utils;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {

    /**
     * 工具类不允许构建对象，需要私有构造函数
     */
    private DateUtil() {}

    /**
     * 获取当前日期
     *
     * @return 当前日期时间
     */
    public static Date getCurrentDate() {
        return new Date();
    }

    /**
     * 获取两个日期相差的自然天数（按默认时区的日期比较，忽略时分秒）
     *
     * @param from 开始日期
     * @param to   结束日期
     * @return 相差天数，结束日期早于开始日期时为负数
     */
    public static long getDiffDays(Date from, Date to) {
        return toLocalDate(to).toEpochDay() - toLocalDate(from).toEpochDay();
    }

    /**
     * 获取年份
     */
    public static int getYear(Date date) {
        return toCalendar(date).get(Calendar.YEAR);
    }

    /**
     * 获取季度（1-4）
     */
    public static int getQuarter(Date date) {
        return toCalendar(date).get(Calendar.MONTH) / 3 + 1;
    }

    /**
     * 获取月份（1-12）
     */
    public static int getMonth(Date date) {
        return toCalendar(date).get(Calendar.MONTH) + 1;
    }

    /**
     * 获取n个月之前的日期
     *
     * @param date 基准日期
     * @param n    月数
     * @return n个月之前的日期
     */
    public static Date getLastMonth(Date date, int n) {
        Calendar calendar = toCalendar(date);
        calendar.add(Calendar.MONTH, -n);
        return calendar.getTime();
    }

    /**
     * 获取n个季度之前的日期
     *
     * @param date 基准日期
     * @param n    季度数
     * @return n个季度之前的日期
     */
    public static Date getLastQuarter(Date date, int n) {
        Calendar calendar = toCalendar(date);
        calendar.add(Calendar.MONTH, -3 * n);
        return calendar.getTime();
    }

    /**
     * 获取n年之前的日期
     *
     * @param date 基准日期
     * @param n    年数
     * @return n年之前的日期
     */
    public static Date getLastYear(Date date, int n) {
        Calendar calendar = toCalendar(date);
        calendar.add(Calendar.YEAR, -n);
        return calendar.getTime();
    }

    private static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * 按默认时区转为日期（不使用toInstant，兼容java.sql.Date）
     */
    private static LocalDate toLocalDate(Date date) {
        Calendar calendar = toCalendar(date);
        return LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }
}
