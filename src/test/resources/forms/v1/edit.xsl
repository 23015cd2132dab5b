<?xml version="1.0" encoding="UTF-8"?>
<!-- Sample template's own edit view: one input per field, named by FIELD/@ID. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" omit-xml-declaration="yes" encoding="UTF-8"/>
	<xsl:template match="/">
		<div class="sample-form">
			<xsl:for-each select="//SECTIONS/SECTION/FIELDS/FIELD">
				<p>
					<label for="{@ID}"><xsl:value-of select="FIELDLABEL"/></label>
					<xsl:choose>
						<xsl:when test="@TYPE='FILE'"><input type="file" id="{@ID}" name="{@ID}"/></xsl:when>
						<xsl:when test="@TYPE='DATE'"><input type="date" id="{@ID}" name="{@ID}" value="{VALUE}"/></xsl:when>
						<xsl:otherwise><input type="text" id="{@ID}" name="{@ID}" value="{VALUE}"/></xsl:otherwise>
					</xsl:choose>
				</p>
			</xsl:for-each>
		</div>
	</xsl:template>
</xsl:stylesheet>
