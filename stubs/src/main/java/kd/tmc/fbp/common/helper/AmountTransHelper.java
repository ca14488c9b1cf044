/*
 * Stand-in for the treasury base library: shows amounts in the chosen unit (e.g. 10000).
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;

public class AmountTransHelper {

    /** Divides each of fields that ds has by paramMap's unit, when one other than 1 is given. */
    public static DataSet dealRowOtherValue(DataSet ds, Map<String, Object> paramMap, Set<String> fields) {
        Object unit = paramMap.get("unit");
        if (unit == null || unit.toString().trim().isEmpty()) {
            return ds;
        }
        BigDecimal divisor = new BigDecimal(unit.toString().trim());
        if (divisor.compareTo(BigDecimal.ONE) == 0) {
            return ds;
        }
        List<String> names = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        for (String field : fields) {
            if (ds.getRowMeta().getFieldIndex(field, false) >= 0) {
                names.add(field);
                exprs.add("case when " + field + " = null then null else " + field + " / " + divisor.toPlainString() + " end");
            }
        }
        return names.isEmpty() ? ds : ds.updateFields(names.toArray(new String[0]), exprs.toArray(new String[0]));
    }
}
