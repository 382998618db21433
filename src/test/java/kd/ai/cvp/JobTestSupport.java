package kd.ai.cvp;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import kd.bos.context.RequestContext;
import kd.bos.host.Host;
import kd.bos.orm.DataStore;

/** Shared set-up of the job tests: a signed-in request context as the host sets it, and rows from JSON. */
public final class JobTestSupport {

    private JobTestSupport() {
    }

    /** A fresh request context for user 1 of tenant cvp, and an empty data store. */
    public static void signInWithEmptyStore() {
        RequestContext.set(Host.signedInContext());
        DataStore.clear();
    }

    /** Adds rows from JSON written with single quotes. */
    public static void load(String json) throws Exception {
        DataStore.loadJson(new ByteArrayInputStream(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8)));
    }
}
