/*
 * Seeds four common extraction fields and two mould plans into the signed-in store, then checks
 * what OcrServiceImpl.getAllTieFields returns for each requested plan number: the plan's fields in
 * order, each flagged as a table field or not. P1 draws its fields from the enabled common rows,
 * and P2 from its own llmentryentity rows. checkCVPLicense is expected to report false in this
 * setup.
 */
package kd.ai.cvp.mservice;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.stream.Collectors;
import kd.ai.cvp.JobTestSupport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** getAllTieFields and checkCVPLicense through OcrServiceImpl. */
class TieFieldsAndLicenseTest {

    static OcrServiceImpl service;

    @BeforeAll
    static void init() throws Exception {
        JobTestSupport.signInWithEmptyStore();
        // Field 14 is disabled ('enable' '0') and has the lowest createtime, so its absence from
        // P1 shows it is dropped rather than sorted first; createtime 1, 2, 3 gives the order c1,
        // c2, c3.
        JobTestSupport.load("{'cvp_ie_extract_common':["
                + "{'id':11,'extractfield':'No','extractnum':'c2','enable':'1','status':'C','createtime':2},"
                + "{'id':12,'extractfield':'PartyA','extractnum':'c1','enable':'1','status':'C','createtime':1},"
                + "{'id':13,'extractfield':'Amount','extractnum':'c3','tabnum':'t1','tabname':'Lines','enable':'1','status':'C','createtime':3},"
                + "{'id':14,'extractfield':'Off','extractnum':'c4','enable':'0','status':'C','createtime':0}],"
                + "'cvp_ie_mouldplan':[{'id':1,'number':'P1','name':'Contract','status':'C','commonextract':true},"
                + "{'id':2,'number':'P2','name':'Order','status':'C','usellmextract':true,'llmentryentity':["
                + "{'seq':1,'llmextractfield':'Buyer','llmextractnum':'cf1'},"
                + "{'seq':2,'llmextractfield':'Goods','llmextractnum':'tf1','llmtabnum':'t1','llmtabname':'Table1'}]}]}");
        service = new OcrServiceImpl();
    }

    /**
     * Flattens a plan into "planNumber:fnumber/fisTableField/ftableNumber/ftableName,..." so one
     * string comparison checks order, table flags and table columns; absent keys print as "null"
     * through string concatenation.
     */
    static String fields(JSONObject plan) {
        return plan.getString("planNumber") + ":" + plan.getJSONArray("fields").stream().map(o -> (JSONObject) o)
                .map(f -> f.getString("fnumber") + "/" + f.getString("fisTableField") + "/" + f.getString("ftableNumber") + "/" + f.getString("ftableName"))
                .collect(Collectors.joining(","));
    }

    @Test
    void bothPlansWithTheirFieldsInOrder() {
        JSONArray plans = JSON.parseArray(service.getAllTieFields("P1,P2"));
        assertEquals(2, plans.size());
        // c3 is the only common field with a tabnum, so it alone reports true, with t1 and Lines.
        assertEquals("P1:c1/false/null/null,c2/false/null/null,c3/true/t1/Lines", fields(plans.getJSONObject(0)));
        assertEquals("P2:cf1/false/null/null,tf1/true/t1/Table1", fields(plans.getJSONObject(1)));
    }

    @Test
    void emptyOrUnknownNumberAndLicense() {
        assertEquals(40002, JSON.parseObject(service.getAllTieFields("")).getIntValue("errorCode"));
        // An unknown number gives an empty array, while an empty argument gives an error object.
        assertEquals("[]", service.getAllTieFields("NOPE"));
        assertFalse(service.checkCVPLicense());
    }
}
