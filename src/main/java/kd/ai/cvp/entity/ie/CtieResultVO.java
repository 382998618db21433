/*
 * Result of a complex extraction task as returned to callers: the task id, status and progress as
 * strings, the whole document text, the size of each page and the layout blocks.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;

/**
 * 复杂文档提取任务结果
 */
public class CtieResultVO {

    /**
     * A String here, while CtieDBvo stores the same id as a long.
     */
    private String taskId;
    private String status;
    private String progress;
    private String docContent;
    /**
     * One ComplexPageInfo per page, giving width and height for the pages the layout blocks refer
     * to by number.
     */
    private List<ComplexPageInfo> pageInfo;
    /**
     * Layout blocks in list order, each carrying its own page number.
     */
    private List<DocTotalRecLayoutDataVO> layoutData;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getDocContent() {
        return docContent;
    }

    public void setDocContent(String docContent) {
        this.docContent = docContent;
    }

    public List<ComplexPageInfo> getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(List<ComplexPageInfo> pageInfo) {
        this.pageInfo = pageInfo;
    }

    public List<DocTotalRecLayoutDataVO> getLayoutData() {
        return layoutData;
    }

    public void setLayoutData(List<DocTotalRecLayoutDataVO> layoutData) {
        this.layoutData = layoutData;
    }
}
