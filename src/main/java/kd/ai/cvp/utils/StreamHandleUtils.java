/*
 * Closes resources quietly, and checks an upload's real type from its leading bytes instead of its
 * name. validFileType reads the whole stream, maps the header to one or more type names through
 * getRealTypes, and compares them with the allowed list. A ZIP header is resolved further by
 * looking at the entries inside the archive. An empty string means accepted; any other result is
 * the message to show the user.
 */
package kd.ai.cvp.utils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 流的关闭与文件真实类型校验。
 */
public class StreamHandleUtils {

    private static final Log logger = LogFactory.getLog(StreamHandleUtils.class);

    /**
     * Each signature is compared at offset 0 only; the six start with different first bytes, so
     * the order of checks below never changes the result.
     */
    private static final byte[] PDF = {0x25, 0x50, 0x44, 0x46};
    private static final byte[] PNG = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
    private static final byte[] JPG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};
    private static final byte[] BMP = {0x42, 0x4D};
    private static final byte[] OLE2 = {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1};
    private static final byte[] ZIP = {0x50, 0x4B, 0x03, 0x04};

    /**
     * 关闭资源，null 忽略，异常只记录日志。
     */
    public static void closeResource(Closeable closeable) {
        // Lets callers pass a resource that may never have been opened without their own null
        // check.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            logger.warn("关闭资源异常：{}", e.getMessage());
        }
    }

    /**
     * 按文件头判断真实类型（读完整个流），在允许的类型（逗号分隔）内返回空串，否则返回提示信息。
     * jpg 与 jpeg 同为一类；doc 与 wps 同为 OLE2 文件。
     */
    public static String validFileType(InputStream inputStream, String types) throws IOException {
        String[] realTypes = getRealTypes(inputStream.readAllBytes());
        // Allowed types are trimmed and lowercased before comparison, e.g. "JPG, png" accepts a
        // JPEG because the real types are {jpg, jpeg} and "jpg" matches.
        for (String type : types.split(",")) {
            if (Arrays.asList(realTypes).contains(type.trim().toLowerCase())) {
                return "";
            }
        }
        // An unrecognised header gives "未知"; a multi-name match is joined with slashes, e.g.
        // "doc/wps".
        String realType = realTypes.length == 0
                ? ResManager.loadKDString("未知", "StreamHandleUtils_001", "ai-cvp-mservice")
                : String.join("/", realTypes);
        // The allowed list is echoed exactly as the caller passed it, untrimmed.
        return String.format(ResManager.loadKDString("文件类型（%s）不支持，仅支持：%s，请核实后重试。", "StreamHandleUtils_002", "ai-cvp-mservice"), realType, types);
    }

    private static String[] getRealTypes(byte[] bytes) {
        if (startsWith(bytes, PDF)) {
            return new String[]{"pdf"};
        } else if (startsWith(bytes, PNG)) {
            return new String[]{"png"};
        } else if (startsWith(bytes, JPG)) {
            return new String[]{"jpg", "jpeg"};
        } else if (startsWith(bytes, OLE2)) {
            return new String[]{"doc", "wps"};
        } else if (startsWith(bytes, BMP)) {
            return new String[]{"bmp"};
        } else if (startsWith(bytes, ZIP)) {
            return getZipType(bytes);
        }
        return new String[0];
    }

    /**
     * zip 格式按包内条目区分：word/ 为 docx，OFD.xml 为 ofd。
     */
    private static String[] getZipType(byte[] bytes) {
        // Entries are scanned in archive order and the first match wins; a ZIP with neither
        // marker, or a damaged one, gives no type and so counts as unknown.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // The word/ prefix is case-sensitive, while OFD.xml is matched without case but
                // only as an exact root entry name.
                if (name.startsWith("word/")) {
                    return new String[]{"docx"};
                } else if ("OFD.xml".equalsIgnoreCase(name)) {
                    return new String[]{"ofd"};
                }
            }
        } catch (IOException e) {
            logger.warn("读取zip条目失败：{}", e.getMessage());
        }
        return new String[0];
    }

    private static boolean startsWith(byte[] bytes, byte[] magic) {
        // Input shorter than the signature, including an empty file, never matches.
        return bytes.length >= magic.length && Arrays.equals(bytes, 0, magic.length, magic, 0, magic.length);
    }
}
