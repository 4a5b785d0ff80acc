/*
 * Contract turning one received byte message into a list of decoded values.
 */
package org.ow2.odis.decoder;

import java.util.List;

public interface IDecoder {
    public List decode(byte[] bytes);
    public String getType();
}
