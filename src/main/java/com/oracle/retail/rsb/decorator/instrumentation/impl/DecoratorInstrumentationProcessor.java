package com.oracle.retail.rsb.decorator.instrumentation.impl;

import com.bea.wli.sb.context.EndpointType;
import com.bea.wli.sb.context.FaultType;

import java.util.logging.Logger;

import org.apache.xmlbeans.XmlObject;

/**
 * Records each instrumentation event that <code>DecoratorInstrumentation</code> sends as one INFO log record.
 */
public class DecoratorInstrumentationProcessor {

    private static final Logger LOG = Logger.getLogger(DecoratorInstrumentationProcessor.class.getName());

    /** Whether events carry the request and response payloads. */
    private final boolean isAuditingEnabled;

    /**
     * Processor for success events.
     * @param isAuditingEnabled whether the payloads are recorded
     */
    public DecoratorInstrumentationProcessor(final Boolean isAuditingEnabled) {
        this.isAuditingEnabled = isAuditingEnabled;
    }

    /**
     * Processor for fault events, which are recorded in full.
     */
    public DecoratorInstrumentationProcessor() {
        this(Boolean.TRUE);
    }

    /**
     * Records a success event.
     *
     * @param ecid the message id
     * @param appName the application name
     * @param requestTimestamp the request's time
     * @param inboundRequest the proxy service endpoint
     * @param outboundRequest the business service endpoint, or null
     * @param requestXml the request body
     * @param responseXml the response body
     */
    public void processSuccessEvent(final String ecid, final String appName, final String requestTimestamp, final XmlObject inboundRequest,
            final XmlObject outboundRequest, final XmlObject requestXml, final XmlObject responseXml) {
        record("SUCCESS", ecid, appName, requestTimestamp, inboundRequest, outboundRequest, requestXml, responseXml, "");
    }

    /**
     * Records a failure event with the fault's error code and reason.
     *
     * @param ecid the message id
     * @param appName the application name
     * @param requestTimestamp the request's time
     * @param inboundRequest the proxy service endpoint
     * @param outboundRequest the business service endpoint, or null
     * @param requestXml the request body
     * @param responseXml the fault
     */
    public void processFailureEvent(final String ecid, final String appName, final String requestTimestamp, final XmlObject inboundRequest,
            final XmlObject outboundRequest, final XmlObject requestXml, final XmlObject responseXml) {
        final FaultType fault = (FaultType) responseXml;
        record("FAILURE", ecid, appName, requestTimestamp, inboundRequest, outboundRequest, requestXml, responseXml,
                " errorCode=" + fault.getErrorCode() + " reason=" + fault.getReason());
    }

    /**
     * Logs one event, with the payloads when auditing is on. The parameters are the process methods' ones, after the
     * status (SUCCESS or FAILURE) and before the text that follows the endpoints.
     */
    private void record(final String status, final String ecid, final String appName, final String requestTimestamp, final XmlObject inboundRequest,
            final XmlObject outboundRequest, final XmlObject requestXml, final XmlObject responseXml, final String detail) {
        final EndpointType proxy = (EndpointType) inboundRequest;
        String msg = String.format("INSTRUMENTATION_EVENT:%s ecid=%s appName=%s requestTimestamp=%s proxyService=%s operation=%s businessService=%s%s",
                status, ecid, appName, requestTimestamp, proxy.getName(), proxy.getService().getOperation(),
                outboundRequest == null ? null : ((EndpointType) outboundRequest).getName(), detail);
        if (isAuditingEnabled) {
            msg += " request=" + requestXml + " response=" + responseXml;
        }
        LOG.info(msg);
    }
}
