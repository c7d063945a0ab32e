<?xml version="1.0" encoding="UTF-8"?>
<!--
  The template of one service method, made from its specification's XML (ServiceUtil adds it to a
  service's stylesheet that has no template matching the method; service.xsl includes this for each
  method), or named by <create template="…" page="…">: over <method>params<result>…</result></method>,
  a table of the result, one row per item of a list (an empty list or SubList gives none) or the one
  object or value, one cell per field. gen- becomes xsl:.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="*">
		<gen-template match="{@template | name}">
			<gen-variable name="rows" select="result/item | result[not(item | supersetSize)][node()]"/>
			<table class="{@template | name}">
				<gen-for-each select="$rows[1][*]">
					<tr><gen-for-each select="*"><th><gen-value-of select="name()"/></th></gen-for-each></tr>
				</gen-for-each>
				<gen-for-each select="$rows">
					<tr>
						<gen-for-each select="*"><td><gen-value-of select="."/></td></gen-for-each>
						<gen-if test="not(*)"><td><gen-value-of select="."/></td></gen-if>
					</tr>
				</gen-for-each>
			</table>
		</gen-template>
	</xsl:template>
</xsl:stylesheet>
