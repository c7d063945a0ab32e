<?xml version="1.0" encoding="UTF-8"?>
<!-- The support mail (MailServiceImpl.sendTypedSupportEmail): its SupportInfo (user, type, subject,
     fromName, fromEmail, body) is rendered once under <subject> for the subject line and once under <body>
     for the HTML body. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:template match="/subject">
		<xsl:value-of select="concat('[', type, '] ', subject)" disable-output-escaping="yes"/>
	</xsl:template>
	<xsl:template match="/body">
		<html>
			<body>
				<p>Type: <xsl:value-of select="type"/><br/>From: <xsl:value-of select="fromName"/> &lt;<xsl:value-of select="fromEmail"/>&gt;<br/>User: <xsl:value-of select="user/name"/></p>
				<h3><xsl:value-of select="subject"/></h3>
				<div style="white-space: pre-wrap"><xsl:value-of select="body"/></div>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
