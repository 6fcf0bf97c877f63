package com.solbevo.vdi.broker.xml.compatibility;

import com.solbevo.vdi.broker.xml.XmlMessageProcessor;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the compatibility checks of XML API messages. A check registered for a message name runs
 * before the message is processed (process); checks registered for all messages run after it
 * (runAllTests). A check that finds the client incompatible throws XmlCompatibilityException,
 * which is not declared here: the processor catches it and answers UNSUPPORTED_VERSION.
 */
public final class CompatibilityManager {

    private static final Logger logger = Logger.getLogger(CompatibilityManager.class);

    /**
     * One compatibility check.
     */
    public interface CompatibilityTest {
        void check(HttpServletRequest request, XmlMessageProcessor processor) throws XmlCompatibilityException;
    }

    private static final Map<String, List<CompatibilityTest>> messageTests = new ConcurrentHashMap<>();
    private static final List<CompatibilityTest> allTests = new CopyOnWriteArrayList<>();

    private CompatibilityManager() {
    }

    /**
     * Registers a check run before messages of the given name are processed.
     */
    public static void register(String messageName, CompatibilityTest test) {
        messageTests.computeIfAbsent(messageName, k -> new CopyOnWriteArrayList<>()).add(test);
    }

    /**
     * Registers a check run after every message.
     */
    public static void registerForAll(CompatibilityTest test) {
        allTests.add(test);
    }

    /**
     * Runs the checks of the processor's message.
     */
    public static void process(HttpServletRequest request, XmlMessageProcessor processor) {
        List<CompatibilityTest> tests = messageTests.get(processor.getMessageName());
        if (tests != null) {
            run(tests, request, processor);
        }
    }

    /**
     * Runs the checks registered for all messages.
     */
    public static void runAllTests(HttpServletRequest request, XmlMessageProcessor processor) {
        run(allTests, request, processor);
    }

    private static void run(List<CompatibilityTest> tests, HttpServletRequest request, XmlMessageProcessor processor) {
        for (CompatibilityTest test : tests) {
            try {
                test.check(request, processor);
            } catch (XmlCompatibilityException e) {
                logger.debug("Compatibility check failed for {}: {}", processor.getMessageName(), e.getMessage());
                CompatibilityManager.<RuntimeException>sneakyThrow(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
