// Stand-in for the host's diagnostic context: one generated id per thread.
package weblogic.diagnostics.context;

import java.util.UUID;

/**
 * Gives the current request's diagnostic context id.
 */
public final class DiagnosticContextHelper {

    /** The context id of each thread. */
    private static final ThreadLocal<String> CONTEXT_ID = ThreadLocal.withInitial(() -> UUID.randomUUID().toString());

    /** No instances. */
    private DiagnosticContextHelper() {
    }

    /**
     * Gets the context id of the current thread's request.
     * @return the id, the same on every call on this thread
     */
    public static String getContextId() {
        return CONTEXT_ID.get();
    }
}
