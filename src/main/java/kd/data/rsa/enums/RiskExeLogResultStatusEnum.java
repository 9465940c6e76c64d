/*
 * Result codes for an execution log. SUCCESS is "1" and FAIL is "0", the reverse of declaration
 * order.
 */
package kd.data.rsa.enums;

/**
 * 风险执行日志结果状态枚举
 */
public enum RiskExeLogResultStatusEnum {

    /**
     * 成功
     */
    SUCCESS("1"),

    /**
     * 失败
     */
    FAIL("0");

    private final String code;

    RiskExeLogResultStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
