package com.valbetor.jraf;

/**
 * 平台 BimisException 的替身（stand-in）：平台数据访问抛出的受检异常。
 */
public class BimisException extends Exception {
	private static final long serialVersionUID = 1L;

	public BimisException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
