<?xml version="1.0" encoding="UTF-8"?>
<!-- Sample template's own edit view: one input per field, named by its @id. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:gpf="http://rep.torterex.net/gpf/xml/schemas/" exclude-result-prefixes="gpf">
	<xsl:output method="html" omit-xml-declaration="yes" encoding="UTF-8"/>
	<xsl:param name="path"/>
	<xsl:template match="/">
		<div class="sample-form">
			<xsl:for-each select="//gpf:section/gpf:input">
				<p>
					<label for="{@id}"><xsl:value-of select="gpf:label"/></label>
					<xsl:choose>
						<xsl:when test="@type='File'"><input type="file" id="{@id}" name="{@id}"/></xsl:when>
						<xsl:when test="@type='Date'"><input type="date" id="{@id}" name="{@id}" value="{gpf:value}"/></xsl:when>
						<xsl:otherwise><input type="text" id="{@id}" name="{@id}" value="{gpf:value}"/></xsl:otherwise>
					</xsl:choose>
				</p>
			</xsl:for-each>
		</div>
	</xsl:template>
</xsl:stylesheet>
