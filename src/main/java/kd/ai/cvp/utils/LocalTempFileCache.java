/*
 * Stores streams as files in one fixed folder under the system temp directory. The caller's id, or
 * a random UUID, is the file name, so a later getInputStream, remove or batchRemove with the same
 * id reaches the same file. Files stay there until one of the remove methods deletes them.
 */
package kd.ai.cvp.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 本地临时文件：保存在 java.io.tmpdir 下的 cvp-localtemp 目录，id 即文件名。
 */
public class LocalTempFileCache {

    private static final Log logger = LogFactory.getLog(LocalTempFileCache.class);

    /**
     * Resolved once, when the class loads, from java.io.tmpdir; the folder itself is only created
     * by a save.
     */
    private static final Path TEMP_DIR = Paths.get(System.getProperty("java.io.tmpdir"), "cvp-localtemp");

    /**
     * 保存为新的临时文件，返回其id。
     */
    public static String saveToLocalTempPath(InputStream in) throws IOException {
        return saveToLocalTempPath(UUID.randomUUID().toString(), in);
    }

    /**
     * 以指定id保存临时文件（已存在则覆盖）。
     */
    public static String saveToLocalTempPath(String id, InputStream in) throws IOException {
        // Runs on every save and does nothing when the folder exists, so saves still work after
        // the folder has been deleted.
        Files.createDirectories(TEMP_DIR);
        // The stream is read to its end but not closed, so the caller still owns it.
        Files.copy(in, TEMP_DIR.resolve(id), StandardCopyOption.REPLACE_EXISTING);
        return id;
    }

    public static InputStream getInputStream(String id) throws IOException {
        // An unknown id raises NoSuchFileException, and the caller must close the returned stream.
        return Files.newInputStream(TEMP_DIR.resolve(id));
    }

    /**
     * 删除临时文件；id为空时不处理，删除失败只记录日志。
     */
    public static void remove(String id) {
        if (StringUtils.isEmpty(id)) {
            return;
        }
        try {
            Files.deleteIfExists(TEMP_DIR.resolve(id));
        } catch (IOException e) {
            logger.warn("删除临时文件失败：{}，{}", id, e.getMessage());
        }
    }

    public static void batchRemove(List<String> ids) {
        // Each id is removed on its own, so one failed delete is only logged and the rest still
        // run; a null list throws NullPointerException.
        for (String id : ids) {
            remove(id);
        }
    }
}
