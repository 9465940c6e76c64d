/*
 * Stored codes for a risk event's handling status: "0" unprocessed, "1" processed, "2" ignored.
 * There is no lookup by code.
 */
package kd.data.rsa.enums;

/**
 * 风险事件处理状态枚举
 */
public enum RiskEventStatusEnum {

    /**
     * 未处理
     */
    UNPROCESSED("0"),

    /**
     * 已处理
     */
    PROCESSED("1"),

    /**
     * 已忽略
     */
    IGNORED("2");

    private final String code;

    RiskEventStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
