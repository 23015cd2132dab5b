<?xml version="1.0" encoding="UTF-8"?>
<!-- PDF of a version 2 form (single column): each field's label above its value; fields flagged
     no-print="true" are left out. The root carries ORGANIZATION, SUBMITTED, CASENUMBER, TEMPLATE-ID
     and IMAGE-LOGO when set, and FILES/FILE[@id] names the attachments that file fields point at. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format"
		xmlns:gpf="http://rep.torterex.net/gpf/xml/schemas/" exclude-result-prefixes="gpf">
	<xsl:output method="xml" encoding="UTF-8"/>
	<!-- file URI of WEB-INF/selfservice/v2, set by FOPTransformer -->
	<xsl:param name="path"/>

	<xsl:template match="/*">
		<fo:root font-family="Helvetica" font-size="10pt">
			<fo:layout-master-set>
				<fo:simple-page-master master-name="A4" page-height="29.7cm" page-width="21cm" margin="1.5cm">
					<fo:region-body margin-bottom="1cm"/>
					<fo:region-after extent="0.8cm"/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="A4">
				<fo:static-content flow-name="xsl-region-after">
					<fo:block font-size="8pt" text-align="end">
						<xsl:value-of select="@CASENUMBER"/>&#160;<xsl:value-of select="@SUBMITTED"/>&#160;<fo:page-number/>
					</fo:block>
				</fo:static-content>
				<fo:flow flow-name="xsl-region-body">
					<xsl:if test="@IMAGE-LOGO">
						<fo:block><fo:external-graphic src="url('{@IMAGE-LOGO}')" content-height="1.5cm"/></fo:block>
					</xsl:if>
					<fo:block font-size="14pt" font-weight="bold" space-after="6pt"><xsl:value-of select="@ORGANIZATION"/></fo:block>
					<xsl:apply-templates select="//gpf:page"/>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>

	<xsl:template match="gpf:page">
		<fo:block font-size="13pt" font-weight="bold" space-before="8pt"><xsl:value-of select="gpf:label"/></fo:block>
		<xsl:apply-templates select="gpf:section[not(@no-print='true')]"/>
	</xsl:template>

	<xsl:template match="gpf:section">
		<fo:block font-size="11pt" font-weight="bold" space-before="8pt" border-bottom="0.5pt solid black"><xsl:value-of select="gpf:label"/></fo:block>
		<xsl:apply-templates select="gpf:*[@id and not(@no-print='true')]"/>
	</xsl:template>

	<xsl:template match="gpf:group">
		<xsl:apply-templates select="gpf:*[@id and not(@no-print='true')]"/>
	</xsl:template>

	<xsl:template match="gpf:*">
		<fo:block space-before="4pt" font-weight="bold"><xsl:value-of select="gpf:label"/></fo:block>
		<fo:block><xsl:apply-templates select="." mode="value"/></fo:block>
	</xsl:template>

	<xsl:template match="gpf:selection" mode="value">
		<xsl:for-each select="gpf:option[@selected='true'] | gpf:optionGroup/gpf:option[@selected='true']">
			<xsl:if test="position() &gt; 1">, </xsl:if>
			<xsl:value-of select="."/>
		</xsl:for-each>
		<xsl:value-of select="gpf:list/@selected"/>
	</xsl:template>

	<xsl:template match="gpf:input[@type='File']" mode="value">
		<xsl:value-of select="/*/*[local-name()='FILES']/*[local-name()='FILE'][@id = current()/gpf:value]"/>
	</xsl:template>

	<xsl:template match="gpf:*" mode="value">
		<xsl:value-of select="gpf:value"/>
	</xsl:template>
</xsl:stylesheet>
