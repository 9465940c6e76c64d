/*
 * Finds the ids of a risk group and of the groups beneath it, matching them by a prefix of the
 * group's long number.
 */
package kd.data.rsa.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RiskGroupHelper {
    private static final String ALGO_KEY = RiskGroupHelper.class.getName();
    private static Log logger = LogFactory.getLog(RiskGroupHelper.class);

    private RiskGroupHelper() {
    }

    public static List<Long> getSubGroupListById(Long groupId) {
        DynamicObject groupDy = BusinessDataServiceHelper.loadSingleFromCache(groupId, "rsa_riskgroup");
        String number = groupDy.getString("number");
        if (StringUtils.isEmpty(number)) {
            return new ArrayList<>();
        }
        // The prefix also matches the group itself, so its id is included when it has status C and
        // is enabled; any group failing either check is left out. A group with an empty number
        // yields an empty list without a query.
        QFilter numberFilter = new QFilter("longnumber", "like", groupDy.getString("longnumber") + '%');
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        Map<Object, DynamicObject> groupMap = BusinessDataServiceHelper.loadFromCache("rsa_riskgroup", "id",
                new QFilter[]{numberFilter, statusFilter, enableFilter});
        return groupMap.values().stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }
}
