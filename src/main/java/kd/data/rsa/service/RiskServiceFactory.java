/*
 * Static factory for risk services; getAutoScanService builds a new AutoScanService on every call.
 */
package kd.data.rsa.service;

/**
 * 提供风险业务对应的相关上下游接口实现类的服务工厂类
 */
public class RiskServiceFactory {

    private RiskServiceFactory() {

    }

    /**
     * 返回自动扫描服务类
     *
     * @return 自动扫描服务类
     */
    public static AutoScanService getAutoScanService() {
        return new AutoScanService();
    }
}
