/*
 * Gives each call source a numeric string code from "1" to "5", which getCode returns.
 */
package kd.ai.cvp.common.Enum;

/**
 * 调用来源类型，随调用计数一起上报
 */
public enum SourceTypeEnum {
    EXTRACT_VARIABLES_SITE("1"),
    INFOEXTRACT("2"),
    FILEDIFFERENCE("3"),
    PRESETTEMPLATE("4"),
    SELFDESIGNTEMPLATE("5");

    private final String code;

    SourceTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
