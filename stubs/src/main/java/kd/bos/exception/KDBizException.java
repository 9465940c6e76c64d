package kd.bos.exception;

/**
 * 平台替身（stand-in）：业务异常。
 */
public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
