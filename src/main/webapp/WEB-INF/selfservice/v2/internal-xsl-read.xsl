<?xml version="1.0" encoding="UTF-8"?>
<!-- Read view of a version 2 form: labels and values as an HTML fragment. Fields the renderer flagged
     no-print="true" are left out; file fields link to the attachment page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:gpf="http://rep.torterex.net/gpf/xml/schemas/" exclude-result-prefixes="gpf">
	<xsl:output method="html" omit-xml-declaration="yes" encoding="UTF-8"/>
	<!-- file URI of WEB-INF/selfservice/v2, set by the renderer -->
	<xsl:param name="path"/>

	<xsl:template match="/">
		<div class="gpf-form gpf-read">
			<xsl:apply-templates select="//gpf:page"/>
		</div>
	</xsl:template>

	<xsl:template match="gpf:page">
		<div class="gpf-page" id="{@id}">
			<h2><xsl:value-of select="gpf:label"/></h2>
			<xsl:apply-templates select="gpf:section[not(@no-print='true')]"/>
		</div>
	</xsl:template>

	<xsl:template match="gpf:section">
		<fieldset class="gpf-section" id="{@id}">
			<legend><xsl:value-of select="gpf:label"/></legend>
			<dl>
				<xsl:apply-templates select="gpf:*[@id and not(@no-print='true')]"/>
			</dl>
		</fieldset>
	</xsl:template>

	<xsl:template match="gpf:group">
		<xsl:apply-templates select="gpf:*[@id and not(@no-print='true')]"/>
	</xsl:template>

	<xsl:template match="gpf:*">
		<dt><xsl:value-of select="gpf:label"/></dt>
		<dd><xsl:apply-templates select="." mode="value"/></dd>
	</xsl:template>

	<xsl:template match="gpf:selection" mode="value">
		<xsl:for-each select="gpf:option[@selected='true'] | gpf:optionGroup/gpf:option[@selected='true']">
			<xsl:if test="position() &gt; 1">, </xsl:if>
			<xsl:value-of select="."/>
		</xsl:for-each>
		<xsl:value-of select="gpf:list/@selected"/>
	</xsl:template>

	<xsl:template match="gpf:input[@type='File']" mode="value">
		<xsl:if test="string(gpf:value)">
			<a href="attachment.html?id={gpf:value}"><xsl:value-of select="gpf:value"/></a>
		</xsl:if>
	</xsl:template>

	<xsl:template match="gpf:*" mode="value">
		<xsl:value-of select="gpf:value"/>
	</xsl:template>
</xsl:stylesheet>

