<?xml version="1.0" encoding="UTF-8"?>
<!-- Sample template's own read view: each field's label and value. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" omit-xml-declaration="yes" encoding="UTF-8"/>
	<xsl:template match="/">
		<dl class="sample-form">
			<xsl:for-each select="//SECTIONS/SECTION/FIELDS/FIELD">
				<dt><xsl:value-of select="FIELDLABEL"/></dt>
				<dd><xsl:value-of select="VALUE"/></dd>
			</xsl:for-each>
		</dl>
	</xsl:template>
</xsl:stylesheet>
