/*
 * Checks that the periodic cleaner in SocketLoggerUtils detaches the appender of a host whose
 * connections are refused. It also checks that the cleaner keeps a reachable host, and a host that
 * recovered after refusals and was registered again. The test provokes refusals with ports that
 * nothing listens on and counts the refusal messages in logback's status list. It then polls until
 * the cleaner acts.
 */
package com.jalrivia.common.util;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import java.net.ServerSocket;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * Waits for the cleaner's fixed 5-minute period; leave it out of a quick run with -Dtest.
 */
class SocketLoggerCleanerTest {

    @Test
    void cleanerDropsOnlyTheRefusedHost() throws Exception {
        Logger upLogger = (Logger) LoggerFactory.getLogger("test.cleaner.up");
        Logger downLogger = (Logger) LoggerFactory.getLogger("test.cleaner.down");
        Logger backLogger = (Logger) LoggerFactory.getLogger("test.cleaner.back");
        int downPort;
        int backPort;
        // Both sockets close at the end of this block, so connections to these ports are refused.
        try (ServerSocket closed = new ServerSocket(0); ServerSocket closedToo = new ServerSocket(0)) {
            downPort = closed.getLocalPort();
            backPort = closedToo.getLocalPort();
        }
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        try (ServerSocket receiver = new ServerSocket(0)) {
            SocketLoggerUtils.register("localhost", receiver.getLocalPort(), upLogger);
            // A host that refused 3 times, then comes back and is registered again, stays.
            SocketLoggerUtils.register("localhost", backPort, backLogger);
            // Waits until logback has recorded three refusal statuses for backPort before the host
            // comes back.
            while (context.getStatusManager().getCopyOfStatusList().stream()
                    .filter(s -> ("remote peer localhost:" + backPort + ": connection refused").equals(s.getMessage())).count() < 3) {
                Thread.sleep(1000);
            }
            // From here on something listens on backPort, so the re-registered appender can
            // connect.
            ServerSocket back = new ServerSocket(backPort);
            SocketLoggerUtils.register("localhost", backPort, backLogger);
            SocketLoggerUtils.register("localhost", downPort, downLogger);

            // Two periods at most: an earlier test may have started the cleaner before 3 refusals.
            long deadline = System.currentTimeMillis() + 11 * 60 * 1000;
            // Polls once a second and stops when the cleaner removes the appender or the deadline
            // passes; the assertion below then decides the outcome.
            while (downLogger.getAppender("localhost:" + downPort) != null && System.currentTimeMillis() < deadline) {
                Thread.sleep(1000);
            }
            assertNull(downLogger.getAppender("localhost:" + downPort));
            assertNotNull(upLogger.getAppender("localhost:" + receiver.getLocalPort()));
            assertNotNull(backLogger.getAppender("localhost:" + backPort));
            SocketLoggerUtils.unregister("localhost", receiver.getLocalPort());
            SocketLoggerUtils.unregister("localhost", backPort);
            back.close();
        }
    }
}
