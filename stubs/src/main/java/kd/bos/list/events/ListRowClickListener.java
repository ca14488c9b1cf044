/*
 * Stand-in for the host platform: receives list row clicks.
 */
package kd.bos.list.events;

public interface ListRowClickListener {

    void listRowClick(ListRowClickEvent evt);
}
