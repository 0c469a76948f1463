package com.valbetor.jraf.util;

import com.valbetor.jraf.services.BimisUser;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * 平台请求包 PkgUtil 的替身（stand-in）：请求的 ReqData 与 PageInfo、登录用户，
 * 以及处理后的响应（RspData 与要下载的文件）。
 */
public class PkgUtil {
	private final Element reqData;
	private final Element pageInfo;
	private final BimisUser user;
	private final Element response = new Element("Response");
	private final Element rspData = new Element("RspData");

	/** request 含 ReqData，可含 PageInfo（PageSize、PageNo，缺省 10、1）。 */
	public PkgUtil(Element request, BimisUser user) {
		Element data = request.getChild("ReqData");
		this.reqData = data == null ? new Element("ReqData") : data;
		Element page = request.getChild("PageInfo");
		if (page == null) {
			page = new Element("PageInfo");
			page.addContent(new Element("PageSize").setText("10"));
			page.addContent(new Element("PageNo").setText("1"));
		}
		this.pageInfo = page;
		this.user = user;
		response.addContent(rspData);
	}

	public Element getReqData() {
		return reqData;
	}

	/** 请求字段的值，没有该字段时为 null。 */
	public String getReqDataStr(String name) throws JDOMException {
		return reqData.getChildText(name);
	}

	/** 重复字段的全部值。 */
	public List<String> getReqDataTexts(String name) {
		List<String> texts = new ArrayList<String>();
		for (Object e : reqData.getChildren(name)) {
			texts.add(((Element) e).getText());
		}
		return texts;
	}

	public Element getReqPageInfo() throws JDOMException {
		return pageInfo;
	}

	public void setReqPageNo(int pageNo) {
		pageInfo.getChild("PageNo").setText(String.valueOf(pageNo));
	}

	public void setReqPageSize(int pageSize) {
		pageInfo.getChild("PageSize").setText(String.valueOf(pageSize));
	}

	public Long getUserID() {
		return user.getUserid();
	}

	public String getUserCD() {
		return user.getUserCode();
	}

	public String getCorpcode() {
		return user.getCorpcode();
	}

	public void addRspData(String name, String value) throws JDOMException {
		rspData.addContent(new Element(name).setText(value));
	}

	public void addRspData(Element element) throws JDOMException {
		rspData.addContent(element);
	}

	@SuppressWarnings("rawtypes")
	public void addRspData(List content) throws JDOMException {
		rspData.addContent(content);
	}

	/** 响应中要下载的文件：文件路径与下载时的文件名。 */
	public void addRspFilePathName(String path, String downloadName) {
		response.addContent(new Element("File").setAttribute("path", path).setAttribute("name", downloadName));
	}

	/** 平台发回的响应：RspData 与各 File。 */
	public Element getResponse() {
		return response;
	}
}
