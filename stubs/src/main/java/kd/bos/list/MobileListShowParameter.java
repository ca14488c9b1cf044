/*
 * Stand-in for the host platform: parameters for opening a mobile list of a bill form.
 */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class MobileListShowParameter extends FormShowParameter {

    private boolean showTitle;
    private String billFormId;

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}
