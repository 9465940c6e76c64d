/*
 * Pairs each heat-map color code "1" to "5" with the hex color string to draw, and finds a color
 * by its code.
 */
package kd.data.rsa.enums;

/**
 * 热力图颜色枚举
 */
public enum HeatDiagramColorEnum {

    /**
     * 红色
     */
    RED("1", "#FF4D4F"),

    /**
     * 橙色
     */
    ORANGE("2", "#FF9C1C"),

    /**
     * 黄色
     */
    YELLOW("3", "#FFD21C"),

    /**
     * 蓝色
     */
    BLUE("4", "#3BA1FF"),

    /**
     * 绿色
     */
    GREEN("5", "#2FC25B");

    private final String code;

    private final String color;

    HeatDiagramColorEnum(String code, String color) {
        this.code = code;
        this.color = color;
    }

    public String getCode() {
        return code;
    }

    public String getColor() {
        return color;
    }

    /**
     * 根据编码获取颜色枚举，未匹配时返回null
     *
     * @param code 颜色编码
     * @return 颜色枚举
     */
    public static HeatDiagramColorEnum getEnum(String code) {
        // The match is exact and a null code gives null, so callers must handle null. For example,
        // getEnum("2") gives ORANGE, whose getColor() is "#FF9C1C".
        for (HeatDiagramColorEnum colorEnum : values()) {
            if (colorEnum.code.equals(code)) {
                return colorEnum;
            }
        }
        return null;
    }
}
