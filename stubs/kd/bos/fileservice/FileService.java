// Stand-in for the host platform's file service: files under system property attachment_path.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Resolves paths under the root after stripping leading slashes; an unreadable file throws
 * KDException 40002.
 */
public class FileService {
    static Path resolve(String path) {
        String root = System.getProperty("attachment_path", System.getProperty("java.io.tmpdir") + "/cvp-attachment");
        return Path.of(root).resolve(path.replaceFirst("^/+", ""));
    }

    public boolean exists(String path) { return Files.exists(resolve(path)); }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(resolve(path));
        } catch (IOException e) {
            throw new KDException(new ErrorCode("40002", "文件不存在：" + path));
        }
    }

    public FileServiceExt getFileServiceExt() { return new FileServiceExt(); }
}
