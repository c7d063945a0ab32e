<?xml version="1.0" encoding="UTF-8"?>
<!--
  Service documentation pages for /svc/ in a browser.
  /listing: the published services (ClassInfo items); param "message" tells why it is shown.
  /service-info: one service (spec: its ServiceSpecification, javadoc: its ClassInfo), with a form
  per method that calls it through /svc/<service>?exec=<signature>.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:param name="message"/>

	<xsl:template match="/listing">
		<html>
			<head><title>Services</title></head>
			<body>
				<h1>Services</h1>
				<xsl:if test="$message"><p class="message"><xsl:value-of select="$message"/></p></xsl:if>
				<ul>
					<xsl:for-each select="*/item">
						<li><a href="/svc/{name}"><xsl:value-of select="name"/></a></li>
					</xsl:for-each>
				</ul>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="/service-info">
		<xsl:variable name="svc" select="spec/name"/>
		<html>
			<head><title><xsl:value-of select="$svc"/></title></head>
			<body>
				<p><a href="/svc/">Services</a></p>
				<h1><xsl:value-of select="$svc"/></h1>
				<xsl:if test="javadoc/comment"><p><xsl:value-of select="javadoc/comment"/></p></xsl:if>
				<p>JavaScript: <a href="/svc/{$svc}.js"><xsl:value-of select="$svc"/>.js</a></p>
				<xsl:for-each select="spec/methodSpecs/item">
					<xsl:variable name="sig"><xsl:apply-templates select="." mode="sig"/></xsl:variable>
					<h2><xsl:value-of select="returnArgument/type"/><xsl:if test="not(returnArgument)">void</xsl:if>
						<xsl:text> </xsl:text><xsl:value-of select="$sig"/></h2>
					<xsl:if test="requiredPermission"><p>Requires permission: <xsl:value-of select="requiredPermission"/></p></xsl:if>
					<form action="/svc/{$svc}" method="get">
						<input type="hidden" name="exec" value="{$sig}"/>
						<xsl:for-each select="arguments/item">
							<label><xsl:value-of select="names/item[1]"/>
								<xsl:text> (</xsl:text><xsl:value-of select="type"/><xsl:text>) </xsl:text>
								<input type="text" name="{names/item[1]}"/></label><br/>
						</xsl:for-each>
						<input type="submit" value="{name}"/>
					</form>
				</xsl:for-each>
			</body>
		</html>
	</xsl:template>

	<!-- name(full.Type,...) -->
	<xsl:template match="*" mode="sig">
		<xsl:value-of select="name"/>
		<xsl:text>(</xsl:text>
		<xsl:for-each select="arguments/item">
			<xsl:if test="position() &gt; 1">,</xsl:if>
			<xsl:value-of select="type"/>
		</xsl:for-each>
		<xsl:text>)</xsl:text>
	</xsl:template>
</xsl:stylesheet>
