/*
 * Codes for what a scan works on: "1" for a risk and "2" for a risk item.
 */
package kd.data.rsa.enums;

/**
 * 扫描对象枚举
 */
public enum ScanObjectEnum {

    /**
     * 风险
     */
    RISK("1"),

    /**
     * 风险项目
     */
    RISKITEM("2");

    private final String code;

    ScanObjectEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 根据编码获取扫描对象，未匹配时返回null
     *
     * @param code 扫描对象编码
     * @return 扫描对象枚举
     */
    public static ScanObjectEnum getScanObjectEnum(String code) {
        // The match is exact, so an unknown, padded or null code gives null, and callers must
        // check for it.
        for (ScanObjectEnum objectEnum : values()) {
            if (objectEnum.code.equals(code)) {
                return objectEnum;
            }
        }
        return null;
    }
}
