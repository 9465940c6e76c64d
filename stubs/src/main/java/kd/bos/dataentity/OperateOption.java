package kd.bos.dataentity;

/**
 * 平台替身（stand-in）：操作选项，没有内容。
 */
public class OperateOption {

    private OperateOption() {
    }

    public static OperateOption create() {
        return new OperateOption();
    }
}
