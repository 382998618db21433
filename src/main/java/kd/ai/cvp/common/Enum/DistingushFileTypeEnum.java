/*
 * Lists the four file formats a recognition request may declare.
 */
package kd.ai.cvp.common.Enum;

/**
 * 识别支持的文件类型
 */
public enum DistingushFileTypeEnum {
    JPG, JPEG, PNG, PDF
}
