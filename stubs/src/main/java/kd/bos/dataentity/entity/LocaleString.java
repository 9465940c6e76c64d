package kd.bos.dataentity.entity;

/**
 * 平台替身（stand-in）：多语言文本，只有一种语言。
 */
public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
