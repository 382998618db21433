/*
 * Shared helpers for recognition input and bookkeeping: base64 conversion, PDF trimming, splitting
 * and rendering with PDFBox, image downscaling to JPEG, saving an API call record, and a cached
 * lookup by number. PDF and image results are built in memory and handed back as
 * ByteArrayInputStreams. Those streams stay readable after the PDDocument that produced them is
 * closed. splitPdfNew saves each piece through LocalTempFileCache and returns only the ids, so
 * those pieces must later be read and removed by id.
 */
package kd.ai.cvp.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 识别处理的公共方法：base64、PDF 拆分与渲染、图片压缩、调用记录、按编码取缓存数据。
 */
public class OcrControlUtils {

    private static final Log logger = LogFactory.getLog(OcrControlUtils.class);

    /** pdf 渲染为图片的 DPI */
    private static final int RENDER_DPI = 150;
    /** 图片长边超过此值时等比缩小 */
    private static final int IMAGE_MAX_SIDE = 2000;
    /** 按编码缓存数据的有效期（秒） */
    private static final int CACHE_TIMEOUT = 600;

    public static String getFileBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static String getFileBase64ByIO(InputStream inputStream) throws IOException {
        // Reads the stream to its end into memory; the stream is not closed here.
        return getFileBase64(inputStream.readAllBytes());
    }

