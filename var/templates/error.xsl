<?xml version="1.0" encoding="UTF-8"?>
<!-- The error page: <error><code/><message/><stack/></error>; the message is HTML. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:param name="user"/>
	<xsl:template match="/error">
		<html>
			<head>
				<title>Error <xsl:value-of select="code"/></title>
				<link rel="stylesheet" href="/css/index.css" type="text/css"/>
			</head>
			<body>
				<h1>Error <xsl:value-of select="code"/></h1>
				<p><xsl:value-of select="message" disable-output-escaping="yes"/></p>
				<pre><xsl:value-of select="stack"/></pre>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
