/*
 * Stand-in for the host platform's data engine: the grouping step of a DataSet. Columns of the
 * finished set are the group fields, then the sums in call order.
 */
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String expr);

    GroupbyDataSet sum(String expr, String alias);

    DataSet finish();
}
