/*
 * Loads the example data plus JSON that adds an audited RISK3 with stale counts of 5 and three
 * risk events, two on RISK1 and one on RISK2. It then checks that batchUpdateStatistics recounts
 * events and audited work and fills in loss amounts.
 */
package kd.data.rsa.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

/**
 * 风险统计字段的批量更新
 */
public class RiskHelperTest {

    private static final long RISK1 = 100000000000081L;
    private static final long RISK2 = 100000000000082L;
    private static final long RISK3 = 100000000000083L;

    @Before
    public void setUp() throws Exception {
        DataStore.clear();
        DataStore.loadFile("example/rsa-data.json");
        // RISK3 is preset to 5 so the test shows the update overwrites the counts rather than
        // keeping or adding to them.
        DataStore.loadJson("{\"rsa_risk\":[{\"id\":" + RISK3 + ",\"billstatus\":\"C\",\"riskeventnum\":5,\"riskworknum\":5}],"
                + "\"rsa_riskevent\":[{\"risk\":" + RISK1 + "},{\"risk\":" + RISK1 + "},{\"risk\":" + RISK2 + "}]}");
    }

    @Test
    public void batchUpdateStatisticsCountsEventsAndWorkInCDE() {
        RiskHelper.batchUpdateStatistics(Arrays.asList(RISK1, RISK2, RISK3));

        DynamicObject risk1 = DataStore.get("rsa_risk", RISK1);
        assertEquals(2, risk1.getInt("riskeventnum"));
        // WORK-002 为暂存状态，不计
        assertEquals(1, risk1.getInt("riskworknum"));
        // compareTo ignores scale, so 1000 also matches 1000.00.
        assertEquals(0, new BigDecimal("1000").compareTo(risk1.getBigDecimal("lossamount")));
        DynamicObject risk2 = DataStore.get("rsa_risk", RISK2);
        assertEquals(1, risk2.getInt("riskeventnum"));
        assertEquals(0, new BigDecimal("2000.5").compareTo(risk2.getBigDecimal("lossamount")));
        DynamicObject risk3 = DataStore.get("rsa_risk", RISK3);
        // RISK3 has no events in this data, so both counts fall to 0 and its loss amount is
        // expected to stay null.
        assertEquals(0, risk3.getInt("riskeventnum"));
        assertEquals(0, risk3.getInt("riskworknum"));
        assertNull(risk3.getBigDecimal("lossamount"));
    }
}
