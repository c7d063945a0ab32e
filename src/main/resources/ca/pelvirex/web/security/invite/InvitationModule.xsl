<?xml version="1.0" encoding="UTF-8"?>
<!-- InvitationModule as UserModuleStreamer shows it: it has no field for a form to fill, so nothing. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:template match="/*"/>
</xsl:stylesheet>
