/*
 * Carries the result of checking an uploaded report sheet: an error message, and a pass flag that
 * stays true until set false.
 */
package com.valbetor.sunrpt.util;

public class ReportExcelErrorInfo {
	private String errorinfo;
	private boolean checkpass = true;

	public String getErrorinfo() {
		return errorinfo;
	}

	public void setErrorinfo(String errorinfo) {
		this.errorinfo = errorinfo;
	}

	public boolean isCheckpass() {
		return checkpass;
	}

	public void setCheckpass(boolean checkpass) {
		this.checkpass = checkpass;
	}
	

}
