/*
 * Stand-in for the host platform: where a form opens.
 */
package kd.bos.form;

public enum ShowType {
    Floating, MainNewTabPage, NewTabPage, Modal
}
