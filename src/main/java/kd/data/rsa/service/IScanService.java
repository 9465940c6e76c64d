package kd.data.rsa.service;

/**
 * 风险扫描服务接口
 *
 * @param <T> 扫描参数实体类
 */
public interface IScanService<T> {

    /**
     * 风险扫描业务核心接口
     *
     * @param scanParam 扫描参数实体类
     */
    void execute(T scanParam);
}
