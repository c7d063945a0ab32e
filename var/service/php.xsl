<?xml version="1.0" encoding="UTF-8"?>
<!--
  PHP stub of one method (/svc/<service>.<sig>.php): a function that posts the call to
  $svcBaseURL (e.g. "http://localhost:8420/svc/", set by the including script) and returns the
  answer (<result> or <exception>) as SimpleXML.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>

	<xsl:template match="/dump-method">
		<xsl:variable name="m" select="*"/>
		<xsl:text>&lt;?php&#10;/* </xsl:text><xsl:value-of select="@service-class"/><xsl:text> */&#10;function </xsl:text>
		<xsl:value-of select="$m/name"/><xsl:text>(</xsl:text>
		<xsl:for-each select="$m/arguments/item">
			<xsl:if test="position() &gt; 1">, </xsl:if><xsl:text>$</xsl:text><xsl:value-of select="names/item[1]"/>
		</xsl:for-each>
		<xsl:text>) {&#10;&#9;global $svcBaseURL;&#10;&#9;$query = http_build_query(array('exec' =&gt; '</xsl:text>
		<xsl:value-of select="$m/name"/><xsl:text>(</xsl:text>
		<xsl:for-each select="$m/arguments/item">
			<xsl:if test="position() &gt; 1">,</xsl:if><xsl:value-of select="type"/>
		</xsl:for-each>
		<xsl:text>)'</xsl:text>
		<xsl:for-each select="$m/arguments/item">
			<xsl:text>, '</xsl:text><xsl:value-of select="names/item[1]"/><xsl:text>' =&gt; $</xsl:text><xsl:value-of select="names/item[1]"/>
		</xsl:for-each>
		<xsl:text>));&#10;&#9;$ctx = stream_context_create(array('http' =&gt; array('method' =&gt; 'POST',&#10;&#9;&#9;'header' =&gt; "Content-Type: application/x-www-form-urlencoded\r\n", 'content' =&gt; $query, 'ignore_errors' =&gt; true)));&#10;&#9;return simplexml_load_string(file_get_contents($svcBaseURL . '</xsl:text>
		<xsl:value-of select="@service-class"/>
		<xsl:text>', false, $ctx));&#10;}&#10;?&gt;&#10;</xsl:text>
	</xsl:template>

	<xsl:template match="/error">
		<xsl:text>&lt;?php /* Error at </xsl:text><xsl:value-of select="@url"/><xsl:text>: </xsl:text>
		<xsl:value-of select="translate(., '*', ' ')"/><xsl:text> */ ?&gt;&#10;</xsl:text>
	</xsl:template>
</xsl:stylesheet>
