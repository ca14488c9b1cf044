/*
 * Stand-in for the treasury base library: builds multi-select values from data objects.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;

public class TmcDataServiceHelper {

    /** obj and others as copies of type holding only the comma-listed props. */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject obj, DynamicObjectType type, String props,
            DynamicObject[] others) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        DynamicObject[] all = new DynamicObject[others.length + 1];
        all[0] = obj;
        System.arraycopy(others, 0, all, 1, others.length);
        for (DynamicObject o : all) {
            DynamicObject copy = new DynamicObject(type);
            for (String p : props.split(",")) {
                copy.set(p.trim(), o.get(p.trim()));
            }
            result.add(copy);
        }
        return result;
    }
}
