/*
 * Holds one extracted clause as two plain strings, a name and its content.
 */
package kd.ai.cvp.entity.ie;

/**
 * 红线条款：条款名称与条款内容
 */
public class RedClauseExtractVO {

    private String name;
    private String content;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
