<?xml version="1.0" encoding="UTF-8"?>
<!--
  UIPackagePacker: html/_lib/<package>/package.html from the package's package.xml. Links are
  relative to the package folder.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>

	<xsl:template match="/*">
		<html>
			<head><title>Package <xsl:value-of select="@name"/></title></head>
			<body>
				<h1>Package <xsl:value-of select="@name"/><xsl:text> </xsl:text><xsl:value-of select="version"/></h1>
				<p><xsl:value-of select="description"/></p>
				<xsl:apply-templates select="summary"/>
				<xsl:if test="url"><p><a href="{url}"><xsl:value-of select="url"/></a></p></xsl:if>
				<xsl:if test="authors/item"><p>Authors: <xsl:value-of select="authors/item"/></p></xsl:if>
				<xsl:apply-templates select="requires"/>
				<xsl:apply-templates select="resources"/>
				<xsl:if test="components/item">
					<h2>Components</h2>
					<ul>
						<xsl:for-each select="components/item">
							<li><a href="{@name}/component.html"><xsl:value-of select="@name"/></a>
								<xsl:text> </xsl:text><xsl:value-of select="description"/></li>
						</xsl:for-each>
					</ul>
				</xsl:if>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="summary">
		<p><xsl:value-of select="."/><xsl:if test="@more = 'true'"> (<a href="summary.html">more</a>)</xsl:if></p>
	</xsl:template>

	<xsl:template match="requires[item]">
		<h2>Requires</h2>
		<ul>
			<xsl:for-each select="item">
				<li><xsl:value-of select="@reqType"/>: <xsl:value-of select="@name"/></li>
			</xsl:for-each>
		</ul>
	</xsl:template>

	<xsl:template match="resources[item]">
		<xsl:param name="up"/>
		<h2>Resources</h2>
		<ul>
			<xsl:for-each select="item">
				<li><a href="{$up}{@name}"><xsl:value-of select="@display"/></a>
					<xsl:if test="@pretty"> (<a href="{$up}{@pretty}">source</a>)</xsl:if>
					<xsl:text> </xsl:text><xsl:value-of select="description"/></li>
			</xsl:for-each>
		</ul>
	</xsl:template>

	<xsl:template match="requires|resources"/>
</xsl:stylesheet>
