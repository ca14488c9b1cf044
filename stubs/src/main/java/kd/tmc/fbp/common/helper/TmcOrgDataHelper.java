/*
 * Stand-in for the treasury base library: the org tree of an org view, read from the store's
 * bos_org_structure records (view, org, parent, sortcode; no parent at the root).
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.servicehelper.DataStore;

public class TmcOrgDataHelper {

    private static final String[] FIELDS = {"rowid", "org", "orgid", "pid", "mixorgname", "simplename", "isgroupnode",
        "level", "sortcode"};
    private static final DataType[] TYPES = {DataType.LongType, DataType.LongType, DataType.LongType, DataType.LongType,
        DataType.StringType, DataType.StringType, DataType.BooleanType, DataType.IntegerType, DataType.StringType};

    /**
     * One row per org of the view, ordered by sortcode: rowid, org, orgid (the org id), pid (parent
     * org id, 0 at the root), mixorgname, simplename, isgroupnode (has children), level (root 1), sortcode.
     */
    public static DataSet getOrgDateSet(Long viewId) {
        List<Map<String, Object>> nodes = nodes(viewId);
        Map<Long, Long> parents = new HashMap<>();
        for (Map<String, Object> n : nodes) {
            parents.put(id(n, "org"), id(n, "parent"));
        }
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> n : nodes) {
            Long org = id(n, "org");
            int level = 1;
            for (Long p = parents.get(org); parents.containsKey(p); p = parents.get(p)) {
                level++;
            }
            rows.add(new Object[]{org, org, org, parents.get(org), str(n, "org.name"), str(n, "org.simplename"),
                parents.containsValue(org), level, str(n, "sortcode")});
        }
        return Algo.create(TmcOrgDataHelper.class.getName()).createDataSet(rows, new RowMeta(FIELDS, TYPES));
    }

    /** All descendants of orgIds in the view, after orgIds themselves when includeSelf. */
    public static List<Long> getAllSubordinateOrgsForCache(Long viewId, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> children = children(viewId);
        List<Long> result = new ArrayList<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        Deque<Long> todo = new ArrayDeque<>(orgIds);
        while (!todo.isEmpty()) {
            for (Long c : children.getOrDefault(todo.poll(), Collections.<Long>emptyList())) {
                if (!result.contains(c)) {
                    result.add(c);
                    todo.add(c);
                }
            }
        }
        return result;
    }

    public static List<Long> getAllOrgIdsByViewId(Long viewId) {
        return nodes(viewId).stream().map(n -> id(n, "org")).collect(Collectors.toCollection(ArrayList::new));
    }

    /** The org's direct children in the view; the flags do not change this. */
    public static List<Long> getSecondOrgIds(Long viewId, Long orgId, boolean flag1, boolean flag2) {
        return getSecondOrgIdsForCache(viewId, orgId, flag1);
    }

    public static List<Long> getSecondOrgIdsForCache(Long viewId, Long orgId, boolean flag) {
        return new ArrayList<>(children(viewId).getOrDefault(orgId, Collections.<Long>emptyList()));
    }

    private static List<Map<String, Object>> nodes(Long viewId) {
        return DataStore.records("bos_org_structure").stream()
                .filter(r -> id(r, "view") == viewId.longValue())
                .sorted(Comparator.comparing((Map<String, Object> r) -> str(r, "sortcode"),
                        Comparator.nullsLast(Comparator.<String>naturalOrder())))
                .collect(Collectors.toList());
    }

    private static Map<Long, List<Long>> children(Long viewId) {
        Map<Long, List<Long>> children = new HashMap<>();
        for (Map<String, Object> n : nodes(viewId)) {
            children.computeIfAbsent(id(n, "parent"), k -> new ArrayList<>()).add(id(n, "org"));
        }
        return children;
    }

    private static long id(Map<String, Object> record, String path) {
        Object v = DataStore.path(record, path);
        return v == null ? 0L : ((Number) v).longValue();
    }

    private static String str(Map<String, Object> record, String path) {
        Object v = DataStore.path(record, path);
        return v == null ? null : v.toString();
    }
}
