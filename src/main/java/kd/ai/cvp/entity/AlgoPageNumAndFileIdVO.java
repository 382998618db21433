/*
 * Plain holder for a pageNum value and a file id. fileId is a boxed Long that stays null until
 * set, while pageNum defaults to 0.
 */
package kd.ai.cvp.entity;

/**
 * 文件页数与文件id
 */
public class AlgoPageNumAndFileIdVO {

    private int pageNum;
    private Long fileId;

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }
}
