package kd.bos.algo.util;

import java.io.Serializable;

/**
 * 平台替身（stand-in）：二元组。
 */
public class Tuple2<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final A item1;

    public final B item2;

    public Tuple2(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
