/*
 * Stand-in for the treasury base library: splitting and copying data sets.
 */
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.algo.DataSet;

public class DataSetHelper {

    /**
     * result[i] holds the rows matching filters[i], each filter applied on its own (a row can be
     * in several sets); with withRest one more set holds the rows matching none.
     */
    public static DataSet[] splitByFilter(DataSet ds, String[] filters, Map<String, Object> params, boolean withRest) {
        DataSet[] result = new DataSet[withRest ? filters.length + 1 : filters.length];
        StringBuilder none = new StringBuilder();
        for (int i = 0; i < filters.length; i++) {
            result[i] = ds.filter(filters[i], params);
            none.append(i == 0 ? "" : " and ").append("not (").append(filters[i]).append(')');
        }
        if (withRest) {
            result[filters.length] = filters.length == 0 ? ds.copy() : ds.filter(none.toString(), params);
        }
        return result;
    }

    /** Two independent copies of ds. */
    public static DataSet[] copy(DataSet ds) {
        return new DataSet[]{ds.copy(), ds.copy()};
    }
}
