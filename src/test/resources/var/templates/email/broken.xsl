<?xml version="1.0" encoding="UTF-8"?>
<!-- A mail template that does not compile (MailRulesTest). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/subject"><xsl:value-of select="nosuch()"/></xsl:template>
</xsl:stylesheet>
