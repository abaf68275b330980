package com.calrevo.reader.storeui.common;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

	/**
	 * Returns a string containing the stack trace for the throwable.
	 *
	 * @param throwable throwable
	 * @return string containing the stack trace
	 */
	public static String getExceptionStackTraceStr(Throwable throwable) {
		StringWriter stackTraceStrWriter = new StringWriter();
		PrintWriter stackTracePrintWriter = new PrintWriter(stackTraceStrWriter);
		throwable.printStackTrace(stackTracePrintWriter);
		stackTracePrintWriter.flush();
		stackTraceStrWriter.flush();
		return stackTraceStrWriter.toString();
	}

	/**
	 * Returns a string containing the details of the throwable, including
	 * its class, the exception message, and its stack trace.
	 *
	 * @param throwable throwable
	 * @return string containing details of the throwable
	 */
	public static String getExceptionDetailsStr(Throwable throwable) {
		String detailsStr = String.format("%s: %s\n%s",
				throwable.getClass().getName(),
				throwable.getMessage(),
				getExceptionStackTraceStr(throwable));
		return detailsStr;
	}

}
