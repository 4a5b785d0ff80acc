package org.ow2.odis.lifeCycle;

/**
 * This class exhibits the cause of tuning adaptation. The Cause value, its
 * begin and end dates, and its detail are set in the cause.
 * 
 * @see Behavior
 * 
 */
public class Cause
{
	public static final int BUFFER_OUT_OVERFLOW = -1;
	public static final int SENDING_OVERFLOW = -2;
	public static final int LINK_ERROR = -4;
	/**
	 * For USER_REQUEST causes, set userLevelRequest before handing the cause to Behavior, because
	 * Behavior compares causes by that level and it defaults to 0.
	 */
	public static final int USER_REQUEST = -3;
	public static final int EXTRA_DOMAIN_REQUEST = 10;
	public static final int DOMAIN_REQUEST = 20;
	public static final int NODE_REQUEST = 30;

	/** Type of the cause. */
	private int value = 0;

	/**
	 * in case of user demand, the value indicates the suspension level
	 */
	private int userLevelRequest = 0;

	/** Defines when the cause starts. */
	private long begin = -1;
	/** Defines when the cause ends. */
	private long end = -1;

	/** Gives details about the cause. */
	private String detail = "";


	/** Creates an instance of Cause with the specified parameters. */
	public Cause(int value)
	{
		// begin is fixed at construction. end stays -1 until setEnd, and Behavior treats any other
		// value as finished.
		this.begin = System.currentTimeMillis();
		this.value = value;
		this.detail = "";
	}

	/** Creates an instance of Cause with the specified parameters. */
	public Cause(int value, String detail)
	{
		this.begin = System.currentTimeMillis();
		this.value = value;
		this.detail = detail;
	}

	/** Returns the cause detail. */
	public String getDetail()
	{
		return detail;
	}

	/** Defines the detail. */
	public void setDetail(String detail)
	{
		this.detail = detail;
	}

	/** Returns the cause end date. */
	public long getEnd()
	{
		return end;
	}

	/** Sets the date of the end of the cause. */
	public void setEnd()
	{
		// Calling this marks the cause finished; Behavior discards it on its next check.
		end = System.currentTimeMillis();
	}

	/**
	 * Returns the user suspension level.
	 */
	public int getUserLevelRequest()
	{
		return userLevelRequest;
	}

	/**
	 * Sets the suspension level.
	 * 
	 * @param userLevelRequest
	 *            the suspension level
	 */
	public void setUserLevelRequest(int userLevelRequest)
	{
		this.userLevelRequest = userLevelRequest;
	}

	/** Returns the cause value. */
	public int getValue()
	{
		return value;
	}

	/** Get the cause begin date */
	public long getBegin()
	{
		return begin;
	}
}
