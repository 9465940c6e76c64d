/*
 * Looks up enabled rsa_occurpossibility rows in status C by their scorefrom and scoreto range:
 * getSingle finds the row containing one score, and getPeakRange reports the lowest and highest
 * bounds over all rows.
 */
package kd.data.rsa.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OccurPossibilityHelper {

    private OccurPossibilityHelper() {}

    public static DynamicObject getSingle(final BigDecimal occScore) {
        // A null score returns null without querying.
        if (occScore == null) {
            return null;
        }
        // The lower bound is exclusive and the upper inclusive: with rows (0,2] and (2,4], a score
        // of 2 picks the first and 2.1 the second.
        QFilter sourceFilter = new QFilter("scorefrom", "<", occScore)
            .and("scoreto", ">=", occScore);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        return BusinessDataServiceHelper.loadSingleFromCache("rsa_occurpossibility",
            new QFilter[] {sourceFilter, enableFilter, statusFilter});
    }

    public static int[] getPeakRange() {
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        DynamicObjectCollection peakMinDyCol = QueryServiceHelper.query("rsa_occurpossibility", "id,scorefrom",
            new QFilter[] {enableFilter, statusFilter}, "scorefrom asc", 1);
        DynamicObjectCollection peakMaxDyCol = QueryServiceHelper.query("rsa_occurpossibility", "id,scoreto",
            new QFilter[] {enableFilter, statusFilter}, "scoreto desc", 1);
        if (!peakMinDyCol.isEmpty() && !peakMaxDyCol.isEmpty()) {
            DynamicObject peakMinDy = peakMinDyCol.get(0);
            DynamicObject peakMaxDy = peakMaxDyCol.get(0);
            return new int[] {peakMinDy.getInt("scorefrom"), peakMaxDy.getInt("scoreto")};
        }
        return new int[] {};
    }

}
