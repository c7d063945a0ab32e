<?xml version="1.0" encoding="UTF-8"?>
<!-- LanguageUserModuleImpl as UserModuleStreamer shows it: <view> or <edit> over the request's params. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:template match="/view">
		<p>Language: <xsl:value-of select="params/language"/></p>
	</xsl:template>
	<xsl:template match="/edit">
		<p><label>Language <input type="text" name="language" value="{params/language}"/></label></p>
	</xsl:template>
	<xsl:template match="/*" priority="-1"/>
</xsl:stylesheet>
