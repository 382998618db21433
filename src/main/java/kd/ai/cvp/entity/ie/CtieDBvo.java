/*
 * Carries the values stored for one complex-document extraction task: its id and status, the
 * caller's callback data, the document's name, path and page count, and the extraction options.
 * The boolean options use get-prefixed getters, so bean tools see properties named
 * extractImageInDoc, extractTable and docWithSiteAndPage.
 */
package kd.ai.cvp.entity.ie;

import java.util.Map;

/**
 * 复杂文档提取任务的入库信息
 */
public class CtieDBvo {

    /**
     * A primitive long, so an unset id reads as 0 rather than null; CtieResultVO keeps the task id
     * as a String instead.
     */
    private long taskId;
    private String status;
    /**
     * String-to-string map of callback data supplied with the task; it stays null until set.
     */
    private Map<String, String> callbackInfo;
    private String docName;
    private String docPath;
    /**
     * A primitive int, so it is 0 when unset.
     */
    private int pageCount;
    private boolean extractImageInDoc;
    private boolean extractTable;
    /**
     * Kept as a plain String with no check against TableOutputTypeEnum here.
     */
    private String tableOutputType;
    private boolean docWithSiteAndPage;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Map<String, String> getCallbackInfo() {
        return callbackInfo;
    }

    public void setCallbackInfo(Map<String, String> callbackInfo) {
        this.callbackInfo = callbackInfo;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getDocPath() {
        return docPath;
    }

    public void setDocPath(String docPath) {
        this.docPath = docPath;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public boolean getExtractImageInDoc() {
        return extractImageInDoc;
    }

    public void setExtractImageInDoc(boolean extractImageInDoc) {
        this.extractImageInDoc = extractImageInDoc;
    }

    public boolean getExtractTable() {
        return extractTable;
    }

    public void setExtractTable(boolean extractTable) {
        this.extractTable = extractTable;
    }

    public String getTableOutputType() {
        return tableOutputType;
    }

    public void setTableOutputType(String tableOutputType) {
        this.tableOutputType = tableOutputType;
    }

    public boolean getDocWithSiteAndPage() {
        return docWithSiteAndPage;
    }

    public void setDocWithSiteAndPage(boolean docWithSiteAndPage) {
        this.docWithSiteAndPage = docWithSiteAndPage;
    }
}
