<?xml version="1.0" encoding="UTF-8"?>
<!--
  Generates a template (genType=table for WebDevelopmentService.createTemplateWith*) from the
  GenerationParams XML: a table of the result, one row per item of a list (or the one object), one
  column per field of the result's class. gen: becomes xsl: in the generated template.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:gen="http://pelvirex.ca/web/gen">
	<xsl:template match="/generation-params">
		<generated>
			<table class="{template}">
				<tr>
					<xsl:for-each select="forSpec/arguments/item">
						<th><xsl:value-of select="names/item"/></th>
					</xsl:for-each>
				</tr>
				<gen:for-each select="result/item | result[not(item)]">
					<tr>
						<xsl:for-each select="forSpec/arguments/item">
							<td><gen:value-of select="{names/item}"/></td>
						</xsl:for-each>
					</tr>
				</gen:for-each>
			</table>
		</generated>
	</xsl:template>
</xsl:stylesheet>
