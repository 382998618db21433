/*
 * Declares a single storage kind, TMP, which carries no data.
 */
package kd.ai.cvp.common.Enum;

/**
 * 文件存储类型，TMP为本地临时文件
 */
public enum StorageTypeEnum {
    TMP
}
