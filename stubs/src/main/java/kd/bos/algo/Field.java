package kd.bos.algo;

/**
 * 平台替身（stand-in）：数据集的列，toString 为列名。
 */
public class Field {

    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
