package org.ow2.odis.engine;

/**
 * Defines a list of constants use by the Engine In and Out.
 */
public class Const {

    /**
     * Route object transporting payload = null forbidden
     */
    static final String ROUTING_OBJECT_WITH_EMPTY_PAYLOAD = "Routing object contains a payload = null.";

    /**
     * Error message used when the IRouting proceed step yields an object that is not an
     * IRoutingObject.
     */
    static final String INVALID_ROUTING_OBJECT = "The IRouting proceed has produced a Object instead of IRoutingObject. Check your proceed class.";

    /**
     * Error message when a parameter value is null.
     */
    static final String ERR_OBJECT_IS_NULL = "Object must not be null";

    /**
     * Error message when a method parameter value must not be null.
     */
    static final String ERR_PARAM_IS_NULL = "This param must not be null :";
}
