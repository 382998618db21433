/*
 * Names three table output formats with their short codes, and reduces a comma-separated request
 * string to the codes it recognises.
 */
package kd.ai.cvp.common.Enum;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * 表格输出类型
 */
public enum TableOutputTypeEnum {
    JSON("json"),
    MARKDOWN("md"),
    HTML("html");

    private final String type;

    TableOutputTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * 保留逗号分隔中已知的类型（按原顺序），都不认识时为json
     */
    public static String getOutputType(String types) {
        // Matching is exact and case-sensitive after trimming, and duplicates are kept. Example: "
        // md,xml, html" gives "md,html"; "MD" or null gives "json".
        String known = types == null ? "" : Arrays.stream(types.split(","))
                .map(String::trim)
                .filter(t -> Arrays.stream(values()).anyMatch(v -> v.type.equals(t)))
                .collect(Collectors.joining(","));
        return known.isEmpty() ? JSON.type : known;
    }
}
