<?xml version="1.0" encoding="UTF-8"?>
<!-- XSLDoc's default stylesheet: documents a stylesheet as an HTML page listing its includes,
     parameters and templates, each with the comment written just before it. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" indent="yes"/>

  <xsl:template match="/xsl:stylesheet | /xsl:transform">
    <html>
      <head><title>Stylesheet documentation</title></head>
      <body>
        <h1>Stylesheet documentation</h1>
        <xsl:if test="xsl:include | xsl:import">
          <h2>Includes</h2>
          <ul><xsl:for-each select="xsl:include | xsl:import"><li><xsl:value-of select="@href"/></li></xsl:for-each></ul>
        </xsl:if>
        <xsl:if test="xsl:param">
          <h2>Parameters</h2>
          <dl><xsl:apply-templates select="xsl:param"/></dl>
        </xsl:if>
        <h2>Templates</h2>
        <dl><xsl:apply-templates select="xsl:template"/></dl>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="xsl:param">
    <dt><xsl:value-of select="@name"/><xsl:if test="@select"> (default <xsl:value-of select="@select"/>)</xsl:if></dt>
    <xsl:call-template name="comment"/>
  </xsl:template>

  <xsl:template match="xsl:template">
    <dt>
      <xsl:if test="@match">match <code><xsl:value-of select="@match"/></code></xsl:if>
      <xsl:if test="@name"> name <code><xsl:value-of select="@name"/></code></xsl:if>
      <xsl:if test="@mode"> mode <code><xsl:value-of select="@mode"/></code></xsl:if>
    </dt>
    <xsl:call-template name="comment"/>
  </xsl:template>

  <!-- The comment just before the current element, blank text between them skipped. -->
  <xsl:template name="comment">
    <xsl:variable name="c" select="preceding-sibling::node()[not(self::text()[normalize-space() = ''])][1][self::comment()]"/>
    <dd><xsl:value-of select="normalize-space($c)"/></dd>
  </xsl:template>
</xsl:stylesheet>
