/*
 * Stand-in for the host platform's data engine: a row filter written in Java.
 */
package kd.bos.algo;

public abstract class FilterFunction {

    public abstract boolean test(Row row);
}
