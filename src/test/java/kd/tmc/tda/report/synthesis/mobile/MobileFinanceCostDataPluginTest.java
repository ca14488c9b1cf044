package kd.tmc.tda.report.synthesis.mobile;

import static kd.tmc.tda.TdaTestHelper.assertAmount;
import static kd.tmc.tda.TdaTestHelper.load;
import static kd.tmc.tda.TdaTestHelper.qingParam;
import static kd.tmc.tda.TdaTestHelper.rows;

import org.junit.Test;

public class MobileFinanceCostDataPluginTest {

    private static Object cost(long org) {
        return rows(new MobileFinanceCostDataPlugin().getData(qingParam(70, org, "2026-12-15"))).get(0).get("financecost");
    }

    @Test
    public void financeCost() {
        load("fin-data.json");
        // 100 at 4 and 300 at 6; equity, expired, other-currency and December-started rows left out
        assertAmount("5.5", cost(701));
        // 100 - 60 row offset - 40 column offset sums to 0
        assertAmount("0", cost(704));
    }
}
