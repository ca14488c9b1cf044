/*
 * Supplies the outflow variant of the large-amount flow detail data: it declares the output
 * columns, keeps only rows with debitamount>0, and projects debitamount both as the trade amount
 * and as reportamount. These overrides feed the superclass's query. A chart click reaches
 * fireLinkageInfo, which opens tda_bigamtoutflowdetrpt with the clicked dateRange value.
 */
package kd.tmc.tda.report.settle.qing.data;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;

public class BigAmountOutFlowDetailPlugin extends AbstractBigAmountFlowDetailPlugin {

    private static final String DATE_RANGE = "dateRange";

    /**
     * Each array holds a key, a localized caption, a Qing field type code and a false flag. Keys
     * must match columns from getSelectInfo; reportamount and dateRange exist only as aliases
     * there.
     */
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[] {"secondorg", ResManager.loadKDString("二级单位", "BigAmountFlowDetailPlugin_0", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[] {"orgname", ResManager.loadKDString("所属企业", "BigAmountFlowDetailPlugin_1", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[] {"oppname", ResManager.loadKDString("交易对手", "BigAmountFlowDetailPlugin_2", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[] {"region", ResManager.loadKDString("区域", "BigAmountFlowDetailPlugin_3", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[] {"currencyname", ResManager.loadKDString("币种", "BigAmountFlowDetailPlugin_4", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[] {"debitamount", ResManager.loadKDString("交易金额", "BigAmountFlowDetailPlugin_5", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{ "reportamount", ResManager.loadKDString("折报告币", "BigAmountFlowDetailPlugin_6", "tmc-tda-report"), QingFieldType.Number.toNumber(), false });
        fields.add(new Object[] {"bizdate", ResManager.loadKDString("交易日期", "BigAmountFlowDetailPlugin_7", "tmc-tda-report"), QingFieldType.Date.toNumber(), false});
        fields.add(new Object[]{"usage", ResManager.loadKDString("交易用途", "BigAmountFlowDetailPlugin_8", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{ "dateRange", ResManager.loadKDString("日期范围", "BigAmountFlowDetailPlugin_9", "tmc-tda-report"), QingFieldType.String.toNumber(), false });
        return fields;
    }
    @Override
    protected String getFilter() {
        // A positive debit marks an outflow, so inflow-only rows with debitamount 0 are excluded.
        return "debitamount>0";
    }

    @Override
    protected String getSelectInfo() {
        // dateRange is a constant empty-string column and reportamount repeats debitamount, so
        // every column declared in getColumnItems exists in the result.
        return "orgname, orgid, oppname, region, '' as dateRange, currency, currencyname,creditamount, debitamount, debitamount as reportamount, bizdate, usage, entityname";
    }

    @Override
    protected String getRptType() {
        return "OutFlow";
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_bigamtoutflowdetrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // reportId is ignored, so every linked report receives ids taken from the dateRange
        // column.
        return DATE_RANGE;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // The superclass handling runs first; then the detail report opens from the clicking
        // page's view.
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);

        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("tda_bigamtoutflowdetrpt");
        parameter.setCaption(ResManager.loadKDString("大额资金流出明细表", "BigAmountFlowDetailPlugin_12", "tmc-tda-report"));
        // Only the first id is forwarded, so ids must hold at least one element or get(0) throws
        // IndexOutOfBoundsException.
        parameter.getCustomParams().put(DATE_RANGE, ids.get(0));
        fireLinkageShowForm(view, parameter);
    }

}
