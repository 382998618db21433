package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ie.ComplexPageInfo;
import kd.ai.cvp.entity.ie.CtieResultVO;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.GeneralIEResult;
import kd.ai.cvp.entity.ie.RedClauseExtractVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.BodyElementType;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.IRunElement;
import org.apache.poi.xwpf.usermodel.ISDTContent;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFSDTContent;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

public class OcrServiceImpl implements OcrService{
    private final Log logger = LogFactory.getLog(OcrServiceImpl.class);
    private static final String SYSTEM_ERROR_ALERT_MESSAGE = ResManager.loadKDString("请求失败，请联系管理员处理。","OcrServiceImpl_004","ai-cvp-mservice",new Object[]{});
    /**
     * All LLM results share the "ai-cvp" distributed cache region and are keyed by "cvp_llm_" plus
     * the task id.
     */
    private DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp");

    /**
     * Builds a map from table number (llmtabnum) to rows. Each row maps a column's llmextractnum
     * to its extracted text.
     */
    private Map<String, List<Map<String,GeneralIEResult.Dict>>> buildTableFields(List<DynamicObject> llmTableFieldsList, JSONObject jsonResult) {

        Map<String, List<Map<String,GeneralIEResult.Dict>>> map = new HashMap<>(10);
        if(llmTableFieldsList == null || llmTableFieldsList.isEmpty() || jsonResult == null) {
            return map;
        }
        Map<String, List<DynamicObject>> tables = getTargetTables(llmTableFieldsList);
        JSONObject resultObj = jsonResult.getJSONObject("表格字段");
        logger.info("提取到的表格名称:{}", resultObj != null ? JSON.toJSONString(resultObj.keySet()):"");
        for(Map.Entry<String, List<DynamicObject>> entry : tables.entrySet()) {
            String tableKey = entry.getKey();
            logger.info("tableKey:{}",tableKey);
            List<DynamicObject> value= entry.getValue();
            Map<String,DynamicObject> fMap = new HashMap<>(value.size());
            for(DynamicObject v : value) {
                String llmextractfield = v.getString("llmextractfield");
                // If two fields in one table share an llmextractfield, the later one in seq order
                // wins.
                fMap.put(llmextractfield, v);
            }
            // groupingBy never yields an empty group, so get(0) exists. The table number is taken
            // from the field with the lowest seq.
            String tableNum = value.get(0).getString("llmtabnum");
            List<Map<String,GeneralIEResult.Dict>> list = new ArrayList<>(16);
            if(resultObj != null && resultObj.containsKey(tableKey)) {
                Object dataObj = resultObj.get(tableKey);
                List<Map<String, Object>> datas = new ArrayList<>(16);
                // A value that is not a list is treated as no rows, so the table still gets an
                // empty list.
                if(dataObj instanceof List) {
                    datas = (List<Map<String, Object>>) dataObj;
                }
                if(!datas.isEmpty()) {
                    for(Map<String, Object> data : datas) {
                        Map<String, GeneralIEResult.Dict> colMaps = new HashMap<>(10);
                        List<String> existKeys = new ArrayList<>(16);
                        for(Map.Entry<String, Object> dataEntry : data.entrySet()) {
                            String fkey = dataEntry.getKey();
                            Object fvalue = dataEntry.getValue();

                            if(fMap.containsKey(fkey)) {
                                existKeys.add(fkey);
                                DynamicObject fieldObj = fMap.get(fkey);
                                String llmExtractNum = fieldObj.getString("llmextractnum");
                                GeneralIEResult.Dict dict = new GeneralIEResult.Dict();
                                // The model's "not found" is stored as empty text, and any other
                                // value is stored as its string form.
                                dict.setText("not found".equals(fvalue) ? "" : fvalue+"");
                                colMaps.put(llmExtractNum,dict);
                            }
                        }

                        // Fills every configured column the model left out of this row with empty
                        // text. Each row then holds every llmextractnum of the table.
                        Map<String, GeneralIEResult.Dict> missKeyMap = patchMissKey(fMap, existKeys);
                        if(!missKeyMap.isEmpty()) {
                            colMaps.putAll(missKeyMap);

                        }
                        list.add(colMaps);

                    }
                }

            }
            // Every configured table gets an entry, an empty list when the result has no rows for
            // it.
            map.put(tableNum,list);
        }
        return map;
    }

