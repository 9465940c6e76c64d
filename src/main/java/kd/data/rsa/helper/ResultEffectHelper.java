/*
 * Looks up score bands in the rsa_resulteffect entity. getSingle finds the band that contains a
 * given score, and getPeakRange reports the lowest start and highest end over all bands. Both use
 * the same enable = "1" and status = "C" filters, so they read the same set of rows.
 */
package kd.data.rsa.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ResultEffectHelper {

    private ResultEffectHelper() {
    }

    /**
     * 根据风险评估结果得分，查询结果影响表
     * @param resultScore 风险评估结果得分
     */
    public static DynamicObject getSingle(BigDecimal resultScore) {
        // A null score returns null before any query is built.
        if (resultScore == null) {
            return null;
        }
        // 查询条件 - 结果影响表：包含得分大于起始分数、小于等于结束分数
        QFilter sourceFilter = new QFilter("scorefrom", "<", resultScore).and("scoreto", ">=", resultScore);
        // 查询条件 - 结果影响表：是否启用
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // 查询条件 - 结果影响表：数据状态
        QFilter statusFilter = new QFilter("status", "=", "C");
        // Each band is open at the start and closed at the end. For example, a score of 60 matches
        // a 40–60 band (60 > 40, 60 ≤ 60) but not a 60–80 band, because 60 < 60 fails.
        return BusinessDataServiceHelper.loadSingleFromCache("rsa_resulteffect", new QFilter[]{sourceFilter, enableFilter, statusFilter});
    }

    /**
     * 查询已启用结果影响表的最小起始分数与最大结束分数，无数据时返回空数组
     */
    public static int[] getPeakRange() {
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        // With a limit of 1 and ascending order, the single row holds the smallest scorefrom; the
        // next query gets the largest scoreto the same way.
        DynamicObjectCollection peakMinDyCol = QueryServiceHelper.query("rsa_resulteffect", "id,scorefrom", new QFilter[]{enableFilter, statusFilter}, "scorefrom asc", 1);
        DynamicObjectCollection peakMaxDyCol = QueryServiceHelper.query("rsa_resulteffect", "id,scoreto", new QFilter[]{enableFilter, statusFilter}, "scoreto desc", 1);
        if (peakMinDyCol.isEmpty() || peakMaxDyCol.isEmpty()) {
            // Callers must check the length, because no matching rows gives a zero-length array
            // rather than null.
            return new int[0];
        }
        DynamicObject peakMinDy = peakMinDyCol.get(0);
        DynamicObject peakMaxDy = peakMaxDyCol.get(0);
        return new int[]{peakMinDy.getInt("scorefrom"), peakMaxDy.getInt("scoreto")};
    }

}
