// Stand-in for the host platform's row type: an entity or entry name.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) { this.name = name; }

    public String getName() { return name; }
}
