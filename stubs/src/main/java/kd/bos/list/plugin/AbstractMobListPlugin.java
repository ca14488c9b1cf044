/*
 * Stand-in for the host platform: base of a mobile list plug-in. The host sets the view and
 * calls the hooks (all no-ops here); each plug-in instance has its own page cache.
 */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;

public abstract class AbstractMobListPlugin {

    private IFormView view;
    private final IPageCache pageCache = new PageCache();

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void listRowClick(ListRowClickEvent evt) {
    }

    public void afterMobilePageClose(EventObject e) {
    }
}
