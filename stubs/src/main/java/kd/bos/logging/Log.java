package kd.bos.logging;

/**
 * 平台替身（stand-in）：日志。
 */
public interface Log {

    void info(String message);

    void error(String message);

    void error(String message, Throwable throwable);
}
