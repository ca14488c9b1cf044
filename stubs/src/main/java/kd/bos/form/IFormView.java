/*
 * Stand-in for the host platform: an open page (form view).
 */
package kd.bos.form;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    String getPageId();

    void showForm(FormShowParameter param);
}
