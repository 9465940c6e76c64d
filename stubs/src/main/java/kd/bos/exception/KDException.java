package kd.bos.exception;

/**
 * 平台替身（stand-in）：平台异常（非受检）。
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }
}
