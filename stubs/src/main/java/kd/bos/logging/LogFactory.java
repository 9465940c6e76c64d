package kd.bos.logging;

/**
 * 平台替身（stand-in）：日志写到标准错误。
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO  " + name + " - " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + " - " + message);
            }

            @Override
            public void error(String message, Throwable throwable) {
                System.err.println("ERROR " + name + " - " + message + " : " + throwable);
            }
        };
    }
}
