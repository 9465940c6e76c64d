/*
 * Builds one rsa_riskanalysislog record for a risk by copying the a_-prefixed fields of an entry
 * row into it, then saves that record straight away.
 */
package kd.data.rsa.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RiskAnalysisLogHelper {

    private static final Log logger = LogFactory.getLog(RiskAnalysisLogHelper.class);

    private RiskAnalysisLogHelper() {
    }

    public static void save(Long riskId, DynamicObject entryDy) {
        // A null entry writes nothing.
        if (entryDy == null) {
            return;
        }
        // 创建日志单
        DynamicObject logDy = BusinessDataServiceHelper.newDynamicObject("rsa_riskanalysislog");
        // riskId is stored as given and is not checked for null.
        logDy.set("risk", riskId);
        logDy.set("name", entryDy.get("a_name"));
        logDy.set("evalno", entryDy.get("a_evalbillno"));
        logDy.set("occscore", entryDy.get("a_occscore"));
        logDy.set("occdesc", entryDy.get("a_occdesc"));
        logDy.set("resultscore", entryDy.get("a_resultscore"));
        logDy.set("resultdesc", entryDy.get("a_resultdesc"));
        logDy.set("level", entryDy.get("a_level"));
        logDy.set("leveldesc", entryDy.get("a_leveldesc"));
        logDy.set("score", entryDy.get("a_score"));
        // 保存
        SaveServiceHelper.save(new DynamicObject[]{logDy});
        logger.error("[DATA-RSA] RiskAnalysisLogHelper save success!");
    }

}
