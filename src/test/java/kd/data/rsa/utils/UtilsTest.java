/*
 * Checks the numeric unit conversion and its inverse, and the turning of a queried row into a
 * value array, against the helper data file reloaded before each test.
 */
package kd.data.rsa.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.DataStore;
import kd.data.rsa.enums.RiskNumericalUnitEnum;

/**
 * 单位转换与数据行工具
 */
public class UtilsTest {

    @Before
    public void setUp() throws Exception {
        DataStore.clear();
        DataStore.loadFile("src/test/resources/helper-data.json");
    }

    /**
     * compareTo lets the result's scale differ from the expected text. The failure message names
     * the unit and the actual value.
     */
    private static void assertConverted(String expected, String value, RiskNumericalUnitEnum unit) {
        BigDecimal result = UnitConversionUtil.conversion(new BigDecimal(value), 4, unit);
        assertEquals(unit + ": " + result, 0, new BigDecimal(expected).compareTo(result));
    }

    @Test
    public void conversionDividesOrMultipliesAsTheCommentsSay() {
        assertConverted("123456.7", "123456.7", RiskNumericalUnitEnum.NULL);
        assertConverted("123.4567", "123456.7", RiskNumericalUnitEnum.THOUSAND);
        assertConverted("12.34567", "123456.7", RiskNumericalUnitEnum.TENTHOUSAND);
        // 123456.7 / 100000000 = 0.001234567, which has nine decimals even though 4 is passed, so
        // the expected result must not be rounded to four places.
        assertConverted("0.001234567", "123456.7", RiskNumericalUnitEnum.HUNDREDMILLION);
        // Percentage and permillage multiply: 0.1234 × 100 = 12.34 and 0.1234 × 1000 = 123.4. The
        // other units divide.
        assertConverted("12.34", "0.1234", RiskNumericalUnitEnum.PERCENTAGE);
        assertConverted("123.4", "0.1234", RiskNumericalUnitEnum.PERMILLAGE);
    }

    @Test
    public void originalConversionUndoesConversion() {
        BigDecimal value = new BigDecimal("12345.6");
        for (RiskNumericalUnitEnum unit : RiskNumericalUnitEnum.values()) {
            // For every unit, converting 12345.6 and back must give the same number; the inverse
            // returns it as a string.
            String original = UnitConversionUtil.originalConversion(UnitConversionUtil.conversion(value, 4, unit), unit);
            assertEquals(unit.name(), 0, value.compareTo(new BigDecimal(original)));
        }
        // A null value must give null rather than throw.
        assertNull(UnitConversionUtil.originalConversion(null, RiskNumericalUnitEnum.THOUSAND));
    }

    @Test
    public void rowToObjectsGivesTheRowValuesInColumnOrder() {
        // Ordering by scorefrom fixes which row comes first. try-with-resources closes the data
        // set.
        try (DataSet rows = QueryServiceHelper.queryDataSet("UtilsTest", "rsa_occurpossibility", "id, name, scoreto",
                null, "scorefrom asc")) {
            Row row = rows.next();
            // Values come back in the order of the select list: id, name, scoreto.
            assertArrayEquals(new Object[]{400000000000101L, "低", 3L}, AlgoUtil.rowToObjects(row, rows.getRowMeta()));
        }
    }
}
