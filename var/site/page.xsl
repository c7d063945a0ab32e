<?xml version="1.0" encoding="UTF-8"?>
<!--
  The site template. Every page is rendered first, then this stylesheet is applied to the page's
  input XML (<op uri="..."><params/><session/>) with the <styles> and <scripts> the page plugins
  add; the page body replaces the <!-PAGE-> comment (a directory listing is put between the text
  before it and the text after it, less one character: the line end). $render is the page's
  RenderContext.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:java="http://xml.apache.org/xalan/java" exclude-result-prefixes="java">
	<xsl:include href="menu/dropdown.xsl"/>
	<xsl:param name="render"/>
	<xsl:param name="user"/>
	<xsl:param name="loginURL"/>

	<xsl:template match="/">
		<html>
			<head>
				<title><xsl:value-of select="java:getString($render, 'pageTitle', java:ca.pelvirex.web.WebService.getTitle())"/></title>
				<xsl:for-each select="/*/styles/link">
					<link href="{@href}" rel="{@rel}" type="{@type}"/>
				</xsl:for-each>
				<xsl:for-each select="/*/scripts/script">
					<script type="{@type}" src="{@src}"><xsl:text> </xsl:text></script>
				</xsl:for-each>
			</head>
			<body>
				<div id="header">
					<xsl:call-template name="menu"/>
					<span class="user"><xsl:value-of select="java:getName($user)"/></span>
				</div>
				<div id="content"><xsl:comment>PAGE</xsl:comment><xsl:text>&#10;</xsl:text></div>
				<div id="footer"><xsl:value-of select="concat(java:ca.pelvirex.web.WebService.getTitle(), ' ',
						java:ca.pelvirex.web.WebService.getVersion())"/></div>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
