/*
 * Collects figures for a risk-check statistics summary from the execution log and risk event
 * entities. One method sums the scanned-data counts logged between two given times. The other
 * works out the current month's and year's bounds from the local calendar. It then counts the
 * distinct organisations, risks and risk items logged this month, and the risk events for the
 * month and for the year, and packs these into a DTO. Query failures are logged rather than
 * thrown, so callers get partial or zero figures instead of an exception.
 */
package kd.data.rsa.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.rsa.model.RiskCheckFatvsStatisticsDTO;

public class RiskCheckStatisticsHelper {

    private static final Log logger = LogFactory.getLog(RiskCheckStatisticsHelper.class);

    /**
     * Both bounds on checktime are inclusive. If the query fails part way, the error is logged and
     * the sum reached so far is returned, which is 0 if no row was read.
     */
    public static Integer getRiskStatisticTotalCount(Date startTime, Date endTime) {
        int totalCount = 0;

        try (DataSet exeLogsDs = QueryServiceHelper.queryDataSet("kd.data.rsa.helper.getRiskStatisticsDto", "rsa_exelog", "scandatacount",
                new QFilter[]{new QFilter("checktime", ">=", startTime).and("checktime", "<=", endTime)}, null)) {
            if (exeLogsDs != null) {
                while (exeLogsDs.hasNext()) {
                    Row next = exeLogsDs.next();
                    Integer scanDataCount = next.getInteger("scandatacount");
                    totalCount += scanDataCount;
                }
            }
        } catch (Exception ex) {
            logger.error("[DATA-RAS] GetTotalCount error", ex);
        }
        logger.info("[DATA-RSA] FATVS totalCount : " + totalCount);
        return totalCount;
    }

    public static RiskCheckFatvsStatisticsDTO getRiskStatisticsDto() {
        // The steps move one calendar through four instants, so their order matters: day 1 at
        // 00:00:00 of this month, then January of the same year, then back to this month's last
        // day at 23:59:59, then December. In April this gives Apr 1 00:00:00, Jan 1 00:00:00, Apr
        // 30 23:59:59 and Dec 31 23:59:59.
        Calendar calendar = Calendar.getInstance();

        int currentMonth = calendar.get(Calendar.MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Date firstDayOfMonth = calendar.getTime();
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        Date firstDayOfYear = calendar.getTime();
        calendar.set(Calendar.MONTH, currentMonth);
        int lastDayCurrentMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, lastDayCurrentMonth);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        Date lastDayOfMonth = calendar.getTime();
        // The day carried over from the current month is at most 31, so moving to December never
        // rolls into the next year, and the next step sets the day to December's own last day.
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        int lastDayDecember = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, lastDayDecember);
        Date lastDayOfYear = calendar.getTime();

        Set<Long> orgIds = new HashSet<>(20);
        Set<Long> riskIds = new HashSet<>(20);
        Set<Long> riskItemIds = new HashSet<>(20);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.data.rsa.helper.getRiskStatisticsDto.distinct", "rsa_exelog", "org, risk, riskitem",
                new QFilter[]{new QFilter("checktime", ">=", firstDayOfMonth).and("checktime", "<=", lastDayOfMonth)}, null)) {

            if (dataSet != null) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    orgIds.add(next.getLong("org"));
                    // Null and zero ids are skipped so that they are not counted as a distinct
                    // risk or risk item; org ids are added exactly as read.
                    if (next.getLong("risk") != null && next.getLong("risk") != 0) {
                        riskIds.add(next.getLong("risk"));
                    }
                    if (next.getLong("riskitem") != null && next.getLong("riskitem") != 0) {
                        riskItemIds.add(next.getLong("riskitem"));
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("[DATA-RAS] Get distinctInfo error", ex);
        }


        // These counts come from risk events, not the execution log, over the inclusive month and
        // year ranges.
        int monthScanCount = ORM.create().count("kd.data.rsa.helper.monthcount", "rsa_riskevent",
                new QFilter[]{new QFilter("checktime", ">=", firstDayOfMonth).and("checktime", "<=", lastDayOfMonth)});
        int yearScanCount = ORM.create().count("kd.data.rsa.helper.yearcount", "rsa_riskevent",
                new QFilter[]{new QFilter("checktime", ">=", firstDayOfYear).and("checktime", "<=", lastDayOfYear)});

        return new RiskCheckFatvsStatisticsDTO(orgIds.size(), riskIds.size(), riskItemIds.size(), monthScanCount, yearScanCount, 0);
    }
}
