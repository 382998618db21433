package kd.ai.cvp.entity.ie;

/**
 * 变量标记位提取入参，任意JSON对象均可绑定
 */
public class VariableSiteVO {
}
