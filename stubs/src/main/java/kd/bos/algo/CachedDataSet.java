package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.dataset.PersistedArrayRow;

/**
 * 平台替身（stand-in）：已缓存的数据集，可分页读取。
 */
public class CachedDataSet {

    private final String cacheId;

    private final RowMeta rowMeta;

    private final List<Object[]> rows;

    CachedDataSet(String cacheId, RowMeta rowMeta, List<Object[]> rows) {
        this.cacheId = cacheId;
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public String getCacheId() {
        return cacheId;
    }

    public Iterator<Row> iterator(int start, int count) {
        List<Row> page = new ArrayList<>();
        for (int i = start; i < Math.min(rows.size(), start + count); i++) {
            page.add(new PersistedArrayRow(rowMeta, rows.get(i)));
        }
        return page.iterator();
    }
}
