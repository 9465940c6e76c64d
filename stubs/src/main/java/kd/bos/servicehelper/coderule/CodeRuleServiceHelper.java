/*
 * Number = prefix + today yyyyMMdd + per-rule DataStore counter; dataEntity is ignored.
 */
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.standin.DataStore;

/**
 * 平台替身（stand-in）：按编码规则取号，即规则前缀 + yyyyMMdd + 每条规则递增的 4 位流水号。
 */
public class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    public static String getNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataEntity) {
        DynamicObject rule = DataStore.get("bos_coderule", codeRuleInfo.getId());
        if (rule == null) {
            throw new KDBizException("CodeRule " + codeRuleInfo.getId() + " does not exist");
        }
        String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
        return prefix + new SimpleDateFormat("yyyyMMdd").format(new Date())
                + String.format("%04d", DataStore.nextSerial(rule.get("id")));
    }
}
