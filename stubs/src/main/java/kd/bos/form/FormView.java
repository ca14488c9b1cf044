/*
 * Stand-in for the host platform: a page with its show parameters and parent page. It does not
 * open forms; it keeps the parameters of every form it was asked to show.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class FormView implements IFormView {

    private final String pageId;
    private final FormShowParameter param;
    private final IFormView parent;
    private final List<FormShowParameter> shownForms = new ArrayList<>();

    public FormView(String pageId, FormShowParameter param, IFormView parent) {
        this.pageId = pageId;
        this.param = param;
        this.parent = parent;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void showForm(FormShowParameter param) {
        shownForms.add(param);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }
}
