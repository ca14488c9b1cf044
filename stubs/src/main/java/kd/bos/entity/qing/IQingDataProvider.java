/*
 * Stand-in for the host platform's chart ("Qing") data host: the public calls a dashboard makes on
 * a chart data plug-in. It asks for the columns, hands over its page cache, asks for the data of a
 * parameter map and passes clicks on to the plug-in.
 */
package kd.bos.entity.qing;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.form.IPageCache;
import kd.bos.report.ReportShowParameter;

public interface IQingDataProvider {

    List<Object[]> getColumns();

    DataSet getData(Map<String, Object> paramMap);

    void setPageCache(IPageCache pageCache);

    void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId);

    void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap);
}
