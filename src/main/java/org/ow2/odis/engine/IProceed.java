package org.ow2.odis.engine;

import java.util.List;

/**
 * This interface must be used by every component which need to contribute of the treatment of
 * the on-going flow data.
 */
public interface IProceed {

	/**
	 * This contains the behaviour of the component.
	 * @param data
	 * @return
	 */
	List proceed(Object data);

	/**
	 * This is for the component when it need to be initialized.
	 * @param configFile
	 */
	public boolean init(String configFile);

	/**
	 * This is for the component which need to release resources.
	 */
	public void close();

	/**
	 * For the management of the event notification.
	 * @param event
	 */
	public void notifyFWEvent(FWEvent event);
}
