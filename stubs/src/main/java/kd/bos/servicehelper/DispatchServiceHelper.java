/*
 * Looks up a registered service by app and service name, ignoring the cloud id, and calls the
 * first public method whose name and argument count match.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.standin.FasIndexService;

/**
 * 平台替身（stand-in）：跨应用调用。按应用与服务名找到服务，以方法名调用。
 * 只有分析应用（pa）的指标服务，由 stubs 中的替代实现提供。
 */
public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("pa/FasIndexService", new FasIndexService());
    }

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new KDException("Service " + appId + "/" + serviceName + " does not exist");
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new KDException(e.getCause().getMessage());
                } catch (IllegalAccessException e) {
                    throw new KDException(e.getMessage());
                }
            }
        }
        throw new KDException("Method " + methodName + " does not exist");
    }
}
