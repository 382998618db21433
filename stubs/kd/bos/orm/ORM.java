// Stand-in for the host platform's ORM: makes new rows.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORM {
    public static ORM create() { return new ORM(); }

    public DynamicObject newDynamicObject(String entity) { return BusinessDataServiceHelper.newDynamicObject(entity); }
}
