<?xml version="1.0" encoding="UTF-8"?>
<!--
  The "dropdown" menu (RenderContext's default menu name): template "menu" writes a link home and
  the menu items of the input, if any (<menu><item href="..." name="..."><item/>...</item></menu>),
  as nested lists.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template name="menu">
		<ul class="menu">
			<li><a href="/">Home</a></li>
			<xsl:apply-templates select="/*/menu/item" mode="menu"/>
		</ul>
	</xsl:template>

	<xsl:template match="item" mode="menu">
		<li>
			<a href="{@href}"><xsl:value-of select="@name"/></a>
			<xsl:if test="item">
				<ul><xsl:apply-templates select="item" mode="menu"/></ul>
			</xsl:if>
		</li>
	</xsl:template>
</xsl:stylesheet>
