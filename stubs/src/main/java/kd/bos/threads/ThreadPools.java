package kd.bos.threads;

/**
 * 平台替身（stand-in）：线程池。任务在调用线程中执行完才返回，以便读取其结果。
 */
public class ThreadPools {

    private ThreadPools() {
    }

    /**
     * The task runs on the calling thread.
     */
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
