/*
 * Copies a UIPackage's name, description and src into final fields at construction; name and
 * description have getters, while src has none.
 */
package ca.pelvirex.web.dev;

import ca.pelvirex.web.dev.ui.UIPackage;

public class PackageInfo
{
    private final String name;

    private final String desc;

    private final String src;

    public PackageInfo(UIPackage pkg)
    {
        super();
        this.name = pkg.getName();
        this.desc = pkg.getDescription();
        this.src = pkg.src;
    }

    public String getDesc()
    {
        return desc;
    }

    public String getName()
    {
        return name;
    }
}
