package kd.bos.standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 平台替身（stand-in）：调度器的那一部分。载入数据文件，以其第一个用户（bos_user）为当前用户，
 * 创建任务类并以给定参数调用 execute，然后输出本次保存的记录（按实体）与应用缓存 RSA 的条目。
 * 用法：TaskRunner 数据文件 任务类 [参数名=值 ...]
 */
public class TaskRunner {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: TaskRunner <data.json> <task class> [key=value ...]");
            System.exit(2);
        }
        DataStore.loadFile(args[0]);
        List<DynamicObject> users = DataStore.records("bos_user");
        if (!users.isEmpty()) {
            RequestContext.get().setCurrUserId(users.get(0).getLong("id"));
        }
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        AbstractTask task = (AbstractTask) Class.forName(args[1]).getDeclaredConstructor().newInstance();
        task.execute(RequestContext.get(), params);
        System.out.println("saved: " + DataStore.toJson(DataStore.saved()));
        System.out.println("AppCache RSA: " + DataStore.toJson(AppCache.entries("RSA")));
    }
}
