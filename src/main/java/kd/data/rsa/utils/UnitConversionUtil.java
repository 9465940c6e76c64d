/*
 * Converts BigDecimal results from a base value into thousand, ten-thousand, hundred-million,
 * percent or per-mille units, and converts such values back to the base. Conversion rounds, so
 * originalConversion cannot restore digits lost there.
 */
package kd.data.rsa.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.data.rsa.enums.RiskNumericalUnitEnum;

/**
 * 提供单位转化工具类
 */
public class UnitConversionUtil {

    /**
     * 转化公式
     * null   x-->x
     * 千     x-->x/1000
     * 万     x-->x/10000
     * 亿     x-->x/100000000
     * 百分比 x-->x*100
     * 千分比 x-->x*1000
     *
     * @param value    计算结果
     * @param scale    精度
     * @param needUnit 目标单位
     * @return 计算结果
     */
    public static BigDecimal conversion(BigDecimal value, int scale, RiskNumericalUnitEnum needUnit) {
        BigDecimal result = null;
        // needUnit must not be null, because switching on a null enum throws NullPointerException;
        // value may be null only with NULL.
        switch (needUnit) {
            case NULL:
                result = value;
                break;
            case THOUSAND:
                // Three extra decimals keep the shifted digits, capped at 10, so with scale 2,
                // 12345.67 / 1000 gives 12.34567.
                result = value.divide(new BigDecimal("1000"), Math.min(scale + 3, 10), RoundingMode.HALF_UP);
                break;
            case TENTHOUSAND:
                result = value.divide(new BigDecimal("10000"), Math.min(scale + 4, 10), RoundingMode.HALF_UP);
                break;
            case HUNDREDMILLION:
                // The cap of 10 applies for any scale of 2 or more, so scale 4 still divides with
                // 10 decimals.
                result = value.divide(new BigDecimal("100000000"), Math.min(scale + 8, 10), RoundingMode.HALF_UP);
                break;
            case PERCENTAGE:
                //用百分号结尾时需要扩大100倍获取相应的占比值
                result = value.multiply(new BigDecimal("100")).setScale(Math.max(scale - 2, 0), RoundingMode.HALF_UP);
                break;
            case PERMILLAGE:
                result = value.multiply(new BigDecimal("1000")).setScale(Math.max(scale - 3, 0), RoundingMode.HALF_UP);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 还原公式
     * null   x-->x
     * 千     x-->x*1000
     * 万     x-->x*10000
     * 亿     x-->x*100000000
     * 百分比 x-->x/100
     * 千分比 x-->x/1000
     *
     * @param originalUnit 最初始录入的单位
     * @param value        当前值
     * @return 还原后的值
     */
    public static String originalConversion(BigDecimal value, RiskNumericalUnitEnum originalUnit) {
        if (value == null) {
            return null;
        }
        BigDecimal result = null;
        switch (originalUnit) {
            case NULL:
                result = value;
                break;
            case THOUSAND:
                result = value.multiply(new BigDecimal("1000"));
                break;
            case TENTHOUSAND:
                result = value.multiply(new BigDecimal("10000"));
                break;
            case HUNDREDMILLION:
                result = value.multiply(new BigDecimal("100000000"));
                break;
            case PERCENTAGE:
                // No scale is needed because dividing by a power of ten always terminates, so the
                // exact division cannot throw.
                result = value.divide(new BigDecimal("100"));
                break;
            case PERMILLAGE:
                result = value.divide(new BigDecimal("1000"));
                break;
            default:
                break;
        }
        // result stays null only when the unit matches no case, and the input is then returned
        // unchanged.
        if (result == null) {
            return value.toPlainString();
        }
        return result.toPlainString();
    }
}
