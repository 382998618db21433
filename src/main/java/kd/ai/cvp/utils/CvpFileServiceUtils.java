/*
 * Saves and reads task files through LocalTempFileCache whatever storage type is passed, and the
 * type is only logged when saving. attFile2TempFile copies an attachment into a temp file and
 * returns its id, closing the attachment stream afterwards.
 */
package kd.ai.cvp.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 文件存取：TMP 类型的文件由 LocalTempFileCache 保存。
 */
public class CvpFileServiceUtils {

    private static final Log logger = LogFactory.getLog(CvpFileServiceUtils.class);

    /**
     * 保存文件，返回临时文件id。
     */
    public static String saveFile(StorageTypeEnum storageType, String fileName, byte[] bytes) throws IOException {
        String id = LocalTempFileCache.saveToLocalTempPath(new ByteArrayInputStream(bytes));
        logger.info("保存{}文件：{}，id：{}", storageType, fileName, id);
        return id;
    }

    /**
     * The storage type is ignored, and the id is one returned by saveFile or attFile2TempFile.
     */
    public static InputStream getFileIn(StorageTypeEnum storageType, String id) throws IOException {
        return LocalTempFileCache.getInputStream(id);
    }

    /**
     * 将附件复制为临时文件，返回临时文件id。
     */
    public static String attFile2TempFile(String url) throws IOException {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return LocalTempFileCache.saveToLocalTempPath(in);
        }
    }
}
