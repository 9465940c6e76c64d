/*
 * Maps the analysis period codes "1" to "6" of a scan scheme to constants and finds a constant by
 * its code.
 */
package kd.data.rsa.enums;

/**
 * 扫描方案分析周期枚举
 */
public enum AnalysisPeriodEnum {

    /**
     * 本月
     */
    CUR_MONTH("1"),

    /**
     * 上月
     */
    LAST_MONTH("2"),

    /**
     * 本季度
     */
    CUR_QUARTER("3"),

    /**
     * 上季度
     */
    LAST_QUARTER("4"),

    /**
     * 本年
     */
    CUR_YEAR("5"),

    /**
     * 上年
     */
    LAST_YEAR("6");

    private final String code;

    AnalysisPeriodEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 根据编码获取分析周期，未匹配时返回null
     *
     * @param code 分析周期编码
     * @return 分析周期枚举
     */
    public static AnalysisPeriodEnum getAnalysisPeriodEnum(String code) {
        // This is a linear scan with code.equals(input), so a null input gives null instead of
        // throwing, and codes are not trimmed: " 1" matches nothing.
        for (AnalysisPeriodEnum periodEnum : values()) {
            if (periodEnum.code.equals(code)) {
                return periodEnum;
            }
        }
        return null;
    }
}
