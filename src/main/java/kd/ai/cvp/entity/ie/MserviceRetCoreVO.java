/*
 * One field of an extraction plan: whether it belongs to a table, the table's name and number, and
 * the field's own name and number.
 */
package kd.ai.cvp.entity.ie;

/**
 * 提取方案字段
 */
public class MserviceRetCoreVO {

    /**
     * Held as a String, not a boolean, so its values are whatever the source supplies.
     */
    private String fisTableField;
    /**
     * The table name and number only make sense together with fisTableField.
     */
    private String ftableName;
    private String ftableNumber;
    private String fname;
    private String fnumber;

    public String getFisTableField() {
        return fisTableField;
    }

    public void setFisTableField(String fisTableField) {
        this.fisTableField = fisTableField;
    }

    public String getFtableName() {
        return ftableName;
    }

    public void setFtableName(String ftableName) {
        this.ftableName = ftableName;
    }

    public String getFtableNumber() {
        return ftableNumber;
    }

    public void setFtableNumber(String ftableNumber) {
        this.ftableNumber = ftableNumber;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getFnumber() {
        return fnumber;
    }

    public void setFnumber(String fnumber) {
        this.fnumber = fnumber;
    }
}
