package com.valbetor.jraf.util;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.List;

import org.jdom.Element;

/**
 * 平台 XmlUtil 的替身（stand-in）：Java Bean 转为 Record 元素，子元素以 Bean 的属性名命名。
 */
public class XmlUtil {
	/** Data 元素，含一个 Record。 */
	public static Element createDataObjectElement(Object obj) {
		return new Element("Data").addContent(toRecord(obj));
	}

	/** 每个 Bean 一个 Record，加入 parent。 */
	@SuppressWarnings("rawtypes")
	public static Element toElement(Element parent, List list) {
		for (Object obj : list) {
			parent.addContent(toRecord(obj));
		}
		return parent;
	}

	private static Element toRecord(Object obj) {
		Element record = new Element("Record");
		try {
			for (PropertyDescriptor pd : Introspector.getBeanInfo(obj.getClass(), Object.class).getPropertyDescriptors()) {
				if (pd.getReadMethod() != null) {
					Object value = pd.getReadMethod().invoke(obj);
					record.addContent(new Element(pd.getName()).setText(value == null ? "" : value.toString()));
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return record;
	}
}
