/*
 * Exercises SocketLoggerUtils against a local ServerSocket on a free port. Registering a logger
 * ships its events over a socket, and registering with no loggers attaches to the root logger.
 * Registering twice swaps in a new started appender and stops the old one, and unregister acts
 * only on the matching host and port. Each appender is named host:port, which is how the tests
 * look it up.
 */
package com.jalrivia.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.net.server.HardenedLoggingEventInputStream;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class SocketLoggerUtilsTest {

    private final Logger logger = (Logger) LoggerFactory.getLogger("test.socket");
    private ServerSocket receiver;
    private String name;

    @BeforeEach
    void openReceiver() throws Exception {
        receiver = new ServerSocket(0);
        name = "localhost:" + receiver.getLocalPort();
    }

    @AfterEach
    void closeReceiver() throws Exception {
        // Runs after every test so no appender from one test stays attached to the shared loggers.
        // Unregistering a pair that was never registered does not throw, as the last test shows.
        SocketLoggerUtils.unregister("localhost", receiver.getLocalPort());
        receiver.close();
    }

    @Test
    void registeredLoggerShipsItsEventsToTheReceiver() throws Exception {
        SocketLoggerUtils.register("localhost", receiver.getLocalPort(), logger);
        logger.info("断点下载 {}", "固件");

        // Makes accept throw SocketTimeoutException after 10 seconds instead of hanging if the
        // appender never connects.
        receiver.setSoTimeout(10_000);
        try (Socket socket = receiver.accept();
             HardenedLoggingEventInputStream in = new HardenedLoggingEventInputStream(socket.getInputStream())) {
            // The appender sends serialized logging events, so the first object read is the event
            // logged above, still carrying its logger name.
            ILoggingEvent event = (ILoggingEvent) in.readObject();
            assertEquals("断点下载 固件", event.getFormattedMessage());
            assertEquals("test.socket", event.getLoggerName());
        }
    }

    @Test
    void registerWithoutLoggersAttachesToTheRootLogger() {
        Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        SocketLoggerUtils.register("localhost", receiver.getLocalPort());

        assertTrue(root.getAppender(name).isStarted());
        // The named logger holds no appender of that name itself.
        assertNull(logger.getAppender(name));
    }

    @Test
    void registeringAgainReplacesTheOldAppender() {
        SocketLoggerUtils.register("localhost", receiver.getLocalPort(), logger);
        Appender<ILoggingEvent> old = logger.getAppender(name);
        SocketLoggerUtils.register("localhost", receiver.getLocalPort(), logger);

        List<Appender<ILoggingEvent>> named = new ArrayList<>();
        // Counts by name, because getAppender would return only one appender even if duplicates
        // were attached.
        logger.iteratorForAppenders().forEachRemaining(a -> {
            if (name.equals(a.getName())) {
                named.add(a);
            }
        });
        assertEquals(1, named.size());
        assertTrue(named.get(0).isStarted());
        assertFalse(old.isStarted());
    }

    @Test
    void unregisterStopsAndDetachesOnlyThatHost() {
        SocketLoggerUtils.register("localhost", receiver.getLocalPort(), logger);
        Appender<ILoggingEvent> appender = logger.getAppender(name);

        // A neighbouring port gives a different name, so this call leaves the registered appender
        // attached and running.
        SocketLoggerUtils.unregister("localhost", receiver.getLocalPort() + 1);
        assertNotNull(logger.getAppender(name));
        assertTrue(appender.isStarted());

        SocketLoggerUtils.unregister("localhost", receiver.getLocalPort());
        assertNull(logger.getAppender(name));
        assertFalse(appender.isStarted());
    }
}
