<?xml version="1.0" encoding="UTF-8"?>
<!-- The confirmation mail of a new account (EmailConfirmJoinHandler): the handler (user, url, replyURL,
     code, tag) is rendered once under <subject> and once under <body>. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:template match="/subject">
		<xsl:value-of select="concat('Confirm your account, ', tag)" disable-output-escaping="yes"/>
	</xsl:template>
	<xsl:template match="/body">
		<html>
			<body>
				<p>Hello <xsl:value-of select="tag"/>,</p>
				<p>An account was made for you at <xsl:value-of select="substring-before(substring-after(url, '://'), '/')"/>. Confirm it by following this link:</p>
				<p><a href="{replyURL}"><xsl:value-of select="replyURL"/></a></p>
				<p>Your confirmation code is <b><xsl:value-of select="code"/></b>.</p>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
