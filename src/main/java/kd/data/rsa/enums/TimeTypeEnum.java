/*
 * These codes are entity numbers for the two period kinds, not digit codes. There is no lookup.
 */
package kd.data.rsa.enums;

/**
 * 期间类型枚举
 */
public enum TimeTypeEnum {

    /**
     * 财务期间
     */
    BD_PERIOD("bd_period"),

    /**
     * 分析期间
     */
    PA_ANALYSISPERIOD("pa_analysisperiod");

    private final String code;

    TimeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
