/*
 * Base for the Qing analysis providers. getColumns returns the subclass column list. getData runs
 * the subclass getDataSet, then the result filter (identity by default), then AmountTransHelper
 * with the subclass amount fields. The linkage hooks are empty by default, and subclasses that
 * override them can open linked forms through fireLinkageShowForm. The page cache is stored when
 * setPageCache is called and is null before that.
 */
package kd.tmc.tda.report.common.data;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 决策分析轻分析取数插件基类
 */
public abstract class AbstractDecisionAnlsQingDataPlugin implements IQingDataProvider {

    /**
     * Exposed to subclasses only through getPageCache.
     */
    private IPageCache pageCache;

    @Override
    public List<Object[]> getColumns() {
        return getColumnItems();
    }

    @Override
    public DataSet getData(Map<String, Object> paramMap) {
        DataSet ds = filterResultDataSet(getDataSet(paramMap), paramMap);
        // The same paramMap that built the data also drives the amount conversion.
        return AmountTransHelper.dealRowOtherValue(ds, paramMap, getAmountFields());
    }

    /**
     * 字段列信息：字段标识、标题、轻分析字段类型、false
     */
    protected abstract List<Object[]> getColumnItems();

    protected abstract DataSet getDataSet(Map<String, Object> paramMap);

    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> paramMap) {
        return ds;
    }

    protected Set<String> getAmountFields() {
        return Collections.emptySet();
    }

    /**
     * 联查的报表
     */
    protected List<String> getLinkReport() {
        return Collections.emptyList();
    }

    /**
     * 联查报表取值的字段
     */
    protected String getFormPrimaryKey(String reportId) {
        return "id";
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
    }

    /**
     * 在新页签打开联查页面
     */
    protected void fireLinkageShowForm(IFormView view, FormShowParameter param) {
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }

    /**
     * 点击参数中的选中值，没有时取默认值
     */
    protected String getSelectKey(JSONObject clickArgs, String key, String defaultValue) {
        // A null click argument map and an empty value both yield defaultValue.
        String value = clickArgs == null ? null : clickArgs.getString(key);
        return EmptyUtil.isEmpty(value) ? defaultValue : value;
    }

    /**
     * 所选组织及其所有下级
     */
    protected List<Long> getOrgIds(Map<String, Object> paramMap) {
        // Uses the cached allorgids when present; otherwise computes them from orgview and org.
        return DecisionAnlsHelper.getOrgIds(paramMap);
    }

    protected IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }
}
