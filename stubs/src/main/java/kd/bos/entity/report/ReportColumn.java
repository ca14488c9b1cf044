/*
 * Stand-in for the host platform: a report data column with its display settings.
 */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {

    private int scale;
    private String fieldType;
    private boolean hideSingleColumnRow;
    private boolean zeroShow;
    private ColumnStyle style;
    private LocaleString width;

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setHideSingleColumnRow(boolean hideSingleColumnRow) {
        this.hideSingleColumnRow = hideSingleColumnRow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }
}
