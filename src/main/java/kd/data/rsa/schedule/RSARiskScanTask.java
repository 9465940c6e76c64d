/*
 * Scheduled entry point for automatic risk scanning. The scanparam entry of the request map must
 * be a JSON string whose number is rsa_scanparam, and validate quietly rejects anything else. The
 * id in that JSON selects scan-parameter records through ScanParamHelper. Those records are turned
 * into RiskScanDTO objects and passed in one call to a newly built AutoScanService.
 */
package kd.data.rsa.schedule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.data.rsa.helper.ScanParamHelper;
import kd.data.rsa.model.RiskScanDTO;
import kd.data.rsa.service.AutoScanService;
import kd.data.rsa.service.RiskServiceFactory;

/**
 * 自动扫描定时服务
 */
public class RSARiskScanTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(RSARiskScanTask.class);
    /**
     * Key in the task request map that holds the JSON scan parameter.
     */
    private static final String PARAM_KEY = "scanparam";

    @Override
    public void execute(RequestContext ctx, Map<String, Object> requestParam) throws KDException {
        // requestParam中scanparam为扫描参数的json串，包含id和number（rsa_scanparam）
        logger.info(String.format("[DATA-RSA] RSARiskOverDueTask execute success! map:%s", requestParam)); // 只是做日志，不影响具体业务逻辑
        if (!validate(requestParam)) {
            return;
        }
        // The string is parsed a second time because validate returns only a boolean; it already
        // parsed this same string, so no parse exception is expected here.
        Map<String, Object> paramMap = JSON.parseObject((String) requestParam.get(PARAM_KEY), new TypeReference<Map<String, Object>>() {
        });
        if (paramMap == null) {
            logger.error(String.format("[DATA-RSA] RSARiskOverDueTask parameter is null, requestParam:{%s}, paramKey:{%s}", requestParam, PARAM_KEY));
            return;
        }
        // Only the id is used for the lookup; number served only as the filter in validate.
        Map<Object, DynamicObject> scanParamMap = ScanParamHelper.get((Long) paramMap.get("id"));
        List<RiskScanDTO> riskScanDTOList = RiskScanDTO.batchParseScanParam(scanParamMap.values());
        logger.info(String.format("[DATA-RSA] RSARiskOverDueTask execute riskScanDTOList:%s", SerializationUtils.toJsonString(riskScanDTOList)));
        AutoScanService autoScanService = RiskServiceFactory.getAutoScanService();
        autoScanService.execute(riskScanDTOList);
    }

    /**
     * 校验扫描服务参数的正确性
     *
     * @param requestParam 任务请求参数
     * @return true合法，无异常
     */
    private boolean validate(Map<String, Object> requestParam) {
        if (requestParam == null || requestParam.isEmpty()) { // 参数为空不影响其他业务场景，不打印日志
            return false;
        }
        String scanParam = (String) requestParam.get(PARAM_KEY);
        // A null and an empty scanparam string are both treated as absent.
        if (StringUtils.isEmpty(scanParam)) {// 参数中不包含扫描参数实体类相应key，不影响其他业务场景，不打印日志
            return false;
        }
        Map<String, Object> resultMap;
        try {
            resultMap = JSON.parseObject(scanParam, new TypeReference<Map<String, Object>>() {
            });
        } catch (Exception e) {
            // Malformed JSON is the only rejection that gets logged.
            logger.error("[DATA-RSA] RSARiskScanTask Json parse error!", e);
            return false;
        }
        if (resultMap == null) {
            return false;
        }
        String number = (String) resultMap.get("number");
        // For example, {"id":1,"number":"rsa_scanparam"} passes, while a missing number or any
        // other entity number returns false.
        if (StringUtils.isEmpty(number) || !"rsa_scanparam".equals(number)) { // 此处校验由于业务隔离，不满足不打印日志
            return false;
        }
        return true;
    }
}
