/*
 * Returns useorg in the given ids or useorg null, ignoring the entity and includeShared.
 */
package kd.bos.servicehelper.basedata;

import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 平台替身（stand-in）：组织可用的基础资料，即使用组织（useorg）是这些组织之一，或没有使用组织（共享）。
 */
public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return getBaseDataFilter(entityName, Collections.singletonList(orgId), true);
    }

    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeShared) {
        return new QFilter("useorg", "in", orgIds).or(new QFilter("useorg", "=", null));
    }
}
