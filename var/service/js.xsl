<?xml version="1.0" encoding="UTF-8"?>
<!--
  JavaScript stubs. A call goes through the client in /js/ca.pelvirex.util.Request.js:
    ca.pelvirex.util.Request.exec(serviceClass, methodSignature, {argName: value, ...}, callback)
  which posts exec=<signature> and the arguments to /svc/<serviceClass>; the answer is the
  <result> (or <exception>) XML.
  Inputs: a ServiceSpecification (/svc/<service>.js), <dump-method service-class="..."> around
  a method specification (/svc/<service>.<sig>.js), <type class="..."> around a
  ClassSpecification (/svc/type/<class>.js), <error url="...">message</error>.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>

	<xsl:template match="/service-specification">
		<xsl:variable name="var"><xsl:call-template name="simple-name"><xsl:with-param name="name" select="name"/></xsl:call-template></xsl:variable>
		<xsl:text>/* Service </xsl:text><xsl:value-of select="name"/><xsl:text> */&#10;var </xsl:text>
		<xsl:value-of select="$var"/><xsl:text> = {&#10;&#9;serviceClass: "</xsl:text><xsl:value-of select="name"/><xsl:text>"</xsl:text>
		<xsl:for-each select="methodSpecs/item">
			<xsl:text>,&#10;&#9;</xsl:text>
			<xsl:apply-templates select="." mode="key"/>
			<xsl:text>: </xsl:text>
			<xsl:apply-templates select="." mode="function"/>
		</xsl:for-each>
		<xsl:text>&#10;};&#10;</xsl:text>
	</xsl:template>

	<xsl:template match="/dump-method">
		<xsl:variable name="var"><xsl:call-template name="simple-name"><xsl:with-param name="name" select="@service-class"/></xsl:call-template></xsl:variable>
		<xsl:text>var </xsl:text><xsl:value-of select="$var"/><xsl:text> = typeof </xsl:text><xsl:value-of select="$var"/>
		<xsl:text> == "undefined" ? {serviceClass: "</xsl:text><xsl:value-of select="@service-class"/><xsl:text>"} : </xsl:text>
		<xsl:value-of select="$var"/><xsl:text>;&#10;</xsl:text>
		<xsl:value-of select="$var"/><xsl:text>.</xsl:text><xsl:value-of select="*/name"/><xsl:text> = </xsl:text>
		<xsl:apply-templates select="*" mode="function"/>
		<xsl:text>;&#10;</xsl:text>
	</xsl:template>

	<xsl:template match="/type">
		<xsl:variable name="var"><xsl:call-template name="simple-name"><xsl:with-param name="name" select="@class"/></xsl:call-template></xsl:variable>
		<xsl:text>/* Type </xsl:text><xsl:value-of select="@class"/><xsl:text> */&#10;function </xsl:text><xsl:value-of select="$var"/><xsl:text>() {&#10;</xsl:text>
		<xsl:for-each select="*/arguments/item">
			<xsl:text>&#9;this.</xsl:text><xsl:value-of select="names/item[1]"/><xsl:text> = null;&#10;</xsl:text>
		</xsl:for-each>
		<xsl:text>}&#10;</xsl:text>
		<xsl:value-of select="$var"/><xsl:text>.className = "</xsl:text><xsl:value-of select="@class"/><xsl:text>";&#10;</xsl:text>
	</xsl:template>

	<xsl:template match="/error">
		<xsl:text>/* Error at </xsl:text><xsl:value-of select="@url"/><xsl:text>:&#10;</xsl:text>
		<xsl:value-of select="translate(., '*', ' ')"/>
		<xsl:text>&#10;*/&#10;</xsl:text>
	</xsl:template>

	<!-- the method's name; name_<argument count> when the service has other methods of that name -->
	<xsl:template match="*" mode="key">
		<xsl:value-of select="name"/>
		<xsl:if test="../item[name = current()/name][count(arguments/item) != count(current()/arguments/item)]">
			<xsl:text>_</xsl:text><xsl:value-of select="count(arguments/item)"/>
		</xsl:if>
	</xsl:template>

	<!-- function(arg1, ..., callback) { return ca.pelvirex.util.Request.exec(...); } -->
	<xsl:template match="*" mode="function">
		<xsl:text>function(</xsl:text>
		<xsl:for-each select="arguments/item">
			<xsl:value-of select="names/item[1]"/><xsl:text>, </xsl:text>
		</xsl:for-each>
		<xsl:text>callback) {&#10;&#9;&#9;return ca.pelvirex.util.Request.exec("</xsl:text>
		<xsl:value-of select="(ancestor::service-specification/name | /dump-method/@service-class)[1]"/>
		<xsl:text>", "</xsl:text>
		<xsl:value-of select="name"/><xsl:text>(</xsl:text>
		<xsl:for-each select="arguments/item">
			<xsl:if test="position() &gt; 1">,</xsl:if><xsl:value-of select="type"/>
		</xsl:for-each>
		<xsl:text>)", {</xsl:text>
		<xsl:for-each select="arguments/item">
			<xsl:if test="position() &gt; 1">, </xsl:if>
			<xsl:text>"</xsl:text><xsl:value-of select="names/item[1]"/><xsl:text>": </xsl:text><xsl:value-of select="names/item[1]"/>
		</xsl:for-each>
		<xsl:text>}, callback);&#10;&#9;}</xsl:text>
	</xsl:template>

	<xsl:template name="simple-name">
		<xsl:param name="name"/>
		<xsl:choose>
			<xsl:when test="contains($name, '.')">
				<xsl:call-template name="simple-name"><xsl:with-param name="name" select="substring-after($name, '.')"/></xsl:call-template>
			</xsl:when>
			<xsl:otherwise><xsl:value-of select="$name"/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
