/*
 * Namespace class whose nested Dict holds a single extracted text value; IeLLMExtractResultVO
 * builds its maps from Dict.
 */
package kd.ai.cvp.entity.ie;

/**
 * 信息提取结果
 */
public class GeneralIEResult {

    /**
     * 提取出的一个值
     */
    public static class Dict {

        private String text;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
