/*
 * Stand-in for the host platform: base of a report form plug-in; processRowData lets it format
 * the rows before display (no-op here).
 */
package kd.bos.report.plugin;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;

public abstract class AbstractReportFormPlugin {

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }
}
