/*
 * Registers a remote log receiver, given as host and port on the command line, for one logger. It
 * then logs each BreakPointDownloadType constant with its description, waits, and unregisters the
 * receiver.
 */
import com.jalrivia.common.util.SocketLoggerUtils;
import com.jalrivia.os.driver.core.enums.BreakPointDownloadType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ships a few log lines to a remote log receiver: java ... SocketLoggerExample.java host port
 */
public class SocketLoggerExample {

    public static void main(String[] args) throws InterruptedException {
        // Both arguments are required: a missing one throws ArrayIndexOutOfBoundsException and a
        // non-numeric port throws NumberFormatException.
        String host = args[0];
        Integer port = Integer.valueOf(args[1]);
        Logger logger = LoggerFactory.getLogger("example.download");

        SocketLoggerUtils.register(host, port, logger);
        for (BreakPointDownloadType type : BreakPointDownloadType.values()) {
            logger.info("断点下载 {}: {}", type, type.getDesc());
        }
        // The appender connects and sends in the background.
        Thread.sleep(2000);
        SocketLoggerUtils.unregister(host, port);
    }
}
