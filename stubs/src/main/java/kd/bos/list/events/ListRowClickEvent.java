/*
 * Stand-in for the host platform: a click on a list row; the handler may cancel it.
 */
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

public class ListRowClickEvent extends EventObject {

    private final ListSelectedRow row;
    private boolean cancel;

    public ListRowClickEvent(Object source, ListSelectedRow row) {
        super(source);
        this.row = row;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return row;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
