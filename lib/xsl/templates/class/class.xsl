<?xml version="1.0" encoding="UTF-8"?>
<!--
  The stylesheet generated for a class (ClassXSLGenerator, for an obj tag without op): each gen
  below is filled by the stylesheet beside this one named after its template's match (viewAll.xsl).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:gen="http://pelvirex.ca/web/gen" exclude-result-prefixes="gen">
	<xsl:template match="viewAll"><gen/></xsl:template>
</xsl:stylesheet>
