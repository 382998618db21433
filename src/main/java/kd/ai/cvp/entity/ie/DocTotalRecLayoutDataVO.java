/*
 * One layout block of a recognised page: its page number, a type string, text, table rows and an
 * untyped position.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;

/**
 * 版面块：页码、类型（text|table|image）、文本、表格行与位置
 */
public class DocTotalRecLayoutDataVO {

    private int pageNum;
    private String type;
    private String text;
    /**
     * The outer list holds rows and each inner list holds the cell texts of one row.
     */
    private List<List<String>> rows;
    /**
     * Untyped, so the position is kept in whatever shape it was bound with.
     */
    private Object position;

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<List<String>> getRows() {
        return rows;
    }

    public void setRows(List<List<String>> rows) {
        this.rows = rows;
    }

    public Object getPosition() {
        return position;
    }

    public void setPosition(Object position) {
        this.position = position;
    }
}
