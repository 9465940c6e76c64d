/*
 * Runs automatic risk scans. The list overload passes each RiskScanDTO through three
 * RiskCheckHelper checks and sends those that pass to the single-DTO execute. That method builds
 * RiskCalculateDTOs and submits them as one RSALazyCalculateTask to a thread pool. No state is
 * kept between calls.
 */
package kd.data.rsa.service;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.data.rsa.helper.RiskCheckHelper;
import kd.data.rsa.model.RiskCalculateDTO;
import kd.data.rsa.model.RiskScanDTO;
import kd.data.rsa.task.RSALazyCalculateTask;

/**
 * 风险扫描定时业务接口实现类
 */
public class AutoScanService implements IScanService<RiskScanDTO> {

    private static final Log logger = LogFactory.getLog(AutoScanService.class);

    @Override
    public void execute(RiskScanDTO riskScanDTO) {
        // 扫描对象为风险时，按风险id收集其关联的风险点id
        Map<Long, List<Long>> riskMap = null;
        // Scan object "1" means individual risks were chosen, so each risk's multi-select riskitem
        // field is mapped to its risk-point ids. For example, risk 10 linked to points 5 and 6
        // becomes 10 -> [5, 6]. For other scan objects, riskMap is passed on as null.
        if ("1".equals(riskScanDTO.getScanObjectStr())) {
            Map<Object, DynamicObject> riskDynMap = BusinessDataServiceHelper.loadFromCache("rsa_risk", "id, riskitem", new QFilter[]{new QFilter("id", "in", riskScanDTO.getRiskIdSet())});
            riskMap = riskDynMap.values().stream().collect(Collectors.toMap(
                    risk -> risk.getLong("id"),
                    risk -> ((MulBasedataDynamicObjectCollection) risk.get("riskitem")).stream()
                            .map(item -> item.getLong("fbasedataid_id"))
                            .collect(Collectors.toList())
            ));
        }

        // 构造计算参数
        List<RiskCalculateDTO> riskCalculateDTOS = RiskCheckHelper.buildCalculateDTOs(riskScanDTO.getRiskItemIdSet().toArray(new Long[0]), riskScanDTO.getScanOrgIdSet().toArray(), riskScanDTO.getAccountPeriodId(), riskScanDTO.getAnalysisPeriodId(), riskMap);
        // With nothing to calculate, no task is created or submitted.
        if (riskCalculateDTOS.isEmpty()) {
            return;
        }
        // 提交线程任务进行计算
        RSALazyCalculateTask task = new RSALazyCalculateTask("autoRiskCheck" + Uuid8.generateShortUuid(), riskCalculateDTOS, 2);
        ThreadPools.executeOnce("AutoScanService", task);
    }

    /**
     * Checks run in order, and the first one that fails skips the DTO without logging; the
     * remaining DTOs are still processed.
     */
    public void execute(List<RiskScanDTO> riskScanDTOList) {
        for (RiskScanDTO riskScanDTO : riskScanDTOList) {
            if (RiskCheckHelper.checkAvailableRiskItem(riskScanDTO.getScanOrgIdSet()).isEmpty()) {
                // 没有可用风险点不执行任何操作
                continue;
            }
            if (!RiskCheckHelper.checkPeriodMatch(riskScanDTO.getScanObjectStr(), riskScanDTO.getPeriodTypeStr(), riskScanDTO.getRiskItemIdSet(), riskScanDTO.getRiskIdSet())) {
                // 期间类型不匹配时，不执行任何操作
                continue;
            }
            if (!RiskCheckHelper.checkOrgFasPermission(riskScanDTO)) {
                // 组织权限校验不通过时放弃扫描
                continue;
            }

            // 校验全部通过后执行计算
            execute(riskScanDTO);
        }
    }
}
