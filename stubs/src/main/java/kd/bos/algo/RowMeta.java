/*
 * Stand-in for the host platform's data engine: the column names and types of a DataSet.
 * Field lookup ignores case.
 */
package kd.bos.algo;

public class RowMeta {

    private final String[] names;
    private final DataType[] types;

    public RowMeta(String[] names, DataType[] types) {
        this.names = names;
        this.types = types;
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    public DataType[] getDataTypes() {
        return types.clone();
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean throwIfMissing) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (throwIfMissing) {
            throw new IllegalArgumentException("No field '" + name + "' in " + String.join(",", names));
        }
        return -1;
    }
}
