/*
 * Attaches one Logback SocketAppender per remote host and port to chosen loggers, or to the root
 * logger, and tracks it in a static map keyed by "host:port". The appender is removed on request
 * or when it keeps failing to connect. register tears down any earlier appender under the same key
 * before it creates, attaches and starts a new one, then lazily starts a single daemon timer;
 * unregister stops and detaches it. Every five minutes the timer task reads each appender's status
 * list and drops entries with three or more connection refusals. register and unregister lock on
 * the class, while the timer thread walks the concurrent map without that lock.
 */
package com.jalrivia.common.util;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.net.SocketAppender;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.status.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.slf4j.LoggerFactory;

public class SocketLoggerUtils {

    private static final org.slf4j.Logger self_logger = LoggerFactory.getLogger(SocketLoggerUtils.class);

    /**
     * Maps the "host:port" key to the appender and the loggers it was attached to; it is
     * concurrent because the timer thread reads and removes entries outside the class lock.
     */
    private static final ConcurrentHashMap<String, SocketAppenderRegistered> APPENDERS = new ConcurrentHashMap<>();

    private static final Logger ROOT_LOGGER = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);

    private static Timer scheduledCleaner = null;

    /**
     * 将远程主机注册到 logger 上，如果不填写需要输出到 logger 上，则默认输出至 root logger
     *
     * @param remoteHost    远程主机
     * @param remotePort    远程端口
     * @param loggers       logger 对象
     */
    public static synchronized void register(String remoteHost, Integer remotePort, org.slf4j.Logger ...loggers) {
        String appenderName = buildAppenderName(remoteHost, remotePort);
        SocketAppenderRegistered existed = APPENDERS.get(appenderName);
        // Registering the same host and port again first removes the previous appender, so at most
        // one tracked appender exists per key.
        if (existed != null) {
            existed.stopAndDetach();
            APPENDERS.remove(appenderName);
        }

        // Also stops any appender with this name found on the root logger or the given loggers,
        // including one that is not in the map.
        stopAndDetachAppender(appenderName, loggers);

        SocketAppender appender = new SocketAppender();
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        appender.setContext(loggerContext);
        appender.setPort(remotePort);
        appender.setRemoteHost(remoteHost);
        appender.setName(appenderName);
        appender.setIncludeCallerData(true);

        List<Logger> loggerList = addAndStartAppender(appender, loggers);
        APPENDERS.put(appenderName, new SocketAppenderRegistered(appender, loggerList));

        // Only the first call creates the timer; later calls find it already set and return.
        startScheduledCleaner();
    }

    /**
     * 清除远程主机链接注册
     *
     * @param remoteHost    远程主机
     * @param remotePort    远程端口
     */
    public static synchronized void unregister(String remoteHost, Integer remotePort) {
        String appenderName = buildAppenderName(remoteHost, remotePort);
        SocketAppenderRegistered appenderRegistered = APPENDERS.get(appenderName);
        if (appenderRegistered != null) {
            appenderRegistered.stopAndDetach();
            // Detaching by name from the root logger as well covers an appender of this name left
            // on root that is not among the recorded loggers.
            ROOT_LOGGER.detachAppender(appenderName);
            APPENDERS.remove(appenderName);
        }
    }

    /**
     * 开始定期清理线程，每 5 分钟检查一次，当远程地址连接被拒绝达 3 次时，认为是主机已经不存在，移除该条目
     *
     */
    private static synchronized void startScheduledCleaner() {
        if (scheduledCleaner == null) {
            // The timer thread is a daemon, so it does not keep the JVM alive; the first run comes
            // after 300000 ms (five minutes), then one every 300000 ms.
            scheduledCleaner = new Timer(true);
            scheduledCleaner.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    for (SocketAppenderRegistered appenderRegistered : APPENDERS.values()) {
                        SocketAppender appender = appenderRegistered.getAppender();
                        if (appender.getStatusManager() == null) {
                            continue;
                        }
                        // Counts every refusal this appender added to the status list copy, not just
                        // those since the last run, so three refusals seen at any time trigger removal.
                        int connectionRefused = 0;
                        for (Status status : appender.getStatusManager().getCopyOfStatusList()) {
                            String message = status.getMessage();
                            // Only statuses whose origin is this appender count, so refusals
                            // logged by other appenders in the same context are ignored.
                            if (message != null && status.getOrigin() == appender && message.startsWith("remote peer") && message.endsWith("connection refused")) {
                                connectionRefused++;
                            }
                        }
                        if (connectionRefused >= 3) {
                            appenderRegistered.stopAndDetach();
                            // The two-argument remove deletes the entry only if it still maps to
                            // this registration, so an appender re-registered under the same key
                            // in the meantime stays.
                            APPENDERS.remove(appender.getName(), appenderRegistered);
                            self_logger.warn("远程主机 {}:{} 长时间无法连接，系统已将其清除", appender.getRemoteHost(), appender.getPort());
                        }
                    }
                }
            }, 5 * 60 * 1000, 5 * 60 * 1000);
        }
    }

    private static String buildAppenderName(String remoteHost, Integer remotePort) {
        return remoteHost + ":" + remotePort;
    }

    /**
     * 停止并移除 appender
     *
     * @param appenderName appender 名称
     * @param loggers      logger 对象
     */
    private static void stopAndDetachAppender(String appenderName, org.slf4j.Logger ...loggers) {
        Appender<ILoggingEvent> appender = ROOT_LOGGER.getAppender(appenderName);
        if (appender != null) {
            appender.stop();
            ROOT_LOGGER.detachAppender(appender);
        }
        // A null or empty loggers array leaves only the root logger checked.
        if (loggers != null && loggers.length > 0) {
            for (org.slf4j.Logger logger : loggers) {
                // The cast requires the SLF4J binding to be Logback; any other logger type throws
                // ClassCastException.
                Logger log = (Logger) logger;

                Appender<ILoggingEvent> appender_ = log.getAppender(appenderName);
                if (appender_ != null) {
                    appender_.stop();
                    log.detachAppender(appender_);
                }
            }
        }
    }

    /**
     * 向指定的 logger 添加 appender，如果不填写 logger，则默认为 root logger，并开启 appender
     *
     * @param appender    appender 对象
     * @param loggers     log对象
     * @return            返回 appender 所注册的 loggers
     */
    private static List<Logger> addAndStartAppender(SocketAppender appender, org.slf4j.Logger ... loggers) {
        List<Logger> res = new ArrayList<>();
        // With no loggers given, the appender goes on the root logger, so additive loggers send
        // their events to the remote host too.
        if (loggers == null || loggers.length == 0) {
            ROOT_LOGGER.addAppender(appender);
            res.add(ROOT_LOGGER);
        } else {
            for (org.slf4j.Logger logger : loggers) {
                ((Logger) logger).addAppender(appender);
                res.add((Logger) logger);
            }
        }
        // The appender starts only after it is attached, and the returned list is what
        // stopAndDetach later detaches it from.
        appender.start();
        return res;
    }

    /**
     * Pairs an appender with the loggers it was attached to, so both can be undone together;
     * Lombok generates getters, value equality and a private no-argument constructor that forces
     * the final fields to null.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
    private static class SocketAppenderRegistered {
        final SocketAppender appender;
        final List<Logger> loggers;

        /**
         * Stops the appender before it is detached from each recorded logger.
         */
        void stopAndDetach() {
            appender.stop();
            loggers.forEach(logger -> logger.detachAppender(appender));
        }
    }
}
