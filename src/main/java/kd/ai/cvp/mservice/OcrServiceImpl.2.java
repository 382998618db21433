package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OcrServiceImpl implements OcrService {

    private final Log logger = LogFactory.getLog(OcrServiceImpl.class);

    /**
     * The order is license check, validation, saving the plan, then starting the task. Any failure
     * is returned as a JSON result rather than thrown. Business errors use code 42000 and prefer
     * the ErrorCode message. Any other exception uses code 40000 and falls back to a generic text
     * when there is no message.
     */
    public String createTieTaskV2(String url, String pageListStr, String planNumber, Map<String, Object> planInfo, Map<String, String> callback) {
        AlgoResultData algoResultData = new AlgoResultData();
        String traceId = RequestContext.get().getTraceId();
        try {
            if (!LicenseUtils.checkLicenseWithDROrRN()) {
                throw new KDBizException(new ErrorCode("401001", ResManager.loadKDString("许可权限不足，必须同时具备设计器许可和运行时许可，或者具备流量版许可才可以调用本接口。", "OcrServiceImpl_110", "ai-cvp-mservice")));
            }
            validBizParam(planNumber, planInfo, callback);
            savePlanInfo(planInfo);
            // Validation has already required planInfo to carry fnumber when planNumber is empty,
            // so this toString cannot hit a null.
            if (StringUtils.isEmpty(planNumber)) {
                planNumber = planInfo.get("fnumber").toString();
            }
            return IeUtils.ieStartTaskWitchCallBack(url, pageListStr, planNumber, "cvp_template", "1", "H", callback);
        } catch (KDBizException ke) {
            logger.error("业务异常", ke);
            String customErrorMsg = ke.getMessage();
            int bizCode = 42000;
            ErrorCode errorCode = ke.getErrorCode();
            if (errorCode != null) {
                String code = errorCode.getCode();
                logger.error("biz error code :{}", code);
                String message = errorCode.getMessage();
                if (StringUtils.isNotEmpty(message)) {
                    customErrorMsg = message;
                }
            }
            algoResultData.setErrorCode(bizCode);
            algoResultData.setDescription(customErrorMsg);
            algoResultData.setRequestId(traceId);
            return SerializationUtils.toJsonString(algoResultData);
        } catch (Exception e) {
            logger.error("未知异常", e);
            String message = e.getMessage();
            algoResultData.setErrorCode(40000);
            algoResultData.setDescription(StringUtils.isEmpty(message) ? ResManager.loadKDString("未知异常，请联系管理员处理。", "IeUtils_003", "ai-cvp-common") : message);
            algoResultData.setRequestId(traceId);
            return SerializationUtils.toJsonString(algoResultData);
        }
    }

    private void savePlanInfo(Map<String, Object> planInfo) {
        if (planInfo == null || planInfo.isEmpty()) {
            return;
        }
        String number = planInfo.get("fnumber").toString();
        // This must run before the plan is loaded at 107, so the reloaded plan has no field rows
        // left and the rows added below replace the old set instead of adding to it.
        long pkid = doDeleteOldData(number);
        Object fbusinessconfig = planInfo.get("fbusinessconfig");
        Object fcommonextract = planInfo.get("fcommonextract");
        Object fusellmextract = planInfo.get("fusellmextract");
        Object fdescription = planInfo.get("fdescription");
        Object fdocdescrip = planInfo.get("fdocdescrip");
        Object fname = planInfo.get("fname");
        Object fnumber = planInfo.get("fnumber");
        Object ffields = planInfo.get("ffields");

        if (fbusinessconfig != null && StringUtils.isNotEmpty(fbusinessconfig.toString())) {
            String s = fbusinessconfig.toString();
            // Business config "B" always saves LLM extraction on and common extraction off,
            // whatever flags were sent.
            if ("B".equals(s)) {
                fusellmextract = "true";
                fcommonextract = "false";
            }
        }


        DynamicObject iePlan;
        if (pkid == 0) {
            iePlan = BusinessDataServiceHelper.newDynamicObject("cvp_ie_mouldplan");
            iePlan.set("id", DB.genLongId("cvp_ie_mouldplan"));
        } else {
            iePlan = BusinessDataServiceHelper.loadSingle(pkid, "cvp_ie_mouldplan");
        }

        iePlan.set("number", fnumber);
        iePlan.set("name", fname);
        iePlan.set("description", fdescription);
        iePlan.set("businessconfig", fbusinessconfig);
        iePlan.set("commonextract", fcommonextract);
        iePlan.set("usellmextract", fusellmextract);
        iePlan.set("docdescrip", fdocdescrip);
        // Status C is the same status that doDeleteOldData and doValidPlanInfo filter on. This
        // lets a later call with the same number find and overwrite this plan.
        iePlan.set("status", "C");// 状态
        iePlan.set("enable", "1");// 使用状态
        iePlan.set("issys", true);// 是否系统内置
        DynamicObjectCollection llmentryentity = iePlan.getDynamicObjectCollection("llmentryentity");
        if (ffields != null) {
            List<Map> maps = JSON.parseArray(ffields.toString(), Map.class);
            Map<String, List<Map<String, Object>>> groupMap = genMapByGroup(maps);
            // genMapByGroup always adds a "common" group, even when it is empty, so the limit
            // allows at most 5 named tables.
            if (groupMap.size() > 6) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("系统暂只支持5个表格和一个通用字段列表，请按要求填写。", "OcrServiceImpl_211", "ai-cvp-mservice")));
            }
            int tab = 1;
            int totalIndex = 1;
            Set<Map.Entry<String, List<Map<String, Object>>>> entries = groupMap.entrySet();
            for (Map.Entry<String, List<Map<String, Object>>> mapEntry : entries) {
                String key = mapEntry.getKey();
                String name = "";
                String tabStr = "";
                if (!StringUtils.equals("common", key)) {
                    name = String.format("表格 %d 字段", tab);
                    tabStr = String.format("t%s", tab);
                    tab++;
                }
                List<Map<String, Object>> value = mapEntry.getValue();
                if (value == null || value.isEmpty()) {
                    continue;
                }

                String tf = "";
                if (StringUtils.isNotEmpty(name)) {//表格字段
                    tf = "tf%d";
                } else {
                    tf = "cf%d";
                }

                for (int i = 0; i < value.size(); i++) {
                    Map<String, Object> map = value.get(i);
                    Object fextractfield = map.get("fextractfield");
                    Object ffieldtype = map.get("ffieldtype");
                    Object fexdescription = map.get("fexdescription");
                    Object foutput = map.get("foutput");
                    // seq runs across all groups, while the extract number restarts in each group.
                    // For example, table X with 2 fields, table Y with 1 field and 3 common fields
                    // give seq 1-6. They also give tf1,tf2 under t1, tf1 under t2, and cf1..cf3
                    // with no table name.
                    Object fseq = totalIndex++;

                    DynamicObject llmObj = llmentryentity.addNew();
                    llmObj.set("llmextractfield", fextractfield);
                    if (ffieldtype == null) {
                        // When no field type is given, a fixed default id is used. Any value given
                        // must parse as a long, or the call fails with code 40000.
                        ffieldtype = "1517513264819398656";
                    }
                    llmObj.set("llmfieldtype", Long.parseLong(ffieldtype.toString()));

                    if (fexdescription != null && StringUtils.isNotEmpty(fexdescription.toString())) {
                        llmObj.set("llmexdescription", fexdescription.toString());
                    }

                    if (foutput != null && StringUtils.isNotEmpty(foutput.toString())) {
                        llmObj.set("llmoutput", foutput.toString());
                    }
                    llmObj.set("seq", fseq);
                    if (StringUtils.isNotEmpty(name)) {
                        llmObj.set("llmtabname", name);
                        llmObj.set("llmtabnum", tabStr);
                    }
                    llmObj.set("llmextractnum", String.format(tf, (i + 1)));
                }

            }
        }
        SaveServiceHelper.save(new DynamicObject[]{iePlan});
    }

    private long doDeleteOldData(String number) {
        QFilter qId = new QFilter("number", "=", number);
        QFilter qStatus = new QFilter("status", "=", "C");
        Date date = null;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            date = simpleDateFormat.parse("2022-09-25");
        } catch (ParseException e) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("系统异常，请联系管理员处理。", "OcrServiceImpl_212", "ai-cvp-mservice")));
        }
        QFilter qDate = null;
        if (date != null) {
            qDate = new QFilter("createtime", ">", date);
        }
        // Only a published (status C) plan created after the fixed cut-off date above is matched.
        // Its entry rows are deleted but the plan row is kept, so its id can be reused. Returns 0
        // when no plan matches.
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle("cvp_ie_mouldplan", "id,llmentryentity", new QFilter[]{qId, qStatus, qDate});
        if (planObj != null) {
            logger.warn("删除旧版本方案，方案编码：{}", number);
            DynamicObjectCollection entry = planObj.getDynamicObjectCollection("llmentryentity");
            DeleteServiceHelper.delete(entry.getDynamicObjectType(), entry.stream().map(DataEntityBase::getPkValue).toArray());
            return Long.parseLong(planObj.getPkValue().toString());
        }
        return 0;
    }

    /**
     * 根据表格名称分组，name为空放入默认common
     */
    private Map<String, List<Map<String, Object>>> genMapByGroup(List<Map> maps) {
        if (maps == null || maps.isEmpty()) {
            return new HashMap<String, List<Map<String, Object>>>();
        }
        Map<String, List<Map<String, Object>>> resultMap = new LinkedHashMap<>();
        List<Map<String, Object>> commonList = new ArrayList<>();
        for (int i = 0; i < maps.size(); i++) {
            Map map = maps.get(i);
            Object llmtabname = map.get("ftablename");
            if (llmtabname == null || StringUtils.isEmpty(llmtabname.toString())) {
                commonList.add(map);
                continue;
            }

            List<Map<String, Object>> tabs = resultMap.get(llmtabname.toString());
            if (tabs != null && !tabs.isEmpty()) {
                tabs.add(map);
            } else {
                tabs = new ArrayList<>();
                tabs.add(map);
                resultMap.put(llmtabname.toString(), tabs);
            }
        }
        resultMap.put("common", commonList);
        return resultMap;
    }

    private void validBizParam(String planNumber, Map<String, Object> planInfo, Map<String, String> callback) {
        if (planInfo != null) {
            doValidPlanInfo(planNumber, planInfo);
        }
        if (callback != null) {
            String str = JSON.toJSONString(callback);
            // The limit applies to the JSON form of the whole callback map, not to each value.
            if (str.length() > 2000) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("回调参数超过字段长度2000，请核实后再试。", "OcrServiceImpl_203", "ai-cvp-mservice")));
            }

            String bizCloudId = callback.get("bizCloudId");
            String bizAppId = callback.get("bizAppId");
            String bizCallBackService = callback.get("bizCallBackService");
            String bizCallBackMethod = callback.get("bizCallBackMethod");
            if (StringUtils.isEmpty(bizCloudId) || StringUtils.isEmpty(bizAppId) || StringUtils.isEmpty(bizCallBackService) || StringUtils.isEmpty(bizCallBackMethod)) {
                logger.info("回调信息不完整，不进行回调。");
                callback = null;
            }
        }

    }

    private void doValidPlanInfo(String planNumber, Map<String, Object> planInfo) {
        if (StringUtils.isEmpty(planNumber)) {
            // With no planNumber, planInfo must carry fnumber. When both are given, they must be
            // equal.
            if (planInfo == null || planInfo.isEmpty() || planInfo.get("fnumber") == null) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("信息提取方案不能为空。", "OcrServiceImpl_200", "ai-cvp-mservice")));
            }
        }
        if (planInfo != null) {
            Object fnumberObj = planInfo.get("fnumber");
            if (fnumberObj == null) {
                // A planInfo without fnumber skips every check below.
                return;
            }
            String fnumber = fnumberObj.toString();
            if (StringUtils.isNotEmpty(planNumber)) {
                if (!planNumber.equals(fnumber)) {
                    throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("信息提取方案需要一致，请核实后再试。", "OcrServiceImpl_201", "ai-cvp-mservice")));
                }
            }
            // This fixed plan number is rejected, so it can never be overwritten through planInfo.
            if ("ie_mp_A39B74A5".equals(fnumber)) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("无法修改系统预置的信息提取方案，请直接输入待提取的方案编码再进行提取。", "OcrServiceImpl_202", "ai-cvp-mservice")));
            }
            validParamForBill(planInfo);
        } else {
            QFilter qId = new QFilter("number", "=", planNumber);
            QFilter qStatus = new QFilter("status", "=", "C");
            DynamicObject planObj = BusinessDataServiceHelper.loadSingle("cvp_ie_mouldplan", "id,number", new QFilter[]{qId, qStatus});
            if (planObj == null) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("信息提取方案不存在，请检查方案是否存在或是否已发布。", "OcrServiceImpl_204", "ai-cvp-mservice")));
            }
        }
    }

    /**
     * 校验必要参数与长度
     */
    private void validParamForBill(Map<String, Object> planInfo) {

        Object fbusinessconfig = planInfo.get("fbusinessconfig");
        Object fcommonextract = planInfo.get("fcommonextract");
        Object fdescription = planInfo.get("fdescription");
        Object fdocdescrip = planInfo.get("fdocdescrip");
        Object fname = planInfo.get("fname");
        Object fnumber = planInfo.get("fnumber");
        Object fusellmextract = planInfo.get("fusellmextract");
        Object ffields = planInfo.get("ffields");

        if (fname == null || fnumber == null || fbusinessconfig == null || fcommonextract == null || fusellmextract == null) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("必要参数为空，请核实后按照接口文档传递必要提取方案参数。", "OcrServiceImpl_203", "ai-cvp-mservice")));
        }

        // Only a null fdocdescrip fails here. An empty string passes this check.
        if (Boolean.parseBoolean(fusellmextract.toString()) && fdocdescrip == null) { //使用大模型提取自定义字段时必须传递文档描述
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("提取方案使用大模型提取时，必须填写文档描述[fdocdescrip]。", "OcrServiceImpl_210", "ai-cvp-mservice")));
        }

        StringBuilder sb = new StringBuilder();

        String nameResult = validParamLength(fname.toString(), "fname", 50, -1);
        if (StringUtils.isNotEmpty(nameResult)) {
            sb.append(nameResult).append("\n");
        }

        String numberResult = validParamLength(fnumber.toString(), "fnumber", 30, -1);

        if (StringUtils.isNotEmpty(numberResult)) {
            sb.append(numberResult).append("\n");
        }

        String str = fbusinessconfig.toString();
        String configResult = validParamLength(str, "fbusinessconfig", 1, -1);

        if (StringUtils.isNotEmpty(configResult)) {
            sb.append(configResult).append("\n");
        }

        if (StringUtils.isNotEmpty(str) && !"A,B".contains(str)) {
            sb.append(ResManager.loadKDString("文档类型字段未按要求填写，请核实后再试。", "OcrServiceImpl_208", "ai-cvp-mservice")).append("\n");
        }

        String commonExtract = fcommonextract.toString();
        String commonResult = validParamLength(commonExtract, "fcommonextract", 5, -1);

        if (StringUtils.isNotEmpty(commonResult)) {
            sb.append(commonResult).append("\n");
        }

        if (StringUtils.isNotEmpty(commonExtract) && !"true,false".contains(commonExtract)) {
            sb.append(ResManager.loadKDString("通用提取字段需要传递true或者false，请核实后再试。", "OcrServiceImpl_209", "ai-cvp-mservice")).append("\n");
        }

        String usellmExtract = fusellmextract.toString();
        String llmResult = validParamLength(usellmExtract, "fusellmextract", 5, -1);

        if (StringUtils.isNotEmpty(llmResult)) {
            sb.append(llmResult).append("\n");
        }

        if (StringUtils.isNotEmpty(usellmExtract) && !"true,false".contains(usellmExtract)) {
            sb.append(ResManager.loadKDString("大模型自定义字段需要传递true或者false，请核实后再试。", "OcrServiceImpl_210", "ai-cvp-mservice")).append("\n");
        }
        // Config "B" requires fusellmextract to be true and fcommonextract to be false. These
        // messages are appended without a line break.
        if ("B".equals(str)) {
            if (!Boolean.parseBoolean(usellmExtract)) {
                sb.append(ResManager.loadKDString("通用表单文档提取时必须允许大模型自定义提取字段。", "OcrServiceImpl_211", "ai-cvp-mservice"));
            }
            if (Boolean.parseBoolean(commonExtract)) {
                sb.append(ResManager.loadKDString("通用表单文档提取时无法使用通用模型提取字段。", "OcrServiceImpl_212", "ai-cvp-mservice"));
            }

        }

        if (fdocdescrip != null) {
            String docdesResult = validParamLength(fdocdescrip.toString(), "fdocdescrip", 50, -1);
            if (StringUtils.isNotEmpty(docdesResult)) {
                sb.append(docdesResult).append("\n");
            }
        }

        if (fdescription != null && StringUtils.isNotEmpty(fdescription.toString())) {
            String descri = validParamLength(fdescription.toString(), "fdescription", 255, -1);
            if (StringUtils.isNotEmpty(descri)) {
                sb.append(descri).append("\n");
            }
        }
        // When LLM extraction is off, the fields are removed from planInfo itself, so savePlanInfo
        // stores no field rows. ffields must still be a JSON array here, or the parse error ends
        // the call with code 40000.
        if (!Boolean.parseBoolean(fusellmextract.toString()) && ffields != null && !JSON.parseArray(ffields.toString()).isEmpty()) {
            logger.info("非大模型提取，忽略大模型字段。");
            planInfo.remove("ffields");
            ffields = "";
        }
        // Field rows are checked only when something is left after the removal above.
        if (ffields != null && StringUtils.isNotEmpty(ffields.toString())) {
            sb.append(validEntryParam(ffields));
        }
        if (StringUtils.isNotEmpty(sb)) {
            throw new KDBizException(new ErrorCode("40002", sb.toString()));
        }
    }

}
