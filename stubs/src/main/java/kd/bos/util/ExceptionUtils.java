package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 平台替身（stand-in）：异常堆栈文本。
 */
public class ExceptionUtils {

    private ExceptionUtils() {
    }

    public static String getExceptionStackTraceMessage(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
