<?xml version="1.0" encoding="UTF-8"?>
<!--
  UIPackagePacker: html/_lib/<package>/<component>/component.html from the package's package.xml,
  for the component named by the parameter. Links are relative to the component folder.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="package.xsl"/>
	<xsl:output method="html"/>
	<xsl:param name="component"/>

	<xsl:template match="/*">
		<xsl:variable name="comp" select="components/item[@name = $component]"/>
		<html>
			<head><title>Component <xsl:value-of select="$component"/></title></head>
			<body>
				<h1>Component <xsl:value-of select="$component"/> of package <a href="../package.html"><xsl:value-of select="@name"/></a></h1>
				<p><xsl:value-of select="$comp/description"/></p>
				<xsl:apply-templates select="$comp/summary"/>
				<xsl:apply-templates select="$comp/requires"/>
				<xsl:apply-templates select="$comp/resources">
					<xsl:with-param name="up">../</xsl:with-param>
				</xsl:apply-templates>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