    public static InputStream getByteArrayInputStreamByBase64(String base64) {
        // The MIME decoder skips line breaks and any other characters outside the base64 alphabet
        // instead of failing on them.
        return new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64));
    }

    /**
     * 只含第一页的pdf。
     */
    public static InputStream getPDFFirstInputStream(InputStream inputStream) throws IOException {
        try (PDDocument document = PDDocument.load(inputStream)) {
            // Drops the last page until one is left, so a one-page PDF is unchanged and a document
            // with no pages stays empty.
            while (document.getNumberOfPages() > 1) {
                document.removePage(document.getNumberOfPages() - 1);
            }
            // Saves to bytes while the document is still open, before try-with-resources closes
            // it.
            return toInputStream(document);
        }
    }

    /**
     * pdf 每页渲染为一张 jpg 图片。
     */
    public static List<InputStream> getImageInputStreamsByPdfInputStream(InputStream inputStream) throws IOException {
        List<InputStream> images = new ArrayList<>();
        try (PDDocument document = PDDocument.load(inputStream)) {
            PDFRenderer renderer = new PDFRenderer(document);
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                // At 150 DPI, a page of 612 by 792 points becomes 1275 by 1650 pixels (points / 72
                // * 150). Every page image is held in memory at once.
                BufferedImage image = renderer.renderImageWithDPI(i, RENDER_DPI, ImageType.RGB);
                images.add(toJpgInputStream(image));
            }
        }
        return images;
    }

    /**
     * pdf 按每份 pagesPerPiece 页拆分，各份保存为临时文件（id 为 idPrefix_序号），按顺序返回 id。
     */
    public static List<String> splitPdfNew(InputStream inputStream, String idPrefix, int pagesPerPiece) throws IOException {
        List<String> ids = new ArrayList<>();
        try (PDDocument document = PDDocument.load(inputStream)) {
            Splitter splitter = new Splitter();
            // With 3 pages per piece, a 7-page PDF gives pieces of 3, 3 and 1 pages, saved as
            // prefix_0, prefix_1 and prefix_2.
            splitter.setSplitAtPage(pagesPerPiece);
            List<PDDocument> pieces = splitter.split(document);
            try {
                for (int i = 0; i < pieces.size(); i++) {
                    // The save replaces existing files, so reusing a prefix overwrites the pieces
                    // from an earlier split.
                    ids.add(LocalTempFileCache.saveToLocalTempPath(idPrefix + "_" + i, toInputStream(pieces.get(i))));
                }
            } finally {
                // Closes every piece even when a save fails; pieces saved before the failure
                // remain on disk.
                for (PDDocument piece : pieces) {
                    piece.close();
                }
            }
        }
        logger.info("pdf拆分完成，共{}份", ids.size());
        return ids;
    }

    /**
     * 压缩图片：长边超过限制时等比缩小，并重新编码为 jpg。
     * ImageIO 无法读取时，validExcept 为 true 抛出格式错误，否则原样返回。
     */
    public static InputStream getZipImageInputStream(InputStream inputStream, boolean validExcept) throws IOException {
        // Keeps the raw bytes so the same data can be returned unchanged when it cannot be
        // decoded.
        byte[] bytes = inputStream.readAllBytes();
        BufferedImage image = null;
        try {
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            logger.warn("读取图片失败：{}", e.getMessage());
        }
        // ImageIO.read returns null for a format it has no reader for, and a read failure above
        // also leaves null here.
        if (image == null) {
            if (validExcept) {
                throw new KDBizException(new ErrorCode("40002",
                        ResManager.loadKDString("图片格式不正确，请核实后重试。", "OcrControlUtils_001", "ai-cvp-mservice")));
            }
            return new ByteArrayInputStream(bytes);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // Only shrinks, never enlarges: 4000x3000 gives 2000/4000 = 0.5, so 2000x1500, while
        // 1200x800 keeps scale 1 but is still re-encoded as JPEG.
        double scale = Math.min(1d, (double) IMAGE_MAX_SIDE / Math.max(width, height));
        // The floor of 1 keeps extreme shapes valid: 10000x1 scales to 2000x0.2, which rounds to 0
        // and is raised to 1.
        int newWidth = Math.max(1, (int) Math.round(width * scale));
        int newHeight = Math.max(1, (int) Math.round(height * scale));
        BufferedImage target = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = target.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // The target has no alpha channel, so it is filled white first and transparent source
            // pixels come out white.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, newWidth, newHeight);
            g.drawImage(image, 0, 0, newWidth, newHeight, null);
        } finally {
            g.dispose();
        }
        return toJpgInputStream(target);
    }

    /**
     * 保存一条 cvp_api_invoke_info 调用记录。
     */
    public static void saveApiInfo(String status, int errorCode, long templateId, String templateName, long callTime,
                                   RequestContext rc, String callObjectId, Object message) {
        DynamicObject apiInfo = ORM.create().newDynamicObject("cvp_api_invoke_info");
        // callObjectId must name an entity known to the metadata service, because its display name
        // is looked up from it.
        String callObjectName = MetadataServiceHelper.getDataEntityType(callObjectId).getDisplayName().getLocaleValue();
        apiInfo.set("createdate", new Date());
        apiInfo.set("calltime", callTime);
        apiInfo.set("errorcode", errorCode);
        apiInfo.set("traceid", rc.getTraceId());
        apiInfo.set("templateid", templateId);
        apiInfo.set("templatename", templateName);
        apiInfo.set("callobjectid", callObjectId);
        apiInfo.set("callobjectname", callObjectName);
        apiInfo.set("userid", String.valueOf(rc.getCurrUserId()));
        apiInfo.set("username", rc.getUserName());
        apiInfo.set("status", status);
        // A null message is stored as the text "null".
        apiInfo.set("message", String.valueOf(message));
        SaveServiceHelper.save(new DynamicObject[]{apiInfo});
    }

    /**
     * 按编码取数据（缓存于 "ai-cvp" 分布式缓存），不存在时返回 null。
     */
    public static DynamicObject getObjCacheByNumber(String entity, String number) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp");
        // The key joins entity and number, e.g. cvp_template_OPM-Invoice, within the shared ai-cvp
        // region.
        String key = entity + "_" + number;
        DynamicObject obj = (DynamicObject) cache.get(key);
        if (obj == null) {
            obj = BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{new QFilter("number", "=", number)});
            // Only found rows are cached, for 600 seconds, so a missing number is queried every
            // time and a changed row can be served stale for up to ten minutes.
            if (obj != null) {
                cache.put(key, obj, CACHE_TIMEOUT);
            }
        }
        return obj;
    }

    public static DynamicObject getBindingObjCacheByNumber(String entity, String number) {
        // Uses the same cache and key as getObjCacheByNumber, so both return the same cached
        // object for one entity and number.
        return getObjCacheByNumber(entity, number);
    }

    private static InputStream toInputStream(PDDocument document) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the whole document into memory, so a large PDF costs its full size in heap.
        document.save(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    private static InputStream toJpgInputStream(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
