/*
 * Counts the pages of a PDF stream with PDFBox, returning 0 rather than throwing when it cannot be
 * parsed.
 */
package kd.ai.cvp.utils;

import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * PDF 页码数。
 */
public class PDFPageNumUtil {

    private static final Log logger = LogFactory.getLog(PDFPageNumUtil.class);

    /**
     * 读入流内容并返回pdf页数，无法读取时返回0。
     */
    public static int getPdfPageNumByBufferedArrNew(InputStream inputStream) {
        // Reads the whole stream into memory first; a 0 result cannot be told apart from a
        // readable PDF with no pages.
        try (PDDocument document = PDDocument.load(inputStream.readAllBytes())) {
            return document.getNumberOfPages();
        } catch (Exception e) {
            logger.warn("获取pdf页码数失败：{}", e.getMessage());
            return 0;
        }
    }
}
