package kd.bos.coderule.api;

/**
 * 平台替身（stand-in）：编码规则（bos_coderule 记录的 id 与名称）。
 */
public class CodeRuleInfo {

    private String id;

    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
