// Stand-in for the host platform's numbering service: entity name plus a 6-digit counter.
package kd.bos.servicehelper.coderule;

import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final AtomicInteger COUNTER = new AtomicInteger();

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject obj, String orgId) { return new CodeRuleInfo(entity); }

    public static String getNumber(CodeRuleInfo rule, DynamicObject obj) {
        return String.format("%s-%06d", rule.entity(), COUNTER.incrementAndGet());
    }
}
