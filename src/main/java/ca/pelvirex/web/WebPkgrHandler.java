/*
 * Extends the resource packager arguments: after the inherited specification, it sets addArg to
 * html, several var subdirectories and lib/xsl, and excludeArg to cache and dyn directories.
 */
package ca.pelvirex.web;

import ca.pelvirex.java.packager.Packager;
import ca.pelvirex.java.packager.resource.ResourcePkgrHandler;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;

public class WebPkgrHandler extends ResourcePkgrHandler {
  public WebPkgrHandler(Packager pkgr) {
    super(pkgr);
  }
  @Override
  public void specifyArguments(ArgumentSpecification spec) {
    super.specifyArguments(spec);
    this.addArg.setInstanceValue("html/,var/lang,var/service,var/site,var/templates,var/wiki,lib/xsl");
    this.excludeArg.setInstanceValue("var/cache,html/js/dyn,html/css/dyn");
  }
}
