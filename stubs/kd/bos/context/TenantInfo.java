// Stand-in for the host platform's tenant info: the tenant's name.
package kd.bos.context;

public class TenantInfo {
    private final String name;

    public TenantInfo(String name) { this.name = name; }

    public String getName() { return name; }
}
