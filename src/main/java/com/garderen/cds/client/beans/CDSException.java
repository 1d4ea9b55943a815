package com.garderen.cds.client.beans;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This class is a wrapper around a {@link java.lang.Exception}.
 */
public class CDSException extends java.lang.Exception
{
	/** Exception */
	protected Exception mException = null;

	// exception types
	/** CDSException type */
	static final public String NOSYSTEMDB = "could not get system db connection";
	/** CDSException type */
	static final public String INVALIDPATH = "invalid path: ";
	/** CDSException type */
	static final public String INVALIDURL = "invalid url: ";
	/** CDSException type */
	static final public String VARNOTFOUND = ": variable not found in config";

	/**
	 * Create a CDSException object with no parameters.
	 */
	public CDSException()
	{
		super();
	}

	/**
	 * Create a CDSException object with a message.
	 *
	 * @param  msg The detail message for the exception.
	 */
	public CDSException (String msg)
	{
		super(msg);
	}

	/**
	 * Create a CDSException object with an exception.
	 *
	 * @param  e The parent exception.
	 */
	public CDSException(Exception e)
	{
		super(e.getMessage());
		mException = e;
	}

	/**
	 * Create a CDSException object with a message and an exception.
	 *
	 * @param  msg The detail message for the exception.
	 * @param  e   The parent exception.
	 */
	public CDSException(String msg, Exception e)
	{
		super(msg);
		mException = e;
	}

	/**
	 * Prints the stack trace for this exception.
	 */
	public void printStackTrace()
	{
		if (mException != null)
		{
			System.out.println(this);
			mException.printStackTrace();
		}
		else super.printStackTrace();
	}

	/**
	 * Prints the stack trace for this exception to a stream.
	 */
	public void printStackTrace(PrintStream s)
	{
		if (mException != null)
		{
			s.println(this);
			mException.printStackTrace(s);
		}
		else super.printStackTrace(s);
	}

	/**
	 * Prints the stack trace for this exception to a print writer.
	 */
	public void printStackTrace(PrintWriter s)
	{
		if (mException != null)
		{
			s.println(this);
			mException.printStackTrace(s);
		}
		else super.printStackTrace(s);
	}
}

// end of file
