package kd.bos.db.tx;

/**
 * 平台替身（stand-in）：开启事务。
 */
public class TX {

    private TX() {
    }

    public static TXHandle required(String name) {
        // The name is ignored, and every call gets a separate handle with its own snapshot, unlike
        // a required transaction, which joins an enclosing one.
        return new TXHandle();
    }
}
