package com.oracle.retail.rsb.decorator.instrumentation;

import com.bea.wli.sb.context.EndpointType;
import com.bea.wli.sb.context.FaultType;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xmlbeans.XmlObject;
import org.xmlsoap.schemas.soap.envelope.Body;

import weblogic.diagnostics.context.DiagnosticContextHelper;

/**
 * Reflectively calls the
 * <code>com.oracle.retail.rsb.decorator.instrumentation.impl.DecoratorInstrumentationProcessor</code>
 * implementation.
 *
 */
public class DecoratorInstrumentation {

    private static final Logger LOG = Logger.getLogger(DecoratorInstrumentation.class.getName());

    private static final String INSTRUMENTATION_CLASS_NAME = "com.oracle.retail.rsb.decorator.instrumentation.impl.DecoratorInstrumentationProcessor";

    /** Is auditing enabled. */
    private static boolean isAdutingEnabled;

    /** Is tracing enabled. */
    private static boolean isTracingEnabled;

    /**
     * The Only Constructor
     */
    public DecoratorInstrumentation() {
    }

    /**
     * Set ECID in context.
     * @return the string
     */
    public static String setEcidInContext() {
        // Only reads the current diagnostic context id; nothing is written to the context.
        return DiagnosticContextHelper.getContextId();
    }

    /**
     * Determine if Reponse is Success or Fault and pass it to the instrumentation class. The
     * XmlObject param is the reason why only the <code>DecoratorInstrumentationProcessor</code> implementation class can then
     * be referenced/loaded.
     *
     * @param messageEcid the message id
     * @param appName the application name
     * @param requestTimestamp
     * @param inboundRequest
     * @param outboundRequest
     * @param requestXml
     * @param responseXml
     */
    public static void sendEvent(String messageEcid, String appName, final String requestTimestamp, final XmlObject inboundRequest, final XmlObject outboundRequest,
            final XmlObject requestXml, final XmlObject responseXml) {
        long startTime = 0;
        try {
            if (LOG.isLoggable(Level.FINE)) {
                startTime = System.currentTimeMillis();
            }
            // Check for "ping" operation on the Service and skip processing for it
            final String pingOperation = ((EndpointType)inboundRequest).getService().getOperation();
            if (pingOperation.equalsIgnoreCase("ping")) {
                return;
            }

            // Check if ecid passed in else get from context
            if(messageEcid == null) {
                messageEcid = DiagnosticContextHelper.getContextId();
            }

            // Responses that are neither a Body nor a FaultType send no event.
            if (responseXml instanceof Body) {
                processSuccessEvent(messageEcid, appName, requestTimestamp, inboundRequest, outboundRequest, requestXml, responseXml);
            } else if (responseXml instanceof FaultType) {
                processFailureEvent(messageEcid, appName, requestTimestamp, inboundRequest, outboundRequest, requestXml, responseXml);
            }
        } catch (final Exception e) {
            LOG.log(Level.SEVERE, "Error in DecoratorInstrumentation.sendEvent():" + e.getMessage(), e);
        } finally {
            // The timing line is only written when FINE is enabled; startTime stays 0 otherwise.
            if (LOG.isLoggable(Level.FINE)) {
                final String msg = String.format("TIMING_EVENT:DecoratorInstrumentation.sendEvent() took ({%s}) milliseconds.",
                        System.currentTimeMillis() - startTime);
                LOG.fine(msg);
            }
        }
    }

    /**
     * Processes the success event. Synchronized, as the flags it sets and then reads are shared by all threads.
     *
     * @param ecid the message id
     * @param appName
     * @param requestTimestamp
     * @param inboundRequest
     * @param outboundRequest
     * @param requestXml
     * @param responseXml
     * @throws Exception the exception
     */
    private static synchronized void processSuccessEvent(final String ecid, final String appName, final String requestTimestamp, final XmlObject inboundRequest,
            final XmlObject outboundRequest, final XmlObject requestXml, final XmlObject responseXml) throws Exception {

        // Find the DecoratorName, set flag properties
        setInstrumentationProperty(getDecoServiceName(((EndpointType)inboundRequest).getName()));

        // If both isAdutingEnabled and isTracingEnabled are FALSE then skip creation Processor.
        if ((isAdutingEnabled == false)
                && (isTracingEnabled == false)) {
            return;
        }
        // Get a handle on the class and method
        final Class<?> instrumentationClass = getInstrumentationClass();
        // These lookups must match the processor's constructor and method signatures exactly, or
        // NoSuchMethodException is thrown and logged by sendEvent.
        final Constructor<?> constructor = instrumentationClass.getDeclaredConstructor(Boolean.class);
        final Method method = instrumentationClass.getDeclaredMethod("processSuccessEvent", String.class, String.class, String.class, XmlObject.class, XmlObject.class,
                XmlObject.class, XmlObject.class); // if new class implementation is used you have to change this too.

        // Call the method
        final Object obj = constructor.newInstance(isAdutingEnabled);
        method.invoke(obj, ecid, appName, requestTimestamp, inboundRequest, outboundRequest, requestXml, responseXml);

    }

