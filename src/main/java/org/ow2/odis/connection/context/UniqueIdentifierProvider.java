package org.ow2.odis.connection.context;

/**
 * An utilit class in charge to return an  unique identifier using the good technology
 *
 *
 */

public class UniqueIdentifierProvider {
    /**
     * Defaults to DefaultUniqueIdGenerator; after setUniqueIdGenerator, every later getUniqueId
     * call uses the replacement.
     */
    private static IUniqueIdentifierGenerator uniqueIdGenerator =
        new DefaultUniqueIdGenerator();

    /**
     * Return the Unique Id generator.
     * @return IUniqueIdentifierGenerator the unique id generator
     */
    public static IUniqueIdentifierGenerator getUniqueIdGenerator() {
        return uniqueIdGenerator;
    }

    /**
     * Return an unique id from the generator.
     * @return String an unique id from the generator
     */
    public static String getUniqueId() {
        return uniqueIdGenerator.getUniqueId();
    }

    /**
     *  Initialize the generator for Unique ID.
     * @param pUniqueIdGenerator IUniqueIdentifierGenerator new instance generator
     */
    public static void setUniqueIdGenerator(IUniqueIdentifierGenerator pUniqueIdGenerator) {
        // There is no null check, so passing null makes later getUniqueId calls throw
        // NullPointerException.
        uniqueIdGenerator = pUniqueIdGenerator;
    }

}
