/*
 * Drives DecoratorInstrumentation.sendEvent as the pipeline would, with endpoints and bodies
 * parsed from inline XML, and collects every message logged through the processor's logger into a
 * list that the tests assert on. A shared handler is attached before each test and detached after
 * it, and the timing logger's handlers and level are reset so that no test's setup reaches the
 * next. Each test picks a decorator by the middle part of the proxy endpoint's name and checks
 * payloads, faults, ping calls and concurrent sends.
 */
package com.oracle.retail.rsb.decorator.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bea.wli.sb.context.EndpointType;
import com.bea.wli.sb.context.FaultType;
import com.oracle.retail.rsb.decorator.instrumentation.impl.DecoratorInstrumentationProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xmlsoap.schemas.soap.envelope.Body;

/**
 * Sends events as the pipeline does, under src/test/resources' settings, and reads what is logged.
 */
public class DecoratorInstrumentationTest {

    /**
     * With the document element replaced, the root tag's name is dropped and its attributes and
     * children become the object's content, so roots such as e, b and f parse into any type.
     */
    private static final XmlOptions OPTIONS = new XmlOptions().setLoadReplaceDocumentElement(null);

    private static final Logger EVENTS = Logger.getLogger(DecoratorInstrumentationProcessor.class.getName());

    private static final Logger TIMING = Logger.getLogger(DecoratorInstrumentation.class.getName());

    /**
     * Holds the raw messages from the event logger, and also from the timing logger in the tests
     * that attach the handler there.
     */
    private final List<String> records = new ArrayList<>();

    private final Handler handler = new Handler() {
        @Override
        public void publish(final LogRecord record) {
            records.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @Before
    public void listen() {
        EVENTS.addHandler(handler);
    }

    @After
    public void stop() {
        EVENTS.removeHandler(handler);
        for (final Handler h : TIMING.getHandlers()) {
            TIMING.removeHandler(h);
        }
        // A null level makes the logger inherit its parent's level again, undoing the FINE set by
        // the ping test.
        TIMING.setLevel(null);
    }

    /**
     * The outbound endpoint is always named Business and the request body is always req.
     */
    private void send(final String ecid, final String decorator, final String operation, final String response) throws Exception {
        final String endpoint = "<e xmlns='http://www.bea.com/wli/sb/context' name='Proxy$%s$1'><service><operation>%s</operation></service></e>";
        // A response containing errorCode, as in the fault test, parses as a FaultType; any other
        // parses as a Body.
        final XmlObject responseXml = response.contains("errorCode") ? FaultType.Factory.parse(response, OPTIONS) : Body.Factory.parse(response, OPTIONS);
        DecoratorInstrumentation.sendEvent(ecid, "app", "t0", EndpointType.Factory.parse(String.format(endpoint, decorator, operation), OPTIONS),
                EndpointType.Factory.parse("<e xmlns='http://www.bea.com/wli/sb/context' name='Business'/>", OPTIONS),
                Body.Factory.parse("<b><req/></b>", OPTIONS), responseXml);
    }

    @Test
    public void auditedSuccessCarriesBothPayloadsAndTheContextEcid() throws Exception {
        send(null, "audited", "get", "<b><resp/></b>");
        assertEquals(1, records.size());
        final String event = records.get(0);
        // Passes only if setEcidInContext returns, on this thread after the send, the id that the
        // null ecid was replaced with.
        assertTrue(event, event.startsWith("INSTRUMENTATION_EVENT:SUCCESS ecid=" + DecoratorInstrumentation.setEcidInContext()));
        assertTrue(event, event.contains("businessService=Business") && event.contains("<req/>") && event.contains("<resp/>"));
    }

    @Test
    public void tracingOnlyCarriesNoPayloadWhateverRanBefore() throws Exception {
        // The off decorator is sent first so that the plain one's record shows no flags carried
        // over from it.
        send("e1", "off", "get", "<b><resp/></b>");
        assertTrue(records.isEmpty());
        send("e2", "plain", "get", "<b><resp/></b>");
        assertEquals(1, records.size());
        assertTrue(records.get(0).contains("ecid=e2"));
        assertFalse(records.get(0).contains("<req/>"));
    }

    @Test
    public void faultIsRecordedWhateverTheFlags() throws Exception {
        // The off decorator still yields a record with the request payload, as a processor with
        // auditing on would.
        send("e3", "off", "get", "<f xmlns='http://www.bea.com/wli/sb/context'><errorCode>BEA-1</errorCode><reason>down</reason></f>");
        assertEquals(1, records.size());
        assertTrue(records.get(0), records.get(0).contains("FAILURE") && records.get(0).contains("errorCode=BEA-1") && records.get(0).contains("<req/>"));
    }

    @Test
    public void pingRecordsNoEventAndTimesItsOwnCall() throws Exception {
        // FINE lets the timing messages past the level check, and the shared handler puts them in
        // the same list.
        TIMING.setLevel(Level.FINE);
        TIMING.addHandler(handler);
        send("e4", "audited", "ping", "<b><resp/></b>");
        assertEquals(1, records.size());
        assertTrue(records.get(0), records.get(0).matches("TIMING_EVENT.*\\(\\{\\d{1,5}\\}\\).*"));
    }

    @Test
    public void concurrentEventKeepsItsOwnDecoratorsFlags() throws Exception {
        // A FutureTask lets this thread wait for the other send and see any exception it throws.
        final FutureTask<Void> other = new FutureTask<>(() -> {
            send("e6", "off", "get", "<b><resp/></b>");
            return null;
        });
        TIMING.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                // Once this thread has set its flags, the other sends for another decorator.
                if (record.getMessage().startsWith("decoratorName(audited)")) {
                    new Thread(other).start();
                    // Holds this send for up to half a second while the other thread sends for
                    // off; parkNanos may return sooner.
                    LockSupport.parkNanos(500_000_000L);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        send("e5", "audited", "get", "<b><resp/></b>");
        other.get();
        // One record only: off is expected to log nothing, and this one still carries the audited
        // payload.
        assertEquals(1, records.size());
        assertTrue(records.get(0), records.get(0).contains("<resp/>"));
    }
}
