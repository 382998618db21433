/*
 * Holds model extraction output in two maps, one for plain fields and one for table fields.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;
import java.util.Map;

/**
 * 大模型提取结果：非表格字段与表格字段
 */
public class IeLLMExtractResultVO {

    /**
     * Maps a field key to the list of values extracted for it.
     */
    private Map<String, List<GeneralIEResult.Dict>> llmInfo;
    /**
     * Maps a table key to its rows, where each row maps a column key to one value.
     */
    private Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo;

    public Map<String, List<GeneralIEResult.Dict>> getLlmInfo() {
        return llmInfo;
    }

    public void setLlmInfo(Map<String, List<GeneralIEResult.Dict>> llmInfo) {
        this.llmInfo = llmInfo;
    }

    public Map<String, List<Map<String, GeneralIEResult.Dict>>> getLlmTableInfo() {
        return llmTableInfo;
    }

    public void setLlmTableInfo(Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo) {
        this.llmTableInfo = llmTableInfo;
    }
}
