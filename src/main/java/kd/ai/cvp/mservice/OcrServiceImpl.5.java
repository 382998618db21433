package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.ai.cvp.entity.ie.GeneralIEResult;
import kd.ai.cvp.entity.ie.IeLLMExtractResultVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OcrServiceImpl implements OcrService {


    private final Log logger = LogFactory.getLog(OcrServiceImpl.class);

    /**
     * Saves the model history row before the IE history row. The IE status is only finalized when
     * no second extraction was started; otherwise the IE row just takes the new task id and waits
     * for that run.
     */
    private void doAfterHandler(String result, final DynamicObject llmHistoryObj, DynamicObject ieHistory) {
        logger.info("结果：{}", result);
        JSONObject jsonResult = beforeParse(result);

        jsonResult = preHandleResult(jsonResult);
        DynamicObject ieplan = llmHistoryObj.getDynamicObject("ieplan");
        DynamicObject iePlanObj = BusinessDataServiceHelper.loadSingle(ieplan.getPkValue(), "cvp_ie_mouldplan", "id,number,businessconfig,usellmextract,llmentryentity,llmentryentity.llmtabnum,llmentryentity.seq,llmentryentity.llmextractnum,llmentryentity.llmtabname,llmentryentity.llmextractfield,llmentryentity.llmfieldtype,llmentryentity.llmexdescription,llmentryentity.llmoutput");
        if (iePlanObj != null) {
            DynamicObjectCollection llmObjCol = iePlanObj.getDynamicObjectCollection("llmentryentity");
            boolean firstextract = llmHistoryObj.getBoolean("firstextract");
            logger.info("是否第一次提取：{}", firstextract);
            if (llmObjCol != null && !llmObjCol.isEmpty()) {
                String newLLMTaskId = null;
                //非表格字段
                List<DynamicObject> llmCommonFieldsList = llmObjCol.stream().filter(obj -> StringUtils.isEmpty(obj.getString("llmtabname"))).collect(Collectors.toList());
                //表格字段
                List<DynamicObject> llmTableFieldsList = llmObjCol.stream().filter(obj -> StringUtils.isNotEmpty(obj.getString("llmtabname"))).collect(Collectors.toList());
                IeLLMExtractResultVO ieLLMExtractResultVO = new IeLLMExtractResultVO();
                // Runs before the fields are built, because it may create the second model task
                // and its history row.
                if (firstextract) {
                    logger.info("第一次大模型提取，检查是否需要再次提取");
                    newLLMTaskId = needReExtractLLM(llmCommonFieldsList, jsonResult, ieHistory);
                    logger.info("二次提取任务id:{}", newLLMTaskId);
                }
                if (!llmCommonFieldsList.isEmpty()) {
                    Map<String, List<GeneralIEResult.Dict>> llmTieInfo = buildCommonFields(llmCommonFieldsList, jsonResult, firstextract);
                    if (!llmTieInfo.isEmpty()) {
                        ieLLMExtractResultVO.setLlmInfo(llmTieInfo);
                    }
                }
                // A second run takes its table results from the first run's record. Its common
                // fields are merged over the first run's, so they replace values with the same
                // key.
                if (!firstextract) {//表示是二次提取
                    //将多次的结果合并为结果集
                    //查询所有的历史记录，合并
                    addAllLLMResult(ieLLMExtractResultVO, ieHistory.getPkValue().toString());
                } else {
                    if (!llmTableFieldsList.isEmpty()) {
                        Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTieTableInfo = buildTableFields(llmTableFieldsList, jsonResult);
                        if (llmTieTableInfo != null) {
                            logger.info("获取到的结果：{}", JSON.toJSONString(llmTieTableInfo));
                        }
                        ieLLMExtractResultVO.setLlmTableInfo(llmTieTableInfo);
                    }
                }

                // This stored JSON is what addAllLLMResult later reads back as the first run's
                // result.
                llmHistoryObj.set("llmresult_tag", JSON.toJSONString(ieLLMExtractResultVO));
                llmHistoryObj.set("extractstatus", "success");
                llmHistoryObj.set("modifytime", new Date());
                SaveServiceHelper.update(llmHistoryObj);
                //重新查询ie任务的最新状态后再更新
                if (StringUtils.isNotEmpty(newLLMTaskId)) {
                    logger.info("更新二次提取任务id");
                    ieHistory.set("llmtaskid", newLLMTaskId);
                } else {
                    logger.info("更新最后结果");
                    ieHistory.set("llmtaskid", llmHistoryObj.getString("llmtaskid"));
                    DynamicObject lastIeHistory = BusinessDataServiceHelper.loadSingle(ieHistory.getPkValue(), "cvp_ie_history");
                    String extractStatus = lastIeHistory.getString("extractstatus");
                    // success, error and cancel are final and are never overwritten. extract_suc
                    // means the other extraction already finished, so both are done and the task
                    // becomes success; any other state becomes llm_suc.
                    if (!Arrays.asList("success", "error", "cancel").contains(extractStatus)) {
                        boolean ieResult = "extract_suc".equals(extractStatus);
                        if (ieResult) {
                            ieHistory.set("extractstatus", "success");
                            ieHistory.set("progressinfo", ResManager.loadKDString("提取完成", "OcrServiceImpl_010", "ai-cvp-common"));
                        } else {
                            ieHistory.set("extractstatus", "llm_suc");
                            ieHistory.set("progressinfo", ResManager.loadKDString("大模型提取完成", "OcrServiceImpl_011", "ai-cvp-common"));
                        }
                    }
                    logger.info("任务提取状态:{}", ieHistory.getString("extractstatus"));
                }
                SaveServiceHelper.update(new DynamicObject[]{ieHistory});
            }


        }
    }

    /**
     * Returns null for null or empty input. Keys are normalized at every depth; arrays keep only
     * their object elements, so scalar items are dropped. If two keys normalize to the same text,
     * the later entry wins.
     */
    private JSONObject preHandleResult(JSONObject jsonResult) {
        JSONObject resultObj = null;
        if (jsonResult != null && !jsonResult.isEmpty()) {
            resultObj = new JSONObject(jsonResult.size());
            Iterator<Map.Entry<String, Object>> entryIterator = jsonResult.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, Object> entry = entryIterator.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                String newKey = matchBraceAndBlankStrForKey(key);
                Object newValue = value;
                if (value instanceof JSONObject) {
                    newValue = preHandleResult((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    JSONArray jsonArray = new JSONArray(((JSONArray) value).size());
                    for (Object o : (JSONArray) value) {
                        if (o instanceof JSONObject) {
                            jsonArray.add(preHandleResult((JSONObject) o));
                        }
                    }
                    newValue = jsonArray;
                }
                resultObj.put(newKey, newValue);
            }
        }
        logger.info("处理后的结果：{}", JSON.toJSONString(resultObj));
        return resultObj;
    }

    /**
     * 去掉key两端的大括号以及其中的空格
     * @param str
     * @return
     */
    private String matchBraceAndBlankStrForKey(String str) {
        // Example: " {商品 名称} " becomes "商品名称". Only one outer brace pair is removed, so "{a}{b}"
        // becomes "a}{b". A null or empty key becomes "".
        if (StringUtils.isNotEmpty(str)) {
            str = str.trim();
            String braceRegex = "^\\{.*\\}$";
            Pattern pattern = Pattern.compile(braceRegex);
            Matcher matcher = pattern.matcher(str);
            String newKey = "";
            if (matcher.find()) {
                String match = matcher.group();
                logger.info("正则调整提取key，匹配到：{}", match);
                newKey = match.substring(1, match.length() - 1);
            } else {
                newKey = str;
            }
            if (StringUtils.isNotEmpty(newKey) && newKey.contains(" ")) {
                newKey = newKey.replace(" ", "");
            }
            return newKey;
        }

        return "";
    }

    /**
     * 顺便处理出现无法提取不是返回null，而是not found的字段。
     *
     * @param result
     * @return
     */
    private JSONObject beforeParse(String result) {
        try {
            if (StringUtils.isNotEmpty(result)) {
                //若不以{ 开头，则substring找到第一个{开始的字段。
                if (!result.startsWith("{")) {
                    result = result.substring(result.indexOf("{"));
                }
                if (!result.endsWith("}")) {
                    result = result.substring(0, result.lastIndexOf("}") + 1);
                }
                result = replaceNotFoundForTable(result);
                return JSON.parseObject(result);
            } else {
                throw new KDBizException(new ErrorCode("403002", ResManager.loadKDString("大模型返回结果为空，清理联系管理员处理。", "OcrServiceImpl_302", "ai-cvp-mservice")));
            }
        } catch (JSONException ex) {

            throw new KDBizException(new ErrorCode("403002", ResManager.loadKDString("大模型返回的结果不是需要的json结构，请联系管理员处理。", "OcrServiceImpl_300", "ai-cvp-mservice")));

        } catch (Exception e) {

            throw new KDBizException(new ErrorCode("403002", ResManager.loadKDString("大模型返回结果处理异常，请联系管理员处理。", "OcrServiceImpl_301", "ai-cvp-mservice")));
        }
    }

    /**
     * 将大模型返回结果中的 表格.*[0-9]+.*字段":  "not found 替换为： 表格中的 字段":  []
     *
     * @param result
     * @return
     */
    private String replaceNotFoundForTable(String result) {
        // Finds a key containing 表格, a digit and 字段, followed by a colon and "not found", where no
        // [ or { comes between the colon and the words. Values that are already arrays or objects
        // are therefore left alone. The . does not match line breaks, so each match stays within
        // one line.
        String regex = "\"表格.*[0-9]+.*字段\\\":[^\\[{]*not found";
        Pattern compile = Pattern.compile(regex);
        Matcher matcher = compile.matcher(result);
        String str = "";
        String resStr = "";
        while (matcher.find()) {
            str = matcher.group();
            logger.info("正则前置处理，匹配到：{}", str);
            if (str.contains("not found")) {
                resStr = str.replace("not found", "[]");
                // The matcher scans the original text while replacements go into result;
                // String.replace changes every identical copy of the matched text, not only this
                // one.
                result = result.replace(str, resStr);
            }
        }
        return result;
    }

    /**
     * Uses only the first loaded record flagged firstextract; with several such records, load
     * order decides. If none exists, the VO keeps only this run's values. putAll order lets this
     * run override the first run for equal keys.
     */
    private void addAllLLMResult(IeLLMExtractResultVO ieLLMExtractResultVO, String ieHistoryId) {
        //获取同一ie任务的所有大模型历史记录
        QFilter qFilter = new QFilter("iehistory", "=", ieHistoryId);
        DynamicObject[] ieLLMHistorys = BusinessDataServiceHelper.load("cvp_ie_llm_history", "id,llmresult_tag,iehistory,firstextract", new QFilter[]{qFilter});
        if (ieLLMHistorys != null && ieLLMHistorys.length > 0) {
            List<DynamicObject> firstObjList = Arrays.stream(ieLLMHistorys).filter(history -> history.getBoolean("firstextract")).collect(Collectors.toList());
            if (!firstObjList.isEmpty()) {
                String llmresult = firstObjList.get(0).getString("llmresult_tag");
                IeLLMExtractResultVO oldVO = JSON.parseObject(llmresult, IeLLMExtractResultVO.class);
                Map<String, List<GeneralIEResult.Dict>> map = new HashMap<>(10);
                if (oldVO != null) {
                    Map<String, List<GeneralIEResult.Dict>> llmTieInfo = oldVO.getLlmInfo();
                    map.putAll(llmTieInfo);
                    logger.info("第一次提取字段数量：{}", map.size());
                    if (ieLLMExtractResultVO.getLlmInfo() != null) {
                        map.putAll(ieLLMExtractResultVO.getLlmInfo());
                    }
                    logger.info("合并后数量：{}", map.size());
                    Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo = oldVO.getLlmTableInfo();
                    ieLLMExtractResultVO.setLlmTableInfo(llmTableInfo);
                } else {
                    Map<String, List<GeneralIEResult.Dict>> llmInfo = ieLLMExtractResultVO.getLlmInfo();
                    map.putAll(llmInfo);
                    // With no readable first result, table info is set to an empty map rather than
                    // null.
                    ieLLMExtractResultVO.setLlmTableInfo(new HashMap<>(1));
                }
                ieLLMExtractResultVO.setLlmInfo(map);
            }
        }

    }

    /**
     * 是否需要再次提取
     *
     * @param llmCommonFieldsList
     * @param jsonResult
     * @param ieHistoryObj
     * @return 返回二次提取的大模型任务id，无需再次提取时返回null
     */
    private String needReExtractLLM(List<DynamicObject> llmCommonFieldsList, JSONObject jsonResult, DynamicObject ieHistoryObj) {
        logger.info("是否需要再次提取。。。");
        if (llmCommonFieldsList == null || llmCommonFieldsList.isEmpty()
                || jsonResult == null) {
            return null;
        }
        Object commonMapObj = jsonResult.get("非表格字段");
        if (commonMapObj == null) {
            throw new KDBizException(new ErrorCode("403002", "大模型返回结果异常，提取失败。"));
        }
        // Assumes 非表格字段 parsed as a JSON object; any other type fails this cast.
        Map<String, Object> resultMap = (Map<String, Object>) commonMapObj;
        List<DynamicObject> needReExtractList = new ArrayList<>(16);
        for (DynamicObject obj : llmCommonFieldsList) {
            String fName = obj.getString("llmextractfield");
            if (!resultMap.containsKey(fName)) {//字段缺失。
                //获取模型中的原始要求
                needReExtractList.add(obj);
            }


        }
        if (needReExtractList.isEmpty()) {
            return null;
        }
        String commonStr = CommonUtil.buildCommonParams(needReExtractList);
        String docstr = ieHistoryObj.getString("docstr_tag");



        // First %s receives the field requirements, second the document text. The template itself
        // has no other %, and % signs inside the arguments are not interpreted.
        String promptModel = "我刚刚用提示词做了文本信息提取，但是有几个字段您没有提取出来或提取错误，请慎重思考，重新帮我按照规定格式按要求把以下几个字段提取出来，输出格式为标准json：\n" +
                "%s\n" +
                "输出要求：\n" +
                "1.用标准的json输出\n" +
                "2.json里的非表格字段中的key为："+
                "{字段1名称}、{字段2名称}、{字段n名称}\n" +
                "3.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n" +
                "输出结果示例:\n" +
                "\n" +
                "{\n" +
                "\"非表格字段\": {\n" +
                "\"商品名称\": \"xxxxx\",\n" +
                "\"甲方\": \"xx\"\n" +
                "},\n" +
                "}\n" +
                "拆分好的文档片段：\n" +
                "%s";
        Map<String, String> modelMap = getLLMModelAndPrompt(promptModel, commonStr, docstr);
        if (!modelMap.isEmpty()) {
            logger.info("开始创建二次提取任务");
            //创建模型任务
            String llmNewTaskId = createLLMTask(modelMap);
            //创建ie应用新历史记录
            createLLMHistory(ieHistoryObj, llmNewTaskId);
            return llmNewTaskId;
        }


        return null;
    }

    /**
     * 创建二次提取的大模型历史记录。
     *
     * @param ieHistory
     */
    private void createLLMHistory(DynamicObject ieHistory, String llmTaskId) {
        // The plan id comes from the IE history's iemould, not from a plan loaded here.
        Object iePlanPkId = ieHistory.getDynamicObject("iemould").getPkValue();
        DynamicObject ieLLMhistoryObj = BusinessDataServiceHelper.newDynamicObject("cvp_ie_llm_history");
        ieLLMhistoryObj.set("ieplan", iePlanPkId);
        ieLLMhistoryObj.set("llmtaskid", llmTaskId);
        ieLLMhistoryObj.set("iehistory", ieHistory.getPkValue());
        ieLLMhistoryObj.set("id", DB.genLongId("cvp_ie_llm_history"));
        //数据设置
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(ieLLMhistoryObj.getDataEntityType().getName(), ieLLMhistoryObj, null);
        ieLLMhistoryObj.set("billno", CodeRuleServiceHelper.getNumber(codeRule, ieLLMhistoryObj));
        ieLLMhistoryObj.set("createtime", new Date());
        ieLLMhistoryObj.set("modifytime", ieLLMhistoryObj.getDate("createtime"));
        ieLLMhistoryObj.set("extractstatus", "running");
        ieLLMhistoryObj.set("firstextract", false);
        SaveServiceHelper.save(new DynamicObject[]{ieLLMhistoryObj});
    }
    /**
     * 调用创建二次大模型提取任务
     * @param modelMap
     * @return
     */
    private String createLLMTask(Map<String, String> modelMap) {
        // The service reports success with errorCode "0" and returns the task id. Any other code
        // is rethrown with the service's own code and message; a null response becomes 403001.
        String prompt = modelMap.get("prompt");
        String serviceNumber = modelMap.get("service");
        Map<String, Object> req = CommonUtil.buildReqParam(prompt);
        Map<String, String> callbackMap = CommonUtil.buildCallBackParam();
        Object[] objects = new Object[]{callbackMap, serviceNumber, JSON.toJSONString(req)};
        logger.info("aicc再次调用参数：{}", JSON.toJSONString(objects));
        Map<String, String> resultMap = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "asyncService", objects);
        if (resultMap != null) {
            if ("0".equals(resultMap.get("errorCode"))) {
                return resultMap.get("id");
            } else {
                String errorCode = resultMap.get("errorCode");
                String message = resultMap.get("message");
                logger.error("error:{},message:{}", errorCode, message);

                throw new KDBizException(new ErrorCode(errorCode, message));
            }
        } else {
            logger.error("调用aicc创建大模型再提取任务失败。");
            throw new KDBizException(new ErrorCode("403001", "大模型任务创建失败,请联系管理员检查。"));
        }
    }

    private Map<String, String> getLLMModelAndPrompt(String promptModel, String commonStr, String docstr) {
        Map<String, String> map = new HashMap<>(10);
        String prompt = String.format(promptModel, commonStr, docstr);
        int length = prompt.length();
        // Length counts Java chars, not tokens. Up to 25,000 goes to the 32K service, 25,001 to
        // 109,999 to the 128K service, and 110,000 or more is truncated before going to the 128K
        // service.
        if (length <= 25000) {
            map.put("prompt", prompt);
            map.put("service", "DOUBAO_PRO_32K");
        } else if (length < 110000) {
            map.put("prompt", prompt);
            map.put("service", "DOUBAO_PRO_128K");
        } else {
            logger.info("长度超过110k,截取待提取内容");
            //截取文档内容，使提示词总长度不超过110000
            String format = String.format(promptModel, commonStr, "");
            // Worked example: if the template filled with commonStr and an empty document is 3,000
            // chars, docstr is cut to 107,000 chars, so the final prompt is exactly 110,000.
            docstr = docstr.substring(0, 110000 - format.length());
            prompt = String.format(promptModel, commonStr, docstr);
            map.put("prompt", prompt);
            map.put("service", "DOUBAO_PRO_128K");
        }
        return map;
    }
}
