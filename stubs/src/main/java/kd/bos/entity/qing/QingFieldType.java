/*
 * Stand-in for the host platform: field types of chart data columns, with their numeric codes.
 */
package kd.bos.entity.qing;

public enum QingFieldType {
    String, Number, Date, Int, Boolean;

    public int toNumber() {
        return ordinal();
    }
}
