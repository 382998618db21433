package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.OcrGTPresetVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LocalTempFileCache;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class OcrServiceImpl implements OcrService {

	private final Log logger = LogFactory.getLog(OcrServiceImpl.class);
	/**
	 * Pages per PDF piece, read once from the system property pdf_split_size (default 10). Page
	 * numbering in batchRequestAlgo assumes every piece except the last holds exactly this many
	 * pages. A non-numeric value fails class initialisation.
	 */
	private static final int PDF_SPLIT_SIZE = Integer.parseInt(System.getProperty("pdf_split_size", "10"));

	/**
	 * 批量处理pdf图片识别接口
	 * 
	 * @param pdfLocalIds    pdf分片的本地缓存标识集合
	 * @param paramKey       参数key
	 * @param templateNumber 模版编号
	 * @param requestType    请求接口类型
	 * @param traceId        主任务traceId
	 * @return AlgoResultData
	 * @throws InterruptedException
	 * @throws ExecutionException
	 */
	private AlgoResultData batchHandlerPdf(List<String> pdfLocalIds, String paramKey, String templateNumber,
			int requestType, String traceId) throws InterruptedException, ExecutionException {
		// A null or empty list is treated as a system error, not as an empty success.
		if (pdfLocalIds == null || pdfLocalIds.isEmpty()) {
			logger.error("获取转换和压缩后的图片集合为空。");
			return errorResult(traceId);
		}
		int size = pdfLocalIds.size();
		List<AlgoResultData> resultDataList = new ArrayList<>(size);
		CountDownLatch cdl = new CountDownLatch(size);
		Map<String, Object> map = null;
		for (int i = 0; i < pdfLocalIds.size(); i++) {
			// A new map per task, because each task reads its map on a pool thread after the loop
			// has moved on.
			map = new HashMap<>(10);
			// 按分片顺序提交分任务，结果顺序与分片顺序一致
			String relateTraceId = UUID.randomUUID().toString().replace("-", "");
			map.put("splitNum", i);
			map.put("localId", pdfLocalIds.get(i));
			map.put("paramKey", paramKey);
			map.put("templateNumber", templateNumber);
			map.put("requestType", requestType);
			map.put("traceId", traceId);
			map.put("countDownLatch", cdl);
			map.put("relateTraceId", relateTraceId);
			logger.info("主任务traceId:{},分任务traceId:{}", traceId, relateTraceId);
			ThreadPool threadPool = ThreadUtils.get();
			Future<AlgoResultData> result = threadPool.submit(new RequestAlgoSync(map));
			// get() blocks until this piece is done before the next piece is submitted.
			resultDataList.add(result.get());
		}

		try {
			cdl.await();// 等待所有请求结果完成
		} catch (InterruptedException e) {
			logger.error("等待请求结果失败", e);
			return errorResult(traceId);
		}

		return constructResult(resultDataList, traceId);

	}

	private AlgoResultData errorResult(String traceId) {
		AlgoResultData resultData = new AlgoResultData();
		resultData.setRequestId(traceId);
		// 40000 is the generic system-error code, with no data attached.
		resultData.setErrorCode(40000);
		resultData.setDescription("系统异常，请稍后再试。");
		resultData.setData(null);
		return resultData;
	}

	private AlgoResultData constructResult(List<AlgoResultData> resultDataList, String traceId) {
		JSONArray arr = new JSONArray();
		if (resultDataList == null || resultDataList.isEmpty()) {
			return errorResult(traceId);
		}
		for (AlgoResultData resultData : resultDataList) {
			// A null piece means its task threw and only logged the exception.
			if (resultData == null) {
				return errorResult(traceId);
			}
			// The first failed piece ends the merge. Its own code and description are returned,
			// relabelled with the main traceId.
			if (resultData.getErrorCode() != 0) {
				resultData.setRequestId(traceId);
				return resultData;
			}
			JSONArray objectArr = JSON.parseArray(String.valueOf(resultData.getData()));
			if (arr.isEmpty()) {
				arr.addAll(objectArr);
				continue;
			}
			// Merge rule: if the new piece starts after the last collected page, append it;
			// otherwise put it in front. For example, with 10 pages per piece, collected pages end
			// at 9 and the next piece starts at 10, so it is appended.
			OcrGTPresetVO gtPresetVO = JSON.parseObject(String.valueOf(arr.get(arr.size() - 1)), OcrGTPresetVO.class);
			int LastPageNumber = gtPresetVO.getPageNumber();
			OcrGTPresetVO gtPresetVO1 = JSON.parseObject(String.valueOf(objectArr.get(0)), OcrGTPresetVO.class);
			int dataPageNumber = gtPresetVO1.getPageNumber();
			if (LastPageNumber < dataPageNumber) {
				arr.addAll(objectArr);
				continue;
			}

			JSONArray objects = new JSONArray();
			objects.addAll(objectArr);
			objects.addAll(arr);
			arr = objects;
		}
		AlgoResultData resultData = new AlgoResultData();
		resultData.setRequestId(traceId);
		resultData.setDescription("请求成功");
		resultData.setErrorCode(0);
		resultData.setData(arr);

		return resultData;
	}

	/**
	 * 校验参数
	 * 
	 * @param invokeType     接口调用类型
	 * @param businessObject 业务对象标识
	 * @param templateNumber 模板编号
	 * @param imageData      经过base64编码的图片字符串
	 * @return
	 */
	private AlgoResultData validParams(String invokeType, String businessObject, String templateNumber,
			String imageData) {
		// The first failed check wins. A null result means the parameters are valid.
		String message = getValidMessage(invokeType, businessObject, templateNumber, imageData);
		if (StringUtils.isNotEmpty(message)) {
			// Code 40002 marks invalid parameters and carries the current request's traceId.
			return new AlgoResultData(RequestContext.get().getTraceId(), 40002, message);
		}
		return null;// 返回空为没有错误
	}

	/**
	 * 获取校验参数提示信息
	 * 
	 * @param invokeType     接口调用类型
	 * @param businessObject 业务对象标识
	 * @param templateNumber 模板编号
	 * @param imageData      imageData
	 * @return
	 */
	private String getValidMessage(String invokeType, String businessObject, String templateNumber, String imageData) {

		// Only invokeType "C" skips the businessObject checks. The template number and image data
		// are always required.
		if (!"C".equals(invokeType)) {
			if (StringUtils.isEmpty(businessObject)) {
				return ResManager.loadKDString("参数:businessObject 业务对象标识 为空 ", "OcrServiceImp_07",
						"ai-cvp-mservice");
			} else {
				MainEntityType entityType = null;
				try {
					entityType = MetadataServiceHelper.getDataEntityType(businessObject);
				} catch (Exception e) {
					return ResManager.loadKDString("参数:businessObject 业务对象标识 在系统中不存在,请传有效标识 ", "OcrServiceImp_08",
							"ai-cvp-mservice");
				}
				if (entityType == null) {
					return ResManager.loadKDString("参数:businessObject 业务对象标识 在系统中不存在,请传有效标识 ", "OcrServiceImp_08",
							"ai-cvp-mservice");
				}
			}
		}
		if (StringUtils.isEmpty(templateNumber)) {
			return ResManager.loadKDString("参数:templateNumber 模板编码 为空 ", "OcrServiceImp_09", "ai-cvp-mservice");
		}
		if (StringUtils.isEmpty(imageData)) {
			return ResManager.loadKDString("参数:imageData 图片Base64 为空 ", "OcrServiceImp_10", "ai-cvp-mservice");
		}
		return null;
	}

	/**
	 * 调用识别接口
	 * 
	 * @param paramKey       参数key
	 * @param imageData      已进行base64编码的图片字符串
	 * @param bizParam       额外业务参数
	 * @param templateNumber 模板编号
	 * @param traceId        调用的traceID
	 * @param requestType    请求接口类型
	 * @return AlgoResultData
	 */
	private AlgoResultData httpAlgo(String paramKey, String imageData, Map<String, String> bizParam,
			String templateNumber, String traceId, int requestType) throws Exception {
		HttpEntity httpEntity = setEntity(paramKey, imageData, templateNumber, bizParam);

		return CommonUtil.requestAlgo(templateNumber, traceId, httpEntity, requestType);
	}

	private HttpEntity setEntity(String paramKey, String imageData, String templateNumber,
			Map<String, String> bizParam) {
		HttpEntity httpEntity = null;
		List<NameValuePair> list = new ArrayList<>(3);
		// Returns null for any paramKey not listed below, and the caller passes that null on to
		// the algorithm request.
		if ("imageData".equals(paramKey)) {
			httpEntity = CommonUtil.getHttpEntity(imageData, paramKey);
		} else if ("ocrGeneral".equals(paramKey)) {
			httpEntity = CommonUtil.getHttpEntity(imageData, "imageBase64");
		} else if ("file".equals(paramKey)) { // 以输入流方式传图片
			InputStream in = null;
			try {
				in = OcrControlUtils.getByteArrayInputStreamByBase64(imageData);
				httpEntity = CommonUtil.getHttpEntity(in, paramKey);
			} finally {
				// 关闭inputstream流
				StreamHandleUtils.closeResource(in);
			}
		} else if ("imageBase64".equals(paramKey)) {
			httpEntity = CommonUtil.getHttpEntity(imageData, paramKey, templateNumber);
		} else if ("bank".equals(paramKey)) { // 表单入参
			list.add(new BasicNameValuePair("imageData", imageData));
			httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
		} else if ("BACK".equals(paramKey) || "FRONT".equals(paramKey)) { // 证件识别，paramKey为证件面
			// The card side is sent as the paramKey itself.
			list.add(new BasicNameValuePair("cardSide", paramKey));
			list.add(new BasicNameValuePair("imageData", imageData));
			httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
		} else if ("bankTicket".equals(paramKey)) { // 表单入参，可带额外业务参数
			// Business parameters are placed before the image field in the form.
			if (bizParam != null && !bizParam.isEmpty()) {
				List<NameValuePair> bizList = CommonUtil.addBizParam(bizParam);
				if (!bizList.isEmpty()) {
					list.addAll(bizList);
				}
				logger.info("list额外入参：{}", JSON.toJSONString(list));
			}
			list.add(new BasicNameValuePair("imageBase64", imageData));
			httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
		}
		return httpEntity;
	}

	/**
	 * 校验自定义模板状态
	 * 
	 * @param templateNumber
	 * @param traceId
	 */
	public AlgoResultData valiadCustomTemplate(String templateNumber, String traceId) {
		// Returns null only when the template exists and has an algorithm id. Both failure cases
		// return code 40003.
		DynamicObject template = OcrControlUtils.getObjCacheByNumber("cvp_template", templateNumber);
		if (template != null) {
			String ocrId = template.getString("algoid");
			if (StringUtils.isEmpty(ocrId)) {
				String messageTips = ResManager.loadKDString(templateNumber + " 自定义模板未发布,请先发布。", "OcrServiceImp_11",
						"ai-cvp-mservice");
				return new AlgoResultData(traceId, 40003, messageTips, null);
			}
		} else {
			String messageTips = ResManager.loadKDString(templateNumber + " 自定义模板不存在。", "OcrServiceImp_12",
					"ai-cvp-mservice");
			return new AlgoResultData(traceId, 40003, messageTips, null);
		}
		return null;
	}

	/**
	 * 记录api调用信息
	 * 
	 * @param businessObject
	 * @param templateNumber
	 * @param resultData
	 * @param invokeType
	 * @param callTime
	 */
	public void setApiInfo(String businessObject, String templateNumber, AlgoResultData resultData, String invokeType,
			long callTime) {
		logger.info(String.format("模版：%s  ,记录苍穹-API 调用信息", templateNumber));
		RequestContext rc = RequestContext.get();
		// A missing template is recorded with id 0 and an empty name instead of failing.
		DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
		DynamicObject apiInfo = ORM.create().newDynamicObject("cvp_api_invoke_info");
		String businessName = MetadataServiceHelper.getDataEntityType(businessObject).getDisplayName().getLocaleValue();
		apiInfo.set("createdate", new Date());
		apiInfo.set("calltime", callTime);
		apiInfo.set("errorcode", resultData.getErrorCode());
		// The traceId comes from the request context, not from resultData.
		apiInfo.set("traceid", rc.getTraceId());
		apiInfo.set("templateid", template != null ? template.getPkValue() : 0);
		apiInfo.set("templatename", template != null ? template.getString("name") : "");
		apiInfo.set("callobjectid", businessObject);
		apiInfo.set("callobjectname", businessName);
		apiInfo.set("userid", String.valueOf(rc.getCurrUserId()));
		apiInfo.set("username", rc.getUserName());
		apiInfo.set("status", invokeType);

		SaveServiceHelper.save(new DynamicObject[] {apiInfo});
	}

	private class RequestAlgoSync implements Callable<AlgoResultData> {
		private Map<String, Object> map;

		RequestAlgoSync(Map<String, Object> param) {
			map = param;
		}

		@Override
		public AlgoResultData call() throws Exception {
			AlgoResultData resultData = null;
			int splitNum = Integer.parseInt(String.valueOf(map.get("splitNum")));
			String localId = String.valueOf(map.get("localId"));
			String paramKey = String.valueOf(map.get("paramKey"));
			String templateNumber = String.valueOf(map.get("templateNumber"));
			int requestType = Integer.parseInt(String.valueOf(map.get("requestType")));
			String traceId = String.valueOf(map.get("traceId"));
			String relateTraceId = String.valueOf(map.get("relateTraceId"));
			CountDownLatch cdl = (CountDownLatch) map.get("countDownLatch");
			logger.info("任务开始...分任务traceid:{},主任务traceid:{}", relateTraceId, traceId);
			// 压缩的base64串
			List<String> list = new ArrayList<>();
			try (InputStream inputStream = LocalTempFileCache.getInputStream(localId)) {
				// 将每一页的流转成base64
				List<InputStream> imageInputStreamList = OcrControlUtils.getImageInputStreamsByPdfInputStream(inputStream);
				if (imageInputStreamList != null && !imageInputStreamList.isEmpty()) {
					for (InputStream imageInputStream : imageInputStreamList) {
						list.add(zipImageForBase64(imageInputStream, false));
					}
				}
				resultData = batchRequestAlgo(splitNum, batchWrapRequestParam(list, paramKey, templateNumber),
						templateNumber, requestType, relateTraceId);
			} catch (Exception e) {
				logger.error("转换、压缩pdf出错", e);
			} finally {
				// Counted down in finally so that a failing piece cannot leave the main task
				// waiting forever on the latch.
				cdl.countDown();
			}
			return resultData;
		}

		private AlgoResultData batchRequestAlgo(int splitNum, List<HttpEntity> list, String templateNumber,
				int requestType, String traceId) throws Exception {
			AlgoResultData resultData = new AlgoResultData();
			resultData.setErrorCode(0);
			resultData.setRequestId(traceId);
			if (list == null || list.isEmpty()) {
				resultData.setData("");
				resultData.setDescription("请求成功");
				return resultData;
			}
			HttpEntity httpEntity = null;
			for (int i = 0; i < list.size(); i++) {
				httpEntity = list.get(i);
				AlgoResultData result = CommonUtil.requestAlgo(templateNumber, traceId, httpEntity, requestType);
				// One failed page aborts the whole piece. Pages already collected are discarded
				// and data becomes "".
				if (result == null || result.getErrorCode() != 0) {
					wrapErrorRequest(resultData, result);
					return resultData;
				}
				JSONArray objectArr = JSON.parseArray(String.valueOf(result.getData()));
				// Only the first element of each page's response is kept, and its page number is
				// overwritten.
				OcrGTPresetVO gtPresetVO = JSON.parseObject(String.valueOf(objectArr.get(0)), OcrGTPresetVO.class);
				// Data is unset until the first page is added, so this parse yields null and marks
				// the start of the piece.
				JSONArray totalArr = JSON.parseArray(String.valueOf(resultData.getData()));
				if (totalArr == null) {
					totalArr = new JSONArray();
					// The first page of a piece gets splitNum * PDF_SPLIT_SIZE, and later pages
					// count up by one. For example, piece 2 with size 10 is numbered 20, 21, 22
					// and so on.
					gtPresetVO.setPageNumber(splitNum * PDF_SPLIT_SIZE);// 起始页码按分片序号计算
				} else {
					OcrGTPresetVO oldGTPPresetVO = JSON.parseObject(String.valueOf(totalArr.get(totalArr.size() - 1)),
							OcrGTPresetVO.class);
					int pageNumber = oldGTPPresetVO.getPageNumber();
					gtPresetVO.setPageNumber(pageNumber + 1);
				}
				totalArr.add(gtPresetVO);
				resultData.setData(totalArr);
			}
			return resultData;
		}

		private void wrapErrorRequest(AlgoResultData resultData, AlgoResultData result) {
			// A null response is recorded as 40000 with a generic message.
			resultData.setErrorCode(result != null ? result.getErrorCode() : 40000);
			resultData.setData("");
			resultData.setDescription(result != null ? result.getDescription() : "请求失败，请稍后再试。");
		}

	}

	/**
	 * 压缩图片并转换为base64
	 * 
	 * @param inputStream 图片输入流
	 * @return 转换后的base字符串
	 * @throws IOException
	 */
	private String zipImageForBase64(InputStream inputStream, boolean validExcept) throws IOException {
		// Closes the compressed stream once it has been encoded.
		try (InputStream zipImageInputStream = OcrControlUtils.getZipImageInputStream(inputStream, validExcept)) {
			return OcrControlUtils.getFileBase64ByIO(zipImageInputStream);
		}
	}
}