    /**
     * Processes the failure event.
     *
     * @param ecid the message id
     * @param appName
     * @param requestTimestamp
     * @param inboundRequest
     * @param outboundRequest
     * @param requestXml
     * @param responseXml
     * @throws Exception the exception
     */
    private static void processFailureEvent(final String ecid, final String appName, final String requestTimestamp, final XmlObject inboundRequest,
            final XmlObject outboundRequest, final XmlObject requestXml, final XmlObject responseXml) throws Exception {
        // Get a handle on the class and method
        final Class<?> instrumentationClass = getInstrumentationClass();
        // Failure events ignore the auditing and tracing flags and are always sent.
        final Constructor<?> constructor = instrumentationClass.getDeclaredConstructor();
        final Method method = instrumentationClass.getDeclaredMethod("processFailureEvent", String.class, String.class, String.class, XmlObject.class, XmlObject.class,
                XmlObject.class, XmlObject.class); // if new class implementation is used you have to change this too.

        // Call the method
        final Object obj = constructor.newInstance();
        method.invoke(obj, ecid, appName, requestTimestamp, inboundRequest, outboundRequest, requestXml, responseXml);

    }

    /**
     * Gets the instrumentation class.
     *
     * @return the instrumentation class
     * @throws ClassNotFoundException the class not found exception
     */
    private static Class<?> getInstrumentationClass() throws ClassNotFoundException {
        Class<?> instrumentationClass = null;
        try {
            // Calls the DecoratorInstrumentationProcessor class.
            instrumentationClass = Class.forName(INSTRUMENTATION_CLASS_NAME);
        } catch (final ClassNotFoundException e) {
            final String eMsg = String.format("({%s}) class not available in CLASSPATH, please verify "
                    + "domain-home/lib/rsb-decorator-instrumentation-impl.jar",
                    INSTRUMENTATION_CLASS_NAME);
            LOG.log(Level.SEVERE, eMsg, e);
            // Rethrown after logging so the caller stops, and sendEvent logs it again.
            throw e;
        }
        return instrumentationClass;
    }

    /**
     * Sets the auditing and tracing flags for the given decorator from the decorator specific properties,
     * falling back to the global ones. If none are set, both flags are enabled.
     *
     * @param decoratorName is string matching name of primary decorator.jar
     * @throws IOException Signals that an I/O exception has occurred.
     *
     */
    private static void setInstrumentationProperty(final String decoratorName) throws IOException {
        final RsbDecoratorInstrumentationProperties props = RsbDecoratorInstrumentationProperties.getInstance();

        // Both flags are static and shared by all calls, so each is set on every call: a flag with
        // neither a decorator nor a global setting is enabled.
        if ((props.isDecoratorInstrumentationAuditingSet(decoratorName) == false)
                && (props.isDecoratorInstrumentationTracingSet(decoratorName) == false)
                && (props.isGlobalInstrumentationAuditingSet() == false)
                && (props.isGlobalInstrumentationTracingSet() == false)) {
            isAdutingEnabled = true;
            isTracingEnabled = true;
            LOG.log(Level.INFO, "decoratorName(" + decoratorName + ") configured with isAdutingEnabled(" + isAdutingEnabled + ") isTracingEnabled("
                    + isTracingEnabled + ").");
            return;
        }
        // Check for isAdutingEnabled
        if (props.isDecoratorInstrumentationAuditingSet(decoratorName)) {
            // A decorator-specific setting takes precedence over the global one for each flag on
            // its own.
            isAdutingEnabled = props.getDecoratorInstrumentationAuditing(decoratorName);
        } else if (props.isGlobalInstrumentationAuditingSet()) {
            isAdutingEnabled = props.getGlobalInstrumentationAuditing();
        } else {
            isAdutingEnabled = true;
        }

        // Check for isTracingEnabled
        if (props.isDecoratorInstrumentationTracingSet(decoratorName)) {
            isTracingEnabled = props.getDecoratorInstrumentationTracing(decoratorName);
        } else if (props.isGlobalInstrumentationTracingSet()) {
            isTracingEnabled = props.getGlobalInstrumentationTracing();
        } else {
            isTracingEnabled = true;
        }
        LOG.log(Level.INFO, "decoratorName(" + decoratorName + ") configured with isAdutingEnabled(" + isAdutingEnabled + ") isTracingEnabled(" + isTracingEnabled
                + ").");
    }

    /**
     * Takes the passed in service name, strips of <code>$</code> and obtains the decorator name. The decorator name should
     * match the name of the jar file i.e rsb-xxx-decorator.jar
     *
     * @param fullServiceName is string containing full proxy service name
     * @return string
     */
    private static String getDecoServiceName(final String fullServiceName) {
        String decoServiceName;
        if (fullServiceName != null) {
            // Returns the text between the first and second '$', e.g. "a$rsb-x-decorator$b" gives
            // "rsb-x-decorator". With fewer than two '$' the substring call throws
            // StringIndexOutOfBoundsException, which sendEvent catches and logs.
            final int firstIdx = fullServiceName.indexOf("$", 0);
            final int lastIdx = fullServiceName.indexOf("$", firstIdx + 1);
            decoServiceName = fullServiceName.substring(firstIdx + 1, lastIdx);
        } else {
            // A null name yields an empty decorator name, so only global or default settings can
            // apply.
            decoServiceName = "";
            LOG.log(Level.SEVERE, "Proxy service name is null");
        }
        return decoServiceName;
    }

}
