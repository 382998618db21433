/*
 * Builds a three-page PDF, 300x200 PNG and JPEG images, a one-paragraph DOCX and a plain-text blob
 * in memory once, then feeds them as fresh streams to the file-type check, DOCX paragraph reader,
 * PDF page counting, first-page extraction, page rendering, splitting into temp-cache pieces and
 * image downscaling. Every call wraps the shared bytes in a new stream, so no test depends on
 * another's read position.
 */
package kd.ai.cvp.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

/**
 * 文件类型、PDF 与图片处理（许可校验之后的部分），文件均在测试中生成。
 */
class FilePdfImageUtilsTest {

    private static byte[] pdf3;
    private static byte[] png;
    private static byte[] jpg;
    private static byte[] docx;
    /**
     * Bytes of none of the listed formats, used to check refusals and pass-through.
     */
    private static final byte[] TEXT = "just some text".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void makeFiles() throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                doc.addPage(new PDPage());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            pdf3 = out.toByteArray();
        }
        png = image(300, 200, "png");
        jpg = image(300, 200, "jpg");
        try (XWPFDocument doc = new XWPFDocument()) {
            doc.createParagraph().createRun().setText("hello");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.write(out);
            docx = out.toByteArray();
        }
    }

    private static byte[] image(int w, int h, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    private static String valid(byte[] bytes, String types) throws IOException {
        // validFileType gives an empty string when the content's real type is in the comma list,
        // and a message otherwise.
        return StreamHandleUtils.validFileType(new ByteArrayInputStream(bytes), types);
    }

    private static int pages(InputStream in) throws IOException {
        try (PDDocument doc = PDDocument.load(in)) {
            return doc.getNumberOfPages();
        }
    }

    @Test
    void validFileTypeAcceptsRealTypeInListAndRefusesOthers() throws IOException {
        assertEquals("", valid(pdf3, "pdf"));
        assertEquals("", valid(png, "jpg,png"));
        // JPEG bytes pass under "jpeg", and a space after a comma is tolerated in "pdf, docx".
        assertEquals("", valid(jpg, "jpeg"));
        assertEquals("", valid(docx, "pdf, docx"));

        String refusedPdf = valid(pdf3, "jpg,jpeg,png");
        // The message names both the detected type and the allowed list.
        assertTrue(refusedPdf.contains("pdf") && refusedPdf.contains("jpg,jpeg,png"), refusedPdf);
        assertTrue(valid(png, "pdf").contains("png"));
        // A DOCX is not accepted under "doc".
        assertFalse(valid(docx, "doc,pdf").isEmpty());
        assertFalse(valid(TEXT, "jpg,jpeg,png,bmp,pdf,doc,docx,ofd,wps").isEmpty());
    }

    @Test
    void docxParagraphsAndNonDocxContent() throws IOException {
        assertEquals(List.of("hello"), CommonUtil.getParagrapLayout(new ByteArrayInputStream(docx)));
        // PDF bytes are not a DOCX package, so reading paragraphs throws IOException.
        assertThrows(IOException.class, () -> CommonUtil.getParagrapLayout(new ByteArrayInputStream(pdf3)));
    }

    @Test
    void pageCountAndFirstPage() throws IOException {
        assertEquals(3, PDFPageNumUtil.getPdfPageNumByBufferedArrNew(new ByteArrayInputStream(pdf3)));
        // Unreadable input gives a page count of 0, not an exception.
        assertEquals(0, PDFPageNumUtil.getPdfPageNumByBufferedArrNew(new ByteArrayInputStream(TEXT)));
        // Only the first page is kept in the returned PDF.
        assertEquals(1, pages(OcrControlUtils.getPDFFirstInputStream(new ByteArrayInputStream(pdf3))));
    }

    @Test
    void renderGivesOneReadableImagePerPage() throws IOException {
        List<InputStream> images = OcrControlUtils.getImageInputStreamsByPdfInputStream(new ByteArrayInputStream(pdf3));
        assertEquals(3, images.size());
        for (InputStream image : images) {
            assertNotNull(ImageIO.read(image));
        }
    }

    @Test
    void splitPdfNewSavesPiecesInOrder() throws IOException {
        // With two pages per piece, three pages split into pieces of 2 and 1, stored under the
        // prefix with _0 and _1 suffixes.
        List<String> ids = OcrControlUtils.splitPdfNew(new ByteArrayInputStream(pdf3), "test-split", 2);
        try {
            assertEquals(List.of("test-split_0", "test-split_1"), ids);
            try (InputStream first = LocalTempFileCache.getInputStream(ids.get(0));
                 InputStream second = LocalTempFileCache.getInputStream(ids.get(1))) {
                assertEquals(2, pages(first));
                assertEquals(1, pages(second));
            }
        } finally {
            LocalTempFileCache.batchRemove(ids);
        }
        // After batchRemove, reading a removed id throws IOException.
        assertThrows(IOException.class, () -> LocalTempFileCache.getInputStream(ids.get(0)));
    }

    @Test
    void zipImageScalesLargeImageAndHandlesGarbage() throws IOException {
        byte[] large = image(4000, 1000, "png");
        BufferedImage scaled = ImageIO.read(OcrControlUtils.getZipImageInputStream(new ByteArrayInputStream(large), true));
        // A 4000x1000 image comes back as 2000x500, aspect ratio kept, while the 300-wide image
        // stays at 300.
        assertEquals(2000, scaled.getWidth());
        assertEquals(500, scaled.getHeight());
        BufferedImage small = ImageIO.read(OcrControlUtils.getZipImageInputStream(new ByteArrayInputStream(png), true));
        assertEquals(300, small.getWidth());

        KDBizException e = assertThrows(KDBizException.class,
                () -> OcrControlUtils.getZipImageInputStream(new ByteArrayInputStream(TEXT), true));
        // With the flag true, non-image bytes raise KDBizException 40002; with false the same
        // bytes come back unchanged.
        assertEquals("40002", e.getErrorCode().getCode());
        assertArrayEquals(TEXT, OcrControlUtils.getZipImageInputStream(new ByteArrayInputStream(TEXT), false).readAllBytes());
    }
}
