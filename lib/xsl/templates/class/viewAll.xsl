<?xml version="1.0" encoding="UTF-8"?>
<!--
  Fills the viewAll template of class.xsl from the class's GeneratedContentOutline XML (the outline
  itself is the parameter util): over <viewAll>params<result>objects</result></viewAll>, a table of
  the objects (the items of the SubList, or the one object fetched by key), one column per field
  not hidden for view (one mapped to an attribute read as @name). gen: becomes xsl:.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:gen="http://pelvirex.ca/web/gen" xmlns:java="http://xml.apache.org/xalan/java"
		exclude-result-prefixes="java">
	<xsl:param name="util"/>

	<xsl:template match="/*">
		<xsl:variable name="fields" select="mapping/fields/item[java:isHidden($util, substring-after(field, concat(owner, '.')), 'view') = 'false']"/>
		<h2><xsl:value-of select="java:getClassAnnotation($util, 'ca.pelvirex.web.path.page.obj.ClassXSLGenerator$ListingTitle', java:getShorterClassName($util))"/></h2>
		<table class="viewAll">
			<tr>
				<xsl:for-each select="$fields">
					<th><xsl:value-of select="java:getFieldDisplayName($util, substring-after(field, concat(owner, '.')))"/></th>
				</xsl:for-each>
			</tr>
			<gen:for-each select="result/item | result[not(item | supersetSize)]">
				<tr>
					<xsl:for-each select="$fields">
						<td><gen:value-of select="{substring('@', 1, nodeType = 'attribute')}{nodeName}"/></td>
					</xsl:for-each>
				</tr>
			</gen:for-each>
		</table>
	</xsl:template>
</xsl:stylesheet>
