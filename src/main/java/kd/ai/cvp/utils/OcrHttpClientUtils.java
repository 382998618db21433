/*
 * Sends multipart or other entities by POST to the algorithm service through one pooled HTTP
 * client shared by all callers. The base address is read from a system property on each call, and
 * the path is appended to it. A 2xx response returns the body as UTF-8 text; any other status
 * becomes an IOException.
 */
package kd.ai.cvp.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 算法服务http请求工具：POST到 算法服务地址(系统参数 algo_server_url) + path，返回响应体。
 */
public class OcrHttpClientUtils {

    private static final Log logger = LogFactory.getLog(OcrHttpClientUtils.class);

    /**
     * Waits at most 5 s to connect and 5 s for a pooled connection, and 60 s between response
     * bytes; holds up to 20 connections per host and 50 in all.
     */
    private static final CloseableHttpClient CLIENT = HttpClients.custom()
            .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(5000)
                    .setConnectionRequestTimeout(5000).setSocketTimeout(60000).build())
            .setMaxConnPerRoute(20).setMaxConnTotal(50).build();

    public static String kdCloudHttpClientPost(String path, HttpEntity entity) throws IOException {
        return kdCloudHttpClientTraceIdPost(path, entity, null);
    }

    /**
     * @param traceId 放在请求头 traceId 中，为空时不传
     * @throws IOException 请求失败或响应状态不是2xx
     */
    public static String kdCloudHttpClientTraceIdPost(String path, HttpEntity entity, String traceId) throws IOException {
        // Read on every call, so a changed property takes effect without a restart; path is
        // appended as is and needs its own leading slash.
        String url = System.getProperty("algo_server_url", "http://127.0.0.1:8089") + path;
        HttpPost post = new HttpPost(url);
        // Only null skips the header; an empty traceId is still sent.
        if (traceId != null) {
            post.setHeader("traceId", traceId);
        }
        post.setEntity(entity);
        logger.info("请求算法服务：{}，traceId：{}", url, traceId);
        try (CloseableHttpResponse response = CLIENT.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status check, so the response is fully consumed even on
            // failure; an error body is dropped and only the status and URL reach the exception.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                throw new IOException("算法服务响应异常，状态码：" + status + "，地址：" + url);
            }
            return body;
        }
    }
}
