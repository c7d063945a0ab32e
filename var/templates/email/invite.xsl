<?xml version="1.0" encoding="UTF-8"?>
<!-- The invitation mail (InvitationService.invite, adminInvite, reinvite): its InviteEmailInfo (url,
     inviter, host) is rendered once under <subject> and once under <body>. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:template match="/subject">
		<xsl:value-of select="concat('You are invited to ', host)" disable-output-escaping="yes"/>
	</xsl:template>
	<xsl:template match="/body">
		<html>
			<body>
				<p><xsl:value-of select="inviter/name"/> invites you to join <xsl:value-of select="host"/>.</p>
				<p>Make your account here: <a href="{url}"><xsl:value-of select="url"/></a></p>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
