package org.ow2.odis.stat;

import org.ow2.odis.model.AbstractAttribute;

/**
 * No-op engine: probes are dropped, getNanoTime always returns 0 and reset does nothing.
 */
public class EmptyStat implements IStat
{
	/* (non-Javadoc)
	 * @see org.ow2.odis.stat.IStat#probe(org.ow2.odis.model.AbstractAttribute, long)
	 */
	public void probe(AbstractAttribute attribut, long value)
	{
	}
	
	/* (non-Javadoc)
	 * @see org.ow2.odis.stat.IStat#getNanoTime()
	 */
	public long getNanoTime()
	{
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see org.ow2.odis.stat.IStat#reset()
	 */
	public void reset()
	{}
}
