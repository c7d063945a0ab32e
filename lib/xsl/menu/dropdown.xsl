<?xml version="1.0" encoding="UTF-8"?>
<!--
  The "dropdown" menu (RenderContext's default menu name): template "menu" writes a link home and
  the current user's menu that MenuPagePlugin puts in the input (<menu><children><item selected="…">
  <name/><href/><image/><imageSelected/><children>…</children></item></children></menu>) as nested
  lists; the selected items are marked class="selected".
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template name="menu">
		<ul class="menu">
			<li><a href="/">Home</a></li>
			<xsl:apply-templates select="/*/menu/children/item" mode="menu"/>
		</ul>
	</xsl:template>

	<xsl:template match="item" mode="menu">
		<li>
			<xsl:if test="@selected='true'"><xsl:attribute name="class">selected</xsl:attribute></xsl:if>
			<a>
				<xsl:if test="href"><xsl:attribute name="href"><xsl:value-of select="href"/></xsl:attribute></xsl:if>
				<xsl:if test="onClick"><xsl:attribute name="onclick"><xsl:value-of select="onClick"/></xsl:attribute></xsl:if>
				<xsl:if test="target"><xsl:attribute name="target"><xsl:value-of select="target"/></xsl:attribute></xsl:if>
				<xsl:if test="description"><xsl:attribute name="title"><xsl:value-of select="description"/></xsl:attribute></xsl:if>
				<xsl:choose>
					<xsl:when test="@selected='true' and imageSelected"><img src="{imageSelected}" alt=""/></xsl:when>
					<xsl:when test="image"><img src="{image}" alt=""/></xsl:when>
				</xsl:choose>
				<xsl:value-of select="name"/>
			</a>
			<xsl:if test="children/item">
				<ul><xsl:apply-templates select="children/item" mode="menu"/></ul>
			</xsl:if>
		</li>
	</xsl:template>
</xsl:stylesheet>
