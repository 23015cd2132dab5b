<?xml version="1.0" encoding="UTF-8"?>
<!-- Sample template's own read view: each field's label and value. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:gpf="http://rep.torterex.net/gpf/xml/schemas/" exclude-result-prefixes="gpf">
	<xsl:output method="html" omit-xml-declaration="yes" encoding="UTF-8"/>
	<xsl:param name="path"/>
	<xsl:template match="/">
		<dl class="sample-form">
			<xsl:for-each select="//gpf:section/gpf:input[not(@no-print='true')]">
				<dt><xsl:value-of select="gpf:label"/></dt>
				<dd><xsl:value-of select="gpf:value"/></dd>
			</xsl:for-each>
		</dl>
	</xsl:template>
</xsl:stylesheet>
