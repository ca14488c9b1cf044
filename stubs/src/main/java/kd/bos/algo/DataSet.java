/*
 * Stand-in for the host platform's data engine: an eager, in-memory data set. Every operation
 * returns a new DataSet and leaves this one readable. Iterating with for-each starts from the
 * first row each time; hasNext/next walk one cursor of the set.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

public interface DataSet extends Iterable<Row>, Iterator<Row> {

    RowMeta getRowMeta();

    boolean isEmpty();

    DataSet copy();

    DataSet select(String items);

    DataSet select(String[] items);

    DataSet addField(String expr, String name);

    DataSet addFields(String[] exprs, String[] names);

    DataSet updateField(String name, String expr);

    DataSet updateFields(String[] names, String[] exprs);

    DataSet filter(String expr);

    DataSet filter(String expr, Map<String, Object> params);

    DataSet filter(FilterFunction function);

    DataSet where(String expr);

    DataSet[] splitByFilter(String[] filters, boolean withRest);

    GroupbyDataSet groupBy(String[] fields);

    GroupbyDataSet groupBy();

    DataSet orderBy(String[] fields);

    DataSet top(int n);

    DataSet union(DataSet other);

    JoinDataSet leftJoin(DataSet right);

    JoinDataSet join(DataSet right);

    @Override
    Iterator<Row> iterator();
}
