package kd.bos.orm.query;

/**
 * 平台替身（stand-in）：比较运算符。
 */
public class QCP {

    public static final String equals = "=";

    public static final String in = "in";

    private QCP() {
    }
}
