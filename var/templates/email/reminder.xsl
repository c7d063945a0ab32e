<?xml version="1.0" encoding="UTF-8"?>
<!-- The forgotten-password mail (SecurityWebService.sendReminder): its ReminderEmailInfo (pass, user,
     changeURL) is rendered once under <subject> and once under <body>. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:template match="/subject">
		<xsl:value-of select="concat('Your new password, ', user/name)" disable-output-escaping="yes"/>
	</xsl:template>
	<xsl:template match="/body">
		<html>
			<body>
				<p>Hello <xsl:value-of select="user/name"/>,</p>
				<p>Your password was reset to: <b><xsl:value-of select="pass"/></b></p>
				<p>Choose a new one at: <a href="{changeURL}"><xsl:value-of select="changeURL"/></a></p>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
