/*
 * Turns a period type code into ANALYSIS, ACCOUNT or NONE, and never returns null.
 */
package kd.data.rsa.enums;

/**
 * 扫描周期类型枚举
 */
public enum PeriodTypeEnum {

    /**
     * 分析周期
     */
    ANALYSIS("1"),

    /**
     * 财务周期
     */
    ACCOUNT("2"),

    /**
     * 无（多选值拆分出的空串或未知编码）
     */
    NONE("");

    private final String code;

    PeriodTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 根据编码获取周期类型，空串或未匹配时返回NONE，不返回null
     *
     * @param code 周期类型编码
     * @return 周期类型枚举
     */
    public static PeriodTypeEnum getPeriodTypeEnum(String code) {
        if (code == null) {
            return NONE;
        }
        // Trimming lets a split multi-select value such as " 1" still give ANALYSIS. An empty
        // string or an unknown code falls through to NONE, and NONE's own empty code is never
        // compared.
        String trimCode = code.trim();
        if (ANALYSIS.code.equals(trimCode)) {
            return ANALYSIS;
        }
        if (ACCOUNT.code.equals(trimCode)) {
            return ACCOUNT;
        }
        return NONE;
    }
}
