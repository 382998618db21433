/*
 * Two independent string lists, one per document. Nothing here aligns them or requires them to be
 * the same length.
 */
package kd.ai.cvp.entity.tda;

import java.util.List;

/**
 * 快捷比对的模板文档与比对文档段落
 */
public class QuickDocDiffLayout {

    private List<String> baseLayouts;
    private List<String> compareLayouts;

    public List<String> getBaseLayouts() {
        return baseLayouts;
    }

    public void setBaseLayouts(List<String> baseLayouts) {
        this.baseLayouts = baseLayouts;
    }

    public List<String> getCompareLayouts() {
        return compareLayouts;
    }

    public void setCompareLayouts(List<String> compareLayouts) {
        this.compareLayouts = compareLayouts;
    }
}
