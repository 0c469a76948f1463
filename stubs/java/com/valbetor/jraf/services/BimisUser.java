package com.valbetor.jraf.services;

/**
 * 平台 BimisUser 的替身（stand-in）：登录用户，取自平台的用户表 PCMC_USER 与机构表 PCMC_DEPT。
 */
public class BimisUser {
	private long userid;
	private String userCode;
	private String userName;
	private long deptid;
	private String deptcode;
	private String areano;
	private String corpcode;

	public BimisUser(long userid, String userCode, String userName, long deptid, String deptcode, String areano, String corpcode) {
		this.userid = userid;
		this.userCode = userCode;
		this.userName = userName;
		this.deptid = deptid;
		this.deptcode = deptcode;
		this.areano = areano;
		this.corpcode = corpcode;
	}

	public long getUserid() {
		return userid;
	}

	public String getUserCode() {
		return userCode;
	}

	public String getUserName() {
		return userName;
	}

	public long getDeptid() {
		return deptid;
	}

	public String getDeptcode() {
		return deptcode;
	}

	public String getAreano() {
		return areano;
	}

	public String getCorpcode() {
		return corpcode;
	}
}
