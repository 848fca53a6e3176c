// Does the pipeline's part: reads $inbound, $outbound, $body and the response from files, then calls the callouts.
import com.bea.wli.sb.context.EndpointType;
import com.bea.wli.sb.context.FaultType;
import com.oracle.retail.rsb.decorator.instrumentation.DecoratorInstrumentation;

import java.io.File;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.xmlsoap.schemas.soap.envelope.Body;

/**
 * Usage: SendEvent appName inbound.xml outbound.xml request.xml response.xml, the response being a soapenv:Body or a con:fault.
 */
public class SendEvent {

    /**
     * Sends one event.
     * @param args the application name and the four files
     * @throws Exception if a file can't be read
     */
    public static void main(final String[] args) throws Exception {
        final XmlOptions options = new XmlOptions().setLoadReplaceDocumentElement(null);
        final File response = new File(args[4]);
        final XmlCursor cursor = XmlObject.Factory.parse(response).newCursor();
        cursor.toFirstChild();
        System.out.println("ECID: " + DecoratorInstrumentation.setEcidInContext());
        DecoratorInstrumentation.sendEvent(null, args[0], new java.util.Date().toString(),
                EndpointType.Factory.parse(new File(args[1]), options), EndpointType.Factory.parse(new File(args[2]), options),
                Body.Factory.parse(new File(args[3]), options), "fault".equals(cursor.getName().getLocalPart())
                        ? FaultType.Factory.parse(response, options) : Body.Factory.parse(response, options));
    }
}
