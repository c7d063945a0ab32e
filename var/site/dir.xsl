<?xml version="1.0" encoding="UTF-8"?>
<!-- The directory listing: <listing> (ItemContainer) with its files/item, folders first. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" omit-xml-declaration="yes"/>
	<xsl:template match="/listing">
		<h1>Index of <xsl:value-of select="path"/></h1>
		<table class="listing">
			<xsl:if test="path != '/'">
				<tr><td><a href="{parent}">..</a></td><td/></tr>
			</xsl:if>
			<xsl:for-each select="files/item">
				<xsl:sort select="directory" order="descending"/>
				<xsl:sort select="name"/>
				<tr>
					<td>
						<a href="/{path}">
							<xsl:if test="directory = 'true'"><img border="0" src="/images/icons/folder-closed.png" alt=""/></xsl:if>
							<xsl:value-of select="name"/>
							<xsl:if test="directory = 'true'">/</xsl:if>
						</a>
					</td>
					<td><xsl:if test="directory != 'true'"><xsl:value-of select="length"/></xsl:if></td>
				</tr>
			</xsl:for-each>
		</table>
	</xsl:template>
</xsl:stylesheet>
