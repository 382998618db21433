/*
 * Maps each counted service to the fixed string name under which license usage is recorded;
 * getName returns that string.
 */
package kd.ai.cvp.common.Enum;

/**
 * 许可计数的服务名称
 */
public enum LicenseCountServiceNameEnum {
    EXTRACT_VARIABLES("cvp_extract_variables"),
    QUICK_DOC_DIFF("cvp_quick_doc_diff"),
    COMPLEX_DOC_EXTRACT("cvp_complex_doc_extract"),
    INFO_EXTRACT("cvp_info_extract"),
    TABLE_DIFF("cvp_table_diff");

    private final String name;

    LicenseCountServiceNameEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
