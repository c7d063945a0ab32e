<?xml version="1.0" encoding="UTF-8"?>
<!--
  The stylesheet of a service that has none of its own (ServiceUtil.createServiceXSLFile), from the
  ServiceSpecification's XML: method.xsl's template for each method name. ServiceUtil wraps the
  templates in the stylesheet element; gen- becomes xsl:.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:include href="method.xsl"/>

	<xsl:template match="/">
		<xsl:apply-templates select="*/methodSpecs/item[not(name = preceding-sibling::item/name)]"/>
	</xsl:template>
</xsl:stylesheet>
