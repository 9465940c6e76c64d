/*
 * Scheduled job that refreshes overdue flags in two passes, first on risks through RiskHelper and
 * then on risk work through RiskWorkHelper; the context and parameter map go unused.
 */
package kd.data.rsa.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.data.rsa.helper.RiskHelper;
import kd.data.rsa.helper.RiskWorkHelper;

/**
 * 定时更新风险处置过期提醒和预警风险的过期提醒
 */
public class RSARiskOverDueTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(RSARiskOverDueTask.class);

    @Override
    public void execute(RequestContext ctx, Map<String, Object> map) throws KDException {
        logger.info("[DATA-RSA] RSARiskOverDueTask execute success!"); // 只是做日志，不影响具体业务逻辑
        // The risk pass runs first, so an exception here ends the task before the risk-work update
        // and its log line.
        RiskHelper.batchUpdateOverDue();
        logger.info("[DATA-RSA] RSARiskOverDueTask update risk sucess!");
        RiskWorkHelper.batchUpdateOverDue();
        logger.info("[DATA-RSA] RSARiskOverDueTask update riskwork sucess!");
    }
}
