/*
 * Declares an Actor subclass with a token query method that declares JDOMException, and a static
 * main method.
 */
package com.valbetor.sunrpt.report;

import com.valbetor.jraf.services.Actor;

import org.jdom.JDOMException;

public class SmartBiLoginActor  extends Actor{

	
	public void querySmartBiToken() throws JDOMException{
		
	}
	
	public static void main(String[] args) {
		
	}
}
