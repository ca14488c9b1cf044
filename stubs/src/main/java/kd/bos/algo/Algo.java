/*
 * Stand-in for the host platform's data engine: the entry point that makes a DataSet from rows.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.impl.MemDataSet;

public class Algo {

    public static Algo create(String key) {
        return new Algo();
    }

    public DataSet createDataSet(Collection<Object[]> rows, RowMeta meta) {
        String[] names = meta.getFieldNames();
        List<Object[]> list = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            list.add(Arrays.copyOf(r, names.length));
        }
        return new MemDataSet(names, meta.getDataTypes(), list);
    }
}
