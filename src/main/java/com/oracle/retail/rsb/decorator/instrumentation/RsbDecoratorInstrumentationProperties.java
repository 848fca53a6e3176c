package com.oracle.retail.rsb.decorator.instrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The decorators' auditing and tracing settings, read once from <code>rsb-decorator-instrumentation.properties</code>
 * on the classpath, with keys <code>&lt;decorator-name&gt;.instrumentation.auditing</code>,
 * <code>&lt;decorator-name&gt;.instrumentation.tracing</code> and the same under <code>global</code>.
 */
public final class RsbDecoratorInstrumentationProperties {

    /** The settings file's name on the classpath. */
    private static final String FILE_NAME = "rsb-decorator-instrumentation.properties";

    /** The name that global settings stand under. */
    private static final String GLOBAL = "global";

    /** The auditing key's suffix. */
    private static final String AUDITING = ".instrumentation.auditing";

    /** The tracing key's suffix. */
    private static final String TRACING = ".instrumentation.tracing";

    /** The one instance, made on first use. */
    private static RsbDecoratorInstrumentationProperties instance;

    /** The settings; none when there is no file. */
    private final Properties props = new Properties();

    /**
     * Reads the settings file, if there is one.
     * @throws IOException if the file can't be read
     */
    private RsbDecoratorInstrumentationProperties() throws IOException {
        try (InputStream in = RsbDecoratorInstrumentationProperties.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
            if (in != null) {
                props.load(in);
            }
        }
    }

    /**
     * Gets the settings, loading them on the first call.
     * @return the settings
     * @throws IOException if the file can't be read
     */
    public static synchronized RsbDecoratorInstrumentationProperties getInstance() throws IOException {
        if (instance == null) {
            instance = new RsbDecoratorInstrumentationProperties();
        }
        return instance;
    }

    /**
     * @param decoratorName the decorator's name
     * @return whether the decorator's auditing is set
     */
    public boolean isDecoratorInstrumentationAuditingSet(final String decoratorName) {
        return props.containsKey(decoratorName + AUDITING);
    }

    /**
     * @param decoratorName the decorator's name
     * @return whether the decorator's tracing is set
     */
    public boolean isDecoratorInstrumentationTracingSet(final String decoratorName) {
        return props.containsKey(decoratorName + TRACING);
    }

    /**
     * @param decoratorName the decorator's name
     * @return the decorator's auditing setting
     */
    public boolean getDecoratorInstrumentationAuditing(final String decoratorName) {
        return Boolean.parseBoolean(props.getProperty(decoratorName + AUDITING).trim());
    }

    /**
     * @param decoratorName the decorator's name
     * @return the decorator's tracing setting
     */
    public boolean getDecoratorInstrumentationTracing(final String decoratorName) {
        return Boolean.parseBoolean(props.getProperty(decoratorName + TRACING).trim());
    }

    /** @return whether global auditing is set */
    public boolean isGlobalInstrumentationAuditingSet() {
        return isDecoratorInstrumentationAuditingSet(GLOBAL);
    }

    /** @return whether global tracing is set */
    public boolean isGlobalInstrumentationTracingSet() {
        return isDecoratorInstrumentationTracingSet(GLOBAL);
    }

    /** @return the global auditing setting */
    public boolean getGlobalInstrumentationAuditing() {
        return getDecoratorInstrumentationAuditing(GLOBAL);
    }

    /** @return the global tracing setting */
    public boolean getGlobalInstrumentationTracing() {
        return getDecoratorInstrumentationTracing(GLOBAL);
    }
}
