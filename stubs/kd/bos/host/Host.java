// Stand-in for the host platform's start: loads data, registers the services, runs calls read from stdin.
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import kd.bos.context.RequestContext;
import kd.bos.context.TenantInfo;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Reads one call per stdin line as service, method and an optional JSON argument array, skipping
 * blank and # lines; each call runs under a fresh copy of the signed-in context and prints its
 * result, or an ERROR line on exception.
 */
public class Host {
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        RequestContext base = signedInContext();
        RequestContext.set(base);
        if (args.length > 0) DataStore.loadJson(Path.of(args[0]));
        DispatchServiceHelper.register("ai", "cvp", "OcrService", new kd.ai.cvp.mservice.OcrServiceImpl());
        DispatchServiceHelper.register("ai", "cvp", "OcrQuickDocDiffService", new kd.ai.cvp.mservice.OcrQuickDocDiffServiceImpl());
        DispatchServiceHelper.register("ai", "aicc", "AiccService", new AiccServiceStandIn());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] p = line.split("\\s+", 3);
            RequestContext.set(base.copy());
            try {
                Object r = DispatchServiceHelper.invokeBizService("ai", "cvp", p[0], p[1],
                        p.length > 2 ? JSON.parseArray(p[2]).toArray() : new Object[0]);
                System.out.println(r == null ? "null" : r instanceof String ? r : JSON.toJSONString(r));
            } catch (Exception e) {
                System.out.println("ERROR " + e.getClass().getName() + ": " + e.getMessage());
            }
        }
        ThreadPools.shutdownAll(5);
        System.exit(0);
    }

    /** The request context of user 1 of tenant cvp, as the host signs calls in. */
    public static RequestContext signedInContext() {
        RequestContext rc = new RequestContext();
        rc.setTenantCode("cvp");
        rc.setTenantInfo(new TenantInfo("测试租户"));
        rc.setCurrUserId(1);
        rc.setUserName("admin");
        return rc;
    }
}
