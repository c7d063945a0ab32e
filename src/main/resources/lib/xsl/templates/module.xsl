<?xml version="1.0" encoding="UTF-8"?>
<!--
  The starting point of a user module's stylesheet (UserModuleStreamer copies it for a module class
  that has none): <view> or <edit> over the request's params; each public field of the module is a
  param of its name.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:template match="/view">
		<dl>
			<xsl:for-each select="params/*">
				<dt><xsl:value-of select="name()"/></dt>
				<dd><xsl:value-of select="."/></dd>
			</xsl:for-each>
		</dl>
	</xsl:template>
	<xsl:template match="/edit">
		<xsl:for-each select="params/*">
			<p><label><xsl:value-of select="name()"/> <input type="text" name="{name()}" value="{.}"/></label></p>
		</xsl:for-each>
	</xsl:template>
	<xsl:template match="/*" priority="-1"/>
</xsl:stylesheet>
