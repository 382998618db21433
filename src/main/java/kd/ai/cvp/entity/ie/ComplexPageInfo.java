/*
 * Describes one page of a complex document by its page number, with its width and height as
 * doubles. CtieResultVO holds a list of these as pageInfo.
 */
package kd.ai.cvp.entity.ie;

/**
 * 复杂文档页信息
 */
public class ComplexPageInfo {

    private int pageNum;
    private double width;
    private double height;

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }
}
