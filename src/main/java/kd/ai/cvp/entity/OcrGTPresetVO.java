/*
 * Holds one page's table result: an int page number and the tables as an untyped object with no
 * fixed class.
 */
package kd.ai.cvp.entity;

/**
 * 表格识别预设模板的一页结果：页码与识别出的表格（原样保留的JSON）
 */
public class OcrGTPresetVO {

    private int pageNumber;
    private Object tables;

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Object getTables() {
        return tables;
    }

    public void setTables(Object tables) {
        this.tables = tables;
    }
}