    private Map<String, GeneralIEResult.Dict> patchMissKey(Map<String, DynamicObject> fMap, List<String> existKeys) {
        Map<String,GeneralIEResult.Dict> map = new HashMap<>(10);
        Set<String> keys = fMap.keySet();
        List<String> keyList = new ArrayList<>(keys);
        // Removal is by field name. Whatever remains was configured but absent from the row.
        keyList.removeAll(existKeys);
        if(!keyList.isEmpty()) {
            for(String key : keyList) {
                DynamicObject fieldObj = fMap.get(key);
                String llmExtractNum = fieldObj.getString("llmextractnum");
                GeneralIEResult.Dict dict = new GeneralIEResult.Dict();
                dict.setText("");
                map.put(llmExtractNum, dict);
            }
        }
        return map;
    }

    private Map<String, List<DynamicObject>> getTargetTables(List<DynamicObject> llmTableFieldsList) {
        // Groups fields by table name with outer blanks trimmed and every space removed, so "Table
        // A" and "TableA" fall in one group. The same normalised name is looked up in the "表格字段"
        // result. Each group is sorted by seq.
        return llmTableFieldsList.stream().collect(Collectors.groupingBy(entry -> entry.getString("llmtabname").trim().replace(" ", ""), Collector.of(
                ArrayList::new, List::add, (left, right) -> {left.addAll(right); return left; }, Collector.Characteristics.CONCURRENT))).entrySet().stream().collect(
                Collectors.toMap(Map.Entry::getKey, entry ->entry.getValue().stream().sorted(Comparator.comparing(obj ->obj.getInt("seq")))
                        .collect(Collectors.toList())));
    }

    /**
     * Builds a map from llmextractnum to a list holding at most one extracted value.
     */
    private Map<String, List<GeneralIEResult.Dict>> buildCommonFields(List<DynamicObject> llmCommonFieldsList,JSONObject jsonResult, boolean firstExtract) {

        Map<String, List<GeneralIEResult.Dict>> map = new HashMap<>(10);
        if(llmCommonFieldsList == null || llmCommonFieldsList.isEmpty() || jsonResult == null) {
            return map;
        }
        Map<String,Object> resultMap = (Map<String,Object>) jsonResult.get("非表格字段");
        for(DynamicObject obj : llmCommonFieldsList) {
            String fName = obj.getString("llmextractfield");
            String llmextractnum = obj.getString("llmextractnum");
            List<GeneralIEResult.Dict> dicts = new ArrayList<>(16);
            if(resultMap != null && resultMap.containsKey(fName)) {
                Object value = resultMap.get(fName);
                GeneralIEResult.Dict dict = new GeneralIEResult.Dict();
                // "not found" becomes empty text.
                dict.setText("not found".equals(value) ? "": value + "");
                dicts.add(dict);
            }
            // On a later extraction, fields absent from the result are left out of the map. On the
            // first extraction they are kept with an empty list.
            if(!firstExtract && dicts.isEmpty()) {
                continue;
            }
            map.put(llmextractnum,dicts);
        }
        return map;
    }

    private String getLLMResult(String taskId) {
        String cacheKey = "cvp_llm_"+taskId;
        logger.info("获取缓存key:{}",cacheKey);
        String result = (String) cache.get("cvp_llm_"+taskId);
        logger.info("缓存内容：{}",result);
        // A missing or empty cache entry is returned as "", never null.
        return StringUtils.isEmpty(result)?"":result;
    }

    private void setLLMResult(String taskId, String result) {
        String cacheKey = "cvp_llm_"+taskId;
        logger.info("存入缓存key:{}",cacheKey);
        //存24小时
        cache.put(cacheKey,result,86400);
    }

