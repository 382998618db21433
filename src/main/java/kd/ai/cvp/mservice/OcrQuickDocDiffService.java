/*
 * Single-method contract that takes a map of string parameters and returns a result map.
 */
package kd.ai.cvp.mservice;

import java.util.Map;

/**
 * 快捷差异比对微服务接口。
 */
public interface OcrQuickDocDiffService {

    Map<String, Object> quickDocDiff(Map<String, String> map);
}
