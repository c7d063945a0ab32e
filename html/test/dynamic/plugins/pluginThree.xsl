<?xml version="1.0" encoding="UTF-8"?>
<!-- A plug-in of the "dynamic:plugins" include: its template, named after the file, is called by the
     template "plugins" that the include assembles. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template name="pluginThree">
		<p class="plugin">Plugin three</p>
	</xsl:template>
</xsl:stylesheet>
