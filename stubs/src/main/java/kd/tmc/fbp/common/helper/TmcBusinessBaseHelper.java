/*
 * Stand-in for the treasury base library: comma lists for expressions.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

public class TmcBusinessBaseHelper {

    /** [1, 2, 3] gives "1,2,3". */
    public static String idListToString(List<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /** [a, b, c] gives "a,b,c". */
    public static String listToString(List<String> items) {
        return String.join(",", items);
    }
}
