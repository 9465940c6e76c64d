package kd.bos.algo;

/**
 * 平台替身（stand-in）：数据集的列定义。
 */
public class RowMeta {

    private final Field[] fields;

    public RowMeta(String... names) {
        fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i]);
        }
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    /**
     * 列序号，没有该列时为 -1
     */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
