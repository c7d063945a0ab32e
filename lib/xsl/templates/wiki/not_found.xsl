<?xml version="1.0" encoding="UTF-8"?>
<!-- The body of a wiki sheet that does not exist (WikiServiceImpl.getSheet), over <wiki><sheet>name</sheet></wiki>. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text"/>
	<xsl:param name="user"/>

	<xsl:template match="/">There is no sheet named "<xsl:value-of select="wiki/sheet"/>".</xsl:template>
</xsl:stylesheet>
