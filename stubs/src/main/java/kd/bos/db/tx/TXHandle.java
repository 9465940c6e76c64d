package kd.bos.db.tx;

import kd.bos.standin.DataStore;

/**
 * 平台替身（stand-in）：事务。标记回滚后关闭时，内存数据库还原到开始时的样子。
 */
public class TXHandle implements AutoCloseable {

    private final Object snapshot = DataStore.snapshot();

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.restore(snapshot);
        }
    }
}
