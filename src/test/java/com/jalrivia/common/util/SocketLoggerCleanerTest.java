package com.jalrivia.common.util;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.qos.logback.classic.Logger;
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
        int downPort;
        try (ServerSocket closed = new ServerSocket(0)) {
            downPort = closed.getLocalPort();
        }
        try (ServerSocket receiver = new ServerSocket(0)) {
            SocketLoggerUtils.register("localhost", receiver.getLocalPort(), upLogger);
            SocketLoggerUtils.register("localhost", downPort, downLogger);

            // Two periods at most: an earlier test may have started the cleaner before 3 refusals.
            long deadline = System.currentTimeMillis() + 11 * 60 * 1000;
            while (downLogger.getAppender("localhost:" + downPort) != null && System.currentTimeMillis() < deadline) {
                Thread.sleep(1000);
            }
            assertNull(downLogger.getAppender("localhost:" + downPort));
            assertNotNull(upLogger.getAppender("localhost:" + receiver.getLocalPort()));
            SocketLoggerUtils.unregister("localhost", receiver.getLocalPort());
        }
    }
}
