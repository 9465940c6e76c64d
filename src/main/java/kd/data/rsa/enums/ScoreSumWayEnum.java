/*
 * Codes "1" to "4" for how evaluators' scores are combined. ORG_WEIGHT is "4", though its meaning
 * sits near PERSON_WEIGHT.
 */
package kd.data.rsa.enums;

/**
 * 评分汇总方式枚举
 */
public enum ScoreSumWayEnum {

    /**
     * 按人员权重汇总
     */
    PERSON_WEIGHT("1"),

    /**
     * 取平均值
     */
    AVERAGE("2"),

    /**
     * 取最大值
     */
    MAXIMUM("3"),

    /**
     * 按部门权重汇总
     */
    ORG_WEIGHT("4");

    private final String code;

    ScoreSumWayEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 根据编码获取评分汇总方式，未匹配时返回null
     *
     * @param code 汇总方式编码
     * @return 评分汇总方式枚举
     */
    public static ScoreSumWayEnum getScoreSumWayEnum(String code) {
        // The match is exact, so a null or unknown code gives null and no way is chosen.
        for (ScoreSumWayEnum sumWayEnum : values()) {
            if (sumWayEnum.code.equals(code)) {
                return sumWayEnum;
            }
        }
        return null;
    }
}
