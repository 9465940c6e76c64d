/*
 * Pairs each unit code "0" to "5" with the suffix shown after a value. The lookup falls back to
 * the no-unit constant rather than null.
 */
package kd.data.rsa.enums;

/**
 * 风险数值单位枚举
 */
public enum RiskNumericalUnitEnum {

    /**
     * 无单位
     */
    NULL("0", ""),

    /**
     * 千
     */
    THOUSAND("1", "千"),

    /**
     * 万
     */
    TENTHOUSAND("2", "万"),

    /**
     * 亿
     */
    HUNDREDMILLION("3", "亿"),

    /**
     * 百分比
     */
    PERCENTAGE("4", "%"),

    /**
     * 千分比
     */
    PERMILLAGE("5", "‰");

    private final String code;

    private final String name;

    RiskNumericalUnitEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * 根据编码获取单位枚举，未匹配时返回无单位
     *
     * @param code 单位编码
     * @return 单位枚举
     */
    public static RiskNumericalUnitEnum getEnum(String code) {
        // The match is exact. An unknown or null code gives NULL, whose name is empty, so
        // appending getName() adds nothing. For example, "4" gives "%" and "9" gives "".
        for (RiskNumericalUnitEnum unitEnum : values()) {
            if (unitEnum.code.equals(code)) {
                return unitEnum;
            }
        }
        return NULL;
    }
}
