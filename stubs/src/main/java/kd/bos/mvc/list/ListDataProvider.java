/*
 * Stand-in for the host platform: fetches a page of a list's rows, i.e. copies of the records of
 * the list's entity that match the filters, read through the store.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {

    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public DynamicObjectCollection getData(int startRow, int pageSize) {
        List<DynamicObject> all = new ArrayList<>(BusinessDataServiceHelper.loadFromCache(entityId, null,
                qFilters.toArray(new QFilter[0])).values());
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.addAll(all.subList(Math.min(startRow, all.size()), Math.min(startRow + pageSize, all.size())));
        return page;
    }
}
