package kd.tmc.tda.report.cash.data;

import static kd.tmc.tda.TdaTestHelper.query;
import static kd.tmc.tda.TdaTestHelper.queryParam;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.sdk.tmc.tda.extpoint.cash.ICashDistributionByAreaTopNumInterface;
import kd.tmc.tda.TdaTestHelper;

import org.junit.Before;
import org.junit.Test;

public class CashDistributionReportTest {

    /** Registered in META-INF/services; inert unless a test turns it on. */
    public static class TopNum implements ICashDistributionByAreaTopNumInterface {
        static boolean on;

        @Override
        public Integer getTopCountryNum() {
            return on ? 2 : null;
        }

        @Override
        public Integer getTopProvinceNum() {
            return on ? 1 : null;
        }
    }

    @Before
    public void load() {
        TdaTestHelper.load("cash-data.json");
    }

    // org, columns (key:caption) and rows of the given fields
    private static String run(AbstractReportListDataPlugin plugin, long org, String date, String fields) throws Throwable {
        DataSet ds = query(plugin, queryParam(50, org, date));
        StringBuilder sb = new StringBuilder();
        for (AbstractReportColumn c : plugin.getColumns(new ArrayList<>())) {
            sb.append(c.getFieldKey()).append(':').append(c.getCaption()).append(' ');
        }
        for (Map<String, Object> r : TdaTestHelper.rows(ds)) {
            sb.append('\n');
            for (String f : ("org_name," + fields).split(",")) {
                Object v = r.get(f);
                sb.append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v).append(' ');
            }
        }
        return sb.toString();
    }

    @Test
    public void cashByCountry() throws Throwable {
        // 503's balance without a country counts in area_1000001 of B Co; offsets 60 and 40 are negated
        assertEquals("area_1000001:中国大陆 area_5001:Aland area_5002:Borduria area_5003:Carpania total:合计 "
                + "\nA Co 160 300 0 0 460 \nB Co 470 40 200 30 740 \n合并抵消 -60 -40 0 0 -100 \n合计 570 300 200 30 1100 ",
                run(new CashDistributionByAreaDataListPlugin(), 500, "2026-03-10", "area_1000001,area_5001,area_5002,area_5003,total"));
    }

    @Test
    public void cashByProvince() throws Throwable {
        // the bank without a province goes to area_999999, shown after the ranked provinces
        assertEquals("area_5101:P1 area_5102:P2 area_5103:P3 area_999999:未知 total:合计 "
                + "\nA Co 160 0 0 0 160 \nB Co 0 50 20 400 470 \n合并抵消 -60 0 0 0 -60 \n合计 100 50 20 400 570 ",
                run(new CashDistributionByProvinceDataListPlugin(), 500, "2026-03-10", "area_5101,area_5102,area_5103,area_999999,total"));
    }

    @Test
    public void leafOrgAndEmptyDay() throws Throwable {
        // a leaf keeps its own row and its own offsets, columns ranked by the total row; a day without balances gives nothing
        assertEquals("area_1000001:中国大陆 area_5002:Borduria area_5003:Carpania area_5001:Aland total:合计 "
                + "\nB Sub 400 200 30 40 670 \n合并抵消 0 0 0 -40 -40 \n合计 400 200 30 0 630 ",
                run(new CashDistributionByAreaDataListPlugin(), 503, "2026-03-10", "area_1000001,area_5002,area_5003,area_5001,total"));
        assertEquals("", run(new CashDistributionByAreaDataListPlugin(), 500, "2026-03-11", "total"));
    }

    @Test
    public void extensionTopNumFoldsIntoOther() throws Throwable {
        TopNum.on = true;
        try {
            // top 2 countries: the rest (5002, 5003) fold into area_0
            assertEquals("area_1000001:中国大陆 area_5001:Aland area_0:其他国家 total:合计 "
                    + "\nA Co 160 300 0 460 \nB Co 470 40 230 740 \n合并抵消 -60 -40 0 -100 \n合计 570 300 230 1100 ",
                    run(new CashDistributionByAreaDataListPlugin(), 500, "2026-03-10", "area_1000001,area_5001,area_0,total"));
            // top 1 province: unknown (the largest) stays out of the ranking and of area_0, after it
            assertEquals("area_5101:P1 area_0:其他省 area_999999:未知 total:合计 "
                    + "\nA Co 160 0 0 160 \nB Co 0 70 400 470 \n合并抵消 -60 0 0 -60 \n合计 100 70 400 570 ",
                    run(new CashDistributionByProvinceDataListPlugin(), 500, "2026-03-10", "area_5101,area_0,area_999999,total"));
        } finally {
            TopNum.on = false;
        }
    }
}