    private void removeLLMResult(String taskId) {
        String cacheKey = "cvp_llm_"+taskId;
        logger.info("清理缓存key:{}",cacheKey);
        cache.remove(cacheKey);
    }

    /**
     * 按任务id查询抽取任务结果
     */
    private CtieResultVO doQueyCtieResult(String taskId) {
        QFilter qFilter = new QFilter("taskid", "=",taskId);
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("cvp_ctie_history", "id,docname,docpath,extractstatus,taskid,progressinfo,layoutdata_tag,pageinfo_tag,docwithsiteandpage,tableoutputtype", new QFilter[]{qFilter});
        // An unknown task id raises error code 40002.
        if(taskObj==null){
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("任务不存在，请核实后再试。","OcrServiceImpl_210","ai-cvp-mservice",new Object[]{})));
        }
        String extractstatus = taskObj.getString("extractstatus");
        String progressinfo = taskObj.getString("progressinfo");
        String layoutdata  = taskObj.getString("layoutdata_tag");
        String pageinfo = taskObj.getString("pageinfo_tag");
        String tableOutputType = taskObj.getString("tableoutputtype");
        String docName = taskObj.getString("docname");
        boolean docWithSiteAndPage = taskObj.getBoolean("docwithsiteandpage");
        String docType = "";
        logger.info("docName:{}",docName);
        if(StringUtils.isNotEmpty(docName)){
            // docType is the text after the last dot, e.g. "a.b.docx" gives "docx". A name without
            // a dot yields the whole name, because lastIndexOf returns -1 and the substring then
            // starts at 0.
            docType = docName.substring(docName.lastIndexOf(".")+1);
            logger.info("docType:{}",docType);
        }
        CtieResultVO ctieResultVO = new CtieResultVO();
        ctieResultVO.setTaskId(taskId);
        ctieResultVO.setStatus(extractstatus);
        ctieResultVO.setProgress(progressinfo);
        // The stored tag may hold the literal text "null", which counts as absent.
        if(StringUtils.isNotEmpty(layoutdata)&& !"null".equals(layoutdata)){
            setTableInfoWithMarkdownStr(layoutdata,tableOutputType, docType,docWithSiteAndPage,ctieResultVO);
        }
        //如果pageinfo存在
        if(StringUtils.isNotEmpty(pageinfo) && !"null".equals(pageinfo)){
            ctieResultVO.setPageInfo(JSON.parseArray(pageinfo, ComplexPageInfo.class));
        }
        return ctieResultVO;
    }
    /**
     * @param layoutdata 结构化数据
     * @param tableOutputType markdown表格输出类型，多个时取第一个
     * @param docType 文件类型
     * @param docWithSiteAndPage markdown content是否包含表格的位置、页码等信息
     */
    private void setTableInfoWithMarkdownStr(String layoutdata,String tableOutputType,String docType,boolean docWithSiteAndPage,CtieResultVO ctieResultVO){

        if(ctieResultVO==null){
            throw new KDBizException(ResManager.loadKDString("必要参数为空，系统异常","OcrServiceImpl_201","ai-cvp-mservice",new Object[]{}));
        }
        if(StringUtils.isEmpty(layoutdata)){
            logger.info("layoutdata为空。。。");
            return;
        }
        // Only the first listed type is used, e.g. "md,html" gives "md". A value of only commas
        // splits into no elements and is kept as it is.
        String[] split = tableOutputType.split(",");
        if(split.length>0){
            tableOutputType = split[0];
        }
        //layout解析
        List<DocTotalRecLayoutDataVO> docTotalRecLayoutDataVOS = JSON.parseArray(layoutdata, DocTotalRecLayoutDataVO.class);
        String markdownContent = CommonUtil.getMarkDownContentAndUpdateVO(docTotalRecLayoutDataVOS, docType, docWithSiteAndPage, tableOutputType);
        if(StringUtils.isNotEmpty(markdownContent)){
            ctieResultVO.setDocContent(markdownContent);
        }else {
            // docContent is never left null once layout data was present.
            ctieResultVO.setDocContent("");
        }
        ctieResultVO.setLayoutData(docTotalRecLayoutDataVOS);
    }


    private AlgoResultData getResultByAlgoAPI(String docContent, List<RedClauseExtractVO> terms, String requestId) throws Exception {

        // Without document text or terms the service is not called. A result with code 40000 and
        // the generic failure message is returned instead.
        if(StringUtils.isNotEmpty(docContent) && terms != null && !terms.isEmpty()) {

            Map<String, Object> map = new HashMap<>(10);
            map.put("doc_text",docContent);
            map.put("terms", terms);

            StringEntity entity = new StringEntity(JSON.toJSONString(map), ContentType.APPLICATION_JSON);
            // This only sets the Content-Encoding header. The body's charset comes from
            // ContentType.APPLICATION_JSON, which is UTF-8.
            entity.setContentEncoding("UTF-8");
            //请求算法模型接口获得结果
            long startReqTime = System.currentTimeMillis();
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/ieservice/nlp_service/red_line_differ", entity, requestId);
            long endReqTime = System.currentTimeMillis();
            logger.info(String.format("请求红线条款变更接口用时:%s,结果为：%s",endReqTime-startReqTime,resultStr));
            return JSON.parseObject(resultStr, AlgoResultData.class);
        }
        return new AlgoResultData(requestId, 40000, SYSTEM_ERROR_ALERT_MESSAGE);
    }

    //获取docx文件内容
    private String getWordContent(String tempPath,String suffixStr) throws IOException {
        StringBuilder docContent = new StringBuilder();
        // The stream is closed by try-with-resources on every path, including the thrown format
        // errors.
        try(InputStream fileIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, tempPath)){
            if("doc".equalsIgnoreCase(suffixStr)){
                //暂时不支持doc
                logger.info("doc格式文件暂不支持。");
                // A .doc file is rejected with code 40000 before any parsing.
                throw new KDBizException(new ErrorCode("40000",ResManager.loadKDString("暂不支持doc格式文件请求红线条款，请核实后再试。","OcrServiceImpl_100","ai-cvp-mservice",new Object[]{})));
            } else if("docx".equalsIgnoreCase(suffixStr)){
                // The package and document are closed in reverse order when parsing ends or fails.
                try (OPCPackage opcPackage = OPCPackage.open(fileIn);
                     XWPFDocument xwpfDocument = new XWPFDocument(opcPackage)) {
                    //获取文档中所有的表格
                    List<XWPFTable> tables = xwpfDocument.getTables();

                    List<XWPFParagraph> paragraphs = xwpfDocument.getParagraphs();
                    // Body elements come in document order, while getParagraphs and getTables each
                    // hold only their own kind in that same order. So pIndex and tableIndex always
                    // point at the paragraph or table matching element i. Content-control elements
                    // advance neither counter.
                    for (int i = 0,pIndex=0, tableIndex = 0; i < xwpfDocument.getBodyElements().size(); i++) {
                        IBodyElement iBodyElement = xwpfDocument.getBodyElements().get(i);
                        if(iBodyElement.getElementType()== BodyElementType.PARAGRAPH){
                            XWPFParagraph paragraph = paragraphs.get(pIndex);
                            String text = getTextByParagraph(paragraph);
                            if(StringUtils.isNotEmpty(text)){
                                docContent.append(text);
                            }
                            // A newline is added even for an empty paragraph, so blank lines keep
                            // their place.
                            docContent.append('\n');
                            pIndex++;
                        }else if(iBodyElement.getElementType()== BodyElementType.TABLE){
                            XWPFTable xwpfTable = tables.get(tableIndex);
                            // 获取表格的所有行
                            List<XWPFTableRow> rows = xwpfTable.getRows();
                            tableIndex++;
                            // 遍历每一行
                            for (int j = 0; j < rows.size(); j++) {
                                XWPFTableRow row = rows.get(j);
                                // 获取行中的所有单元格
                                List<XWPFTableCell> tableCells = row.getTableCells();
                                // 遍历每个单元格
                                for (int k = 0; k < tableCells.size(); k++) {
                                    List<XWPFParagraph> tableParagraphs = tableCells.get(k).getParagraphs();
                                    if(tableParagraphs!=null && !tableParagraphs.isEmpty()){
                                        for(int p=0;p<tableParagraphs.size();p++){
                                            String textByParagraph = getTextByParagraph(tableParagraphs.get(p));
                                            if(StringUtils.isNotEmpty(textByParagraph)){
                                                docContent.append(textByParagraph);
                                            }
                                            //单元格中有多个段落则换行
                                            if(tableParagraphs.size()>1 && p != (tableParagraphs.size() - 1)) {
                                                docContent.append('\n');
                                            }
                                        }
                                    }
                                    // 不是最后一个单元格，添加空格分隔不同单元格的文本
                                    if (k != tableCells.size() - 1) {
                                        docContent.append(' ');
                                    }
                                }
                                // 一行的单元格都遍历完后，换行到下一行
                                docContent.append('\n');
                            }
                        }else if(iBodyElement.getElementType()==BodyElementType.CONTENTCONTROL){
                            if (iBodyElement instanceof XWPFSDT) {
                                String lockText = getLockedText((XWPFSDT)iBodyElement);
                                if(StringUtils.isNotEmpty(lockText)){
                                    docContent.append(lockText);
                                    docContent.append('\n');
                                }
                            }

                        }
                    }
                }catch (InvalidFormatException e) {
                    logger.error("打开docx文档异常，请联系管理员处理", e);
                    // The format error is wrapped so callers handle only IOException.
                    throw new IOException(e.toString(),e);
                }
            }else{
                // Any suffix other than doc or docx is rejected.
                throw new KDBizException(ResManager.loadKDString("不支持的文件格式，请核实后再试。","OcrServiceImpl_030","ai-cvp-mservice",new Object[]{}));
            }
        }
        return docContent.toString();
    }


    private String  getLockedText(XWPFSDT xwpfsdt){
        ISDTContent content = xwpfsdt.getContent();
        if(content instanceof XWPFSDTContent){
            XWPFSDTContent xwpfsdtContent = (XWPFSDTContent) content;
            // 通过反射读取内容控件中的段落
            Field mainDocumentPart = FieldUtils.getField(xwpfsdtContent.getClass(), "bodyElements", true);
            try {
                Object o = mainDocumentPart.get(xwpfsdtContent);
                if(o instanceof List){
                    List<?> o1 = (List<?>) o;
                    for(Object obj : o1){
                        if(obj instanceof XWPFParagraph){
                            XWPFParagraph paragraph = (XWPFParagraph) obj;
                            // Only the first paragraph of the content control is returned, and any
                            // later paragraphs in it are dropped.
                            return getTextByParagraph(paragraph);
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                logger.error("反射获取word结构失败。",e);
            }
        }
        // Null is returned when the content is not an XWPFSDTContent or holds no paragraph. The
        // caller appends only non-empty text.
        return null;
    }

    //获取段落内容
    private String getTextByParagraph(XWPFParagraph paragraph){
        List<IRunElement> runs = paragraph.getIRuns();
        StringBuilder sb = new StringBuilder();
        for(IRunElement run : runs){
            String text = "";
            if(run instanceof XWPFRun){
                // getText(0) reads only the first text position of the run.
                text = ((XWPFRun)run).getText(0);
            }else if(run instanceof XWPFSDT){
                ISDTContent content = ((XWPFSDT)run).getContent();
                text = content.getText();
            }
            // Runs whose text is the literal string "null" are skipped as if empty.
            if(StringUtils.isNotEmpty(text) && !"null".equals(text)){
                sb.append(text);
            }
        }
        return sb.toString();
    }
}
