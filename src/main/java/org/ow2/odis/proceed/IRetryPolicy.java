package org.ow2.odis.proceed;

/**
 * Policy named by ON_EXCEPTION: decides whether an input that made proceed() throw is tried
 * again or dropped.
 */
public interface IRetryPolicy {

	/**
	 * @param object the input on which proceed() has thrown
	 * @return true to try the input again, false to drop it
	 */
	boolean retry(Object object);
}
