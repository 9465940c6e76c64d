package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.Values;

/**
 * 平台替身（stand-in）：左连接。左边每行与右边关联字段相等的每一行相连（数字按值），
 * 没有匹配的左行出现一次，右边为空；选择的列先在左边找，再在右边找。
 */
public class JoinDataSet {

    private final DataSet left;

    private final DataSet right;

    private String leftField;

    private String rightField;

    private String[] selectFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.selectFields = fields;
        return this;
    }

    public DataSet finish() {
        RowMeta leftMeta = left.getRowMeta();
        RowMeta rightMeta = right.getRowMeta();
        int leftIndex = DataSet.indexOf(leftMeta, leftField);
        int rightIndex = DataSet.indexOf(rightMeta, rightField);
        String[] fields = selectFields;
        List<Object[]> result = new ArrayList<>();
        for (Object[] leftRow : left.rows()) {
            boolean matched = false;
            for (Object[] rightRow : right.rows()) {
                if (leftRow[leftIndex] != null && Values.equalsValue(leftRow[leftIndex], rightRow[rightIndex])) {
                    result.add(pick(fields, leftRow, rightRow));
                    matched = true;
                }
            }
            if (!matched) {
                result.add(pick(fields, leftRow, null));
            }
        }
        return new DataSet(new RowMeta(fields), result);
    }

    private Object[] pick(String[] fields, Object[] leftRow, Object[] rightRow) {
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            int index = left.getRowMeta().getFieldIndex(fields[i]);
            if (index >= 0) {
                values[i] = leftRow[index];
            } else {
                values[i] = rightRow == null ? null : rightRow[DataSet.indexOf(right.getRowMeta(), fields[i])];
            }
        }
        return values;
    }
}
