/*
 * Drives the static MessageHandler registry end to end. A service class is started under a queue
 * name, and SendMsg passes a hint with a request bag to that service's work item, then turns the
 * outcome into a result code. The tests cover a successful call, a handler that returns false, one
 * that throws, an unknown queue, the system queue's operation white list, and how PropertyBag
 * looks up, replaces and counts its entries. Each test registers its service under its own queue
 * name.
 */
package com.solbevo.vdi.mfwj;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MessageHandlerTest {

    /** Echoes "value" back, fails "fail", throws on "boom". */
    public static class EchoService implements IService {
        @Override
        public boolean Init(String xml) {
            return true;
        }

        @Override
        public boolean Exit() {
            return true;
        }

        @Override
        public void Pause() {
        }

        @Override
        public void Continue() {
        }

        @Override
        public WorkItem CreateWorkItem() {
            // Each call builds a new work item. The handler checks "boom" before "fail", so no
            // hint takes both branches, and any other hint succeeds by copying the request's
            // "value" into "echo".
            return new WorkItem() {
                @Override
                public boolean MessageHandler(String hint, PropertyBag req, PropertyBag resp) {
                    if ("boom".equals(hint)) {
                        throw new IllegalStateException("boom");
                    }
                    if ("fail".equals(hint)) {
                        resp.setError("refused");
                        return false;
                    }
                    resp.add("echo", req.get("value", null));
                    return true;
                }
            };
        }
    }

    @Test
    void sendsToRegisteredServiceAndReportsFailures() {
        assertTrue(MessageHandler.startServiceByRef("EchoTest", EchoService.class));
        PropertyBag req = new PropertyBag();
        req.add("value", "x");
        PropertyBag resp = new PropertyBag();
        // The queue is given as "echotest" but the service was registered as "EchoTest", so the
        // lookup ignores case. A result of 0 means the handler returned true.
        assertEquals(0, MessageHandler.SendMsg("echotest", "echo", req, resp));
        assertEquals("x", resp.get("echo", null));

        PropertyBag failed = new PropertyBag();
        // A handler that returns false gives RESULT_FAILED, and formatError can still read the
        // error text the handler set on the response.
        assertEquals(MessageHandler.RESULT_FAILED, MessageHandler.SendMsg("EchoTest", "fail", req, failed));
        assertTrue(failed.formatError(MessageHandler.RESULT_FAILED).contains("refused"));

        // The exception thrown inside the handler does not leave SendMsg; it becomes
        // RESULT_EXCEPTION.
        assertEquals(MessageHandler.RESULT_EXCEPTION, MessageHandler.SendMsg("EchoTest", "boom", req, new PropertyBag()));

        PropertyBag missing = new PropertyBag();
        // An unknown queue still writes an error text into the caller's response bag.
        assertEquals(MessageHandler.RESULT_NO_SUCH_QUEUE, MessageHandler.SendMsg("NoSuchQueue", "x", req, missing));
        assertNotNull(missing.getErrorText());
    }

    @Test
    void whiteListLimitsOperations() {
        assertTrue(MessageHandler.startServiceByRef("WhiteListTest", EchoService.class));
        // Only the keys of this bag name the allowed operations, so the value is left empty.
        PropertyBag ops = new PropertyBag();
        ops.add("echo", "");
        PropertyBag body = new PropertyBag();
        body.addBag("OperationList", ops);
        body.add("WorkerName", "WhiteListTest");
        // The list goes to the "system" queue, and WorkerName picks which service it restricts.
        assertEquals(0, MessageHandler.SendMsg("system", "WorkerOperationWhiteList", body, new PropertyBag()));

        assertEquals(0, MessageHandler.SendMsg("WhiteListTest", "echo", new PropertyBag(), new PropertyBag()));
        // Once the list is in place, "fail" is refused with RESULT_NOT_ALLOWED rather than the
        // RESULT_FAILED its handler would give.
        assertEquals(MessageHandler.RESULT_NOT_ALLOWED,
                MessageHandler.SendMsg("WhiteListTest", "fail", new PropertyBag(), new PropertyBag()));
    }

    @Test
    void propertyBagKeepsOrderRepeatsAndTypes() {
        PropertyBag bag = new PropertyBag();
        bag.add("a", "1");
        // add keeps "a" and "A" as two entries, and both match "a", which is why getAll("a")
        // returns 2.
        bag.add("A", "2");
        // set replaces the existing entry, so "b" ends with the single value "y".
        bag.set("b", "x");
        bag.set("b", "y");
        bag.addBool("flag", true);
        PropertyBag inner = new PropertyBag();
        inner.add("k", "v");
        bag.addBag("inner", inner);

        assertEquals("1", bag.get("a", null));
        assertEquals(2, bag.getAll("a").size());
        assertEquals("y", bag.get("b", null));
        assertTrue(bag.getBool("flag", false));
        // The nested bag was added as "inner" and is found as "INNER".
        assertEquals("v", bag.getBag("INNER").get("k", null));
        // The five elements are a, A, b (once, because set replaced it), flag and inner.
        assertEquals(5, bag.getElements().size());
        // The default applies only to a missing key. A present but non-numeric value such as "y"
        // throws instead.
        assertThrows(NumberFormatException.class, () -> bag.getInt("b", 0));
        assertEquals(7, bag.getInt("missing", 7));

        // Afterwards contains("a") is false, so neither "a" nor "A" is left for the case-blind
        // lookup.
        assertTrue(bag.remove("a", true));
        assertFalse(bag.contains("a"));
    }
}
