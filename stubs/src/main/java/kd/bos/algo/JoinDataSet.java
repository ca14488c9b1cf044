/*
 * Stand-in for the host platform's data engine: the join step of a DataSet (inner or left).
 */
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftItems, String[] rightItems);

    JoinDataSet select(String[] items);

    DataSet finish();
}
