package com.garderen.cds.client.beans;

/**
 * This class is used to throw exception that indicates that a
 * template context information is not available in the dynamic invocation context.
 * This might happen if invoking TemplateContext operation is attempted in an
 * invalid dynamic web presentation context.
 * 
 */
public class TemplateContextException extends CDSException {
	/**
	 * Only message forms exist here, with no constructor that wraps a cause.
	 */
	public TemplateContextException() {super();}
	public TemplateContextException(String msg) {super(msg);}
}
