/*
 * Looks up the enabled code rules bound to an entity in bos_coderule and draws a bill number from
 * the first of them while holding a distributed lock. getAllCodeRuleByEntity turns each loaded
 * rule's id and name into a CodeRuleInfo. generateNumber reuses that list, returns null when it is
 * empty, and calls CodeRuleServiceHelper.getNumber only after tryLock succeeds, so callers sharing
 * a lockKey take numbers one at a time.
 */
package kd.data.rsa.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 编码规则工具类
 */
public class CodeRuleHelper {

    private CodeRuleHelper() {
    }

    /**
     * 获取实体可用的编码规则
     *
     * @param entityNumber 实体编码
     * @return 可用的编码规则，没有时为空集合
     */
    public static List<CodeRuleInfo> getAllCodeRuleByEntity(String entityNumber) {
        // Only id and name are read, which is all CodeRuleInfo needs; the filter keeps rules whose
        // bizobject is the entity and whose enable flag is "1".
        DynamicObject[] codeRules = BusinessDataServiceHelper.load("bos_coderule", "id,name",
                new QFilter[]{new QFilter("bizobject", "=", entityNumber), new QFilter("enable", "=", "1")});
        List<CodeRuleInfo> codeRuleInfoList = new ArrayList<>(codeRules.length);
        for (DynamicObject codeRule : codeRules) {
            CodeRuleInfo codeRuleInfo = new CodeRuleInfo();
            codeRuleInfo.setId(codeRule.getString("id"));
            codeRuleInfo.setName(codeRule.getString("name"));
            codeRuleInfoList.add(codeRuleInfo);
        }
        return codeRuleInfoList;
    }

    /**
     * 按实体的第一条可用编码规则生成编号，取号时加锁
     *
     * @param entityNumber 实体编码
     * @param data         单据数据
     * @param orgId        组织id
     * @param lockKey      锁
     * @return 编号
     */
    public static String generateNumber(String entityNumber, DynamicObject data, String orgId, String lockKey) {
        List<CodeRuleInfo> codeRuleInfoList = getAllCodeRuleByEntity(entityNumber);
        // When no rule is enabled, the method returns null rather than throwing, so callers must
        // check for null.
        if (codeRuleInfoList.isEmpty()) {
            return null;
        }
        // try-with-resources releases the lock on both the return path and the throw path.
        try (DLock dLock = DLock.create(lockKey)) {
            if (!dLock.tryLock(1000)) {
                throw new KDBizException(ResManager.loadKDString("编号生成繁忙，请稍后再试。", "CodeRuleHelper_0", "data-rsa-business"));
            }
            // When several rules are enabled, the one used is whichever the load returned first.
            return CodeRuleServiceHelper.getNumber(codeRuleInfoList.get(0), data);
        }
    }
}
