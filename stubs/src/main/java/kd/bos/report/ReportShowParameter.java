/*
 * Stand-in for the host platform: parameters for opening a report form.
 */
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
