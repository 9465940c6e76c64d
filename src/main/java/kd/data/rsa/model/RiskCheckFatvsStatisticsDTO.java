/*
 * Holds the counts for a scan log summary: organisations, risks, risk items and risk events
 * scanned in a month, risk events in a year, and a running total of scanned events. It is a plain
 * mutable bean, filled either through the six-argument constructor or field by field through the
 * setters, and toString renders all six counts for logging.
 */
package kd.data.rsa.model;

/**
 * 日志统计
 * 每月N个企业/组织完成M个风险、N个风险项，X个风险事件；
 * 已累计扫描X个风险事件。
 */
public class RiskCheckFatvsStatisticsDTO {
    /** 扫描风险企业数 */
    private Integer monthScanOrgCount;

    /** 扫描风险数 */
    private Integer monthScanRiskCount;

    /** 产生风险项数 */
    private Integer monthScanRiskItemCount;

    /** 产生风险事件数 */
    private Integer monthScanRiskEventCount;

    /** 产生风险事件总数*/
    private Integer yearScanRiskEventCount;

    public RiskCheckFatvsStatisticsDTO(){

    }

    /**
     * Arguments map one to one onto the fields in declaration order, with totalCount last. Every
     * count is a boxed Integer, so any of them may be null.
     */
    public RiskCheckFatvsStatisticsDTO(Integer monthScanOrgCount, Integer monthScanRiskCount,
                                       Integer monthScanRiskItemCount, Integer monthScanRiskEventCount,
                                       Integer yearScanRiskEventCount, Integer totalCount) {
        this.monthScanOrgCount = monthScanOrgCount;
        this.monthScanRiskCount = monthScanRiskCount;
        this.monthScanRiskItemCount = monthScanRiskItemCount;
        this.monthScanRiskEventCount = monthScanRiskEventCount;
        this.yearScanRiskEventCount = yearScanRiskEventCount;
        this.totalCount = totalCount;
    }

    /** 累计扫描风险事件数 */
    private Integer totalCount;

    /**
     * Null counts print as the word null rather than zero, so a partly filled instance shows which
     * counts were never set.
     */
    @Override
    public String toString() {
        return "RiskCheckFatvsStatisticsDTO{" +
                "monthScanOrgCount=" + monthScanOrgCount +
                ", monthScanRiskCount=" + monthScanRiskCount +
                ", monthScanRiskItemCount=" + monthScanRiskItemCount +
                ", monthScanRiskEventCount=" + monthScanRiskEventCount +
                ", yearScanRiskEventCount=" + yearScanRiskEventCount +
                ", totalCount=" + totalCount +
                '}';
    }

    /**
     * Returns the boxed value, which is null until set; unboxing it into an int at the call site
     * throws NullPointerException in that case.
     */
    public Integer getMonthScanOrgCount() {
        return monthScanOrgCount;
    }

    public void setMonthScanOrgCount(Integer monthScanOrgCount) {
        this.monthScanOrgCount = monthScanOrgCount;
    }

    public Integer getMonthScanRiskCount() {
        return monthScanRiskCount;
    }

    public void setMonthScanRiskCount(Integer monthScanRiskCount) {
        this.monthScanRiskCount = monthScanRiskCount;
    }

    public Integer getMonthScanRiskItemCount() {
        return monthScanRiskItemCount;
    }

    public void setMonthScanRiskItemCount(Integer monthScanRiskItemCount) {
        this.monthScanRiskItemCount = monthScanRiskItemCount;
    }

    public Integer getMonthScanRiskEventCount() {
        return monthScanRiskEventCount;
    }

    public void setMonthScanRiskEventCount(Integer monthScanRiskEventCount) {
        this.monthScanRiskEventCount = monthScanRiskEventCount;
    }

    public Integer getYearScanRiskEventCount() {
        return yearScanRiskEventCount;
    }

    public void setYearScanRiskEventCount(Integer yearScanRiskEventCount) {
        this.yearScanRiskEventCount = yearScanRiskEventCount;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    /**
     * No check ties the total to the monthly or yearly counts; each value is stored as given.
     */
    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

}
