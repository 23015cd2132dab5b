<?xml version="1.0" encoding="UTF-8"?>
<!-- Read view of a version 1 form: labels and values as an HTML fragment; choice fields show their
     selected VALUEs, file fields link to the attachment page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" omit-xml-declaration="yes" encoding="UTF-8"/>

	<xsl:template match="/">
		<div class="gpf-form gpf-read">
			<xsl:apply-templates select="*/PAGES/PAGE"/>
		</div>
	</xsl:template>

	<xsl:template match="PAGE">
		<div class="gpf-page" id="{@ID}">
			<h2><xsl:value-of select="PAGELABEL"/></h2>
			<xsl:apply-templates select="SECTIONS/SECTION"/>
		</div>
	</xsl:template>

	<xsl:template match="SECTION">
		<fieldset class="gpf-section" id="{@ID}">
			<legend><xsl:value-of select="SECTIONLABEL"/></legend>
			<dl>
				<xsl:apply-templates select="FIELDS/FIELD"/>
			</dl>
		</fieldset>
	</xsl:template>

	<xsl:template match="FIELD">
		<dt><xsl:value-of select="FIELDLABEL"/></dt>
		<dd><xsl:apply-templates select="." mode="value"/></dd>
	</xsl:template>

	<xsl:template match="FIELD[@TYPE='LISTBOX' or @TYPE='RADIO' or @TYPE='CHECKBOX']" mode="value">
		<xsl:for-each select="VALUE[@SELECTED='YES']">
			<xsl:if test="position() &gt; 1">, </xsl:if>
			<xsl:value-of select="."/>
		</xsl:for-each>
	</xsl:template>

	<xsl:template match="FIELD[@TYPE='FILE']" mode="value">
		<xsl:if test="string(VALUE)">
			<a href="attachment.html?id={VALUE}"><xsl:value-of select="VALUE"/></a>
		</xsl:if>
	</xsl:template>

	<xsl:template match="FIELD" mode="value">
		<xsl:value-of select="VALUE"/>
	</xsl:template>
</xsl:stylesheet>
