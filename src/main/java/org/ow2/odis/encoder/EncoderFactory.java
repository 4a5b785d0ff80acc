package org.ow2.odis.encoder;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.domain.Domain;
import org.ow2.odis.exception.OdisEncoderException;
import org.ow2.odis.exception.OdisFactoryException;

/**
 * This class create and instanciate a encoder
 */
public class EncoderFactory {

    /**
     * Maps each encoder type to the name of the first encoder registered for it, so a later
     * registration under a different name can be detected and refused.
     */
    private final transient Map mapEncoderDeclaration;

    /**
     * Maps each encoder type to its encoder instance. It is written together with
     * mapEncoderDeclaration, so both maps always hold the same keys.
     */
    private final transient Map mapEncoder;

    /**
     * the logger
     */
    static final Logger LOGGER = 
      Monolog.initialize().getLogger(EncoderFactory.class.getName());

    /**
     * the constructor
     */
    public EncoderFactory() {
    	if (LOGGER.isLoggable(BasicLevel.DEBUG)){
    		LOGGER.log(BasicLevel.DEBUG,"Create EncoderFactory ");
    	}
        this.mapEncoder = new HashMap();
        this.mapEncoderDeclaration = new HashMap();
    }

    /**
     * register one encoder
     * create an encoder and check that there are not two encoder with the same type
     * @param nameEncoder the name
     * @param version the version
     * @throws OdisEncoderException Exception with the encoder
     */
    public synchronized void registerEncoder(final String nameEncoder,
            final String version) throws OdisEncoderException {
        // create an encoder
        IEncoder encoder = null;
        try {
            encoder = (IEncoder) Domain.getInstance().getFactoryInstance().getInstanceOf(
                    nameEncoder, version);
            String typeEncoder = encoder.getType();
            String lastDeclaration = (String) mapEncoderDeclaration
                    .get(typeEncoder);
            // The first encoder registered for a type wins. Registering the same name again only
            // logs. A different name for the same type throws and leaves the first entry in place.
            // In both cases the instance just created is dropped.
            if (lastDeclaration == null) {
                this.mapEncoderDeclaration.put(typeEncoder, nameEncoder);
                this.mapEncoder.put(typeEncoder, encoder);
                if (LOGGER.isLoggable(BasicLevel.DEBUG)){
                    LOGGER.log(BasicLevel.DEBUG, new StringBuffer("encoder ").append(nameEncoder)
                            .append(" is registred").toString());
                }
            } else if (!lastDeclaration.equals(nameEncoder)) {
                // check
                StringBuffer buff = new StringBuffer(
                        "Try to register two differents encoder with same type :");
                buff.append("\nencoder :");
                buff.append(lastDeclaration);
                buff.append("\nencoder :");
                buff.append(nameEncoder);
                buff.append("\nhave the same type :");
                buff.append(typeEncoder);
                LOGGER.log(BasicLevel.ERROR, buff.toString());
                throw new OdisEncoderException(buff.toString());
            } else {
                if (LOGGER.isLoggable(BasicLevel.INFO)){
                    LOGGER.log(BasicLevel.INFO, new StringBuffer("encoder ").append(nameEncoder)
                            .append(" is already registred").toString());
                }
            }
        } catch (final ClassCastException e) {
            // Raised when the created instance does not implement IEncoder. Callers only ever see
            // OdisEncoderException.
            throw new OdisEncoderException(e);
        } catch (final OdisFactoryException e) {
            throw new OdisEncoderException(e);
        }
    }

    /**
     * Returns a registered encoder
     * @param typeEncoder the type
     * @return the encoder
     */
    public IEncoder getEncoder(final String typeEncoder) {
        // if there are not an entry for this key, fall back to the encoder
        // registered for the java.lang.Object type
        IEncoder encoder = (IEncoder) this.mapEncoder.get(typeEncoder);
        // An unknown type falls back to the encoder registered under "java.lang.Object". If there
        // is none, this logs and returns null, so callers must handle null.
        if (encoder == null) {
            encoder = (IEncoder) this.mapEncoder.get(Object.class.getName());
            if (encoder == null) {
                LOGGER.log(BasicLevel.ERROR, new
                        StringBuffer("Try to use unregister encoder type :").append(typeEncoder).toString());
            }
        }
        return encoder;
    }

}
