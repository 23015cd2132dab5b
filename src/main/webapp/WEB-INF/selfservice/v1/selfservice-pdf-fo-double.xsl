<?xml version="1.0" encoding="UTF-8"?>
<!-- PDF of a version 1 form (double column): a two-column table per section, label left and value
     right. Root attributes and FILES as in selfservice-pdf-fo.xsl. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:output method="xml" encoding="UTF-8"/>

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
					<xsl:apply-templates select="PAGES/PAGE"/>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>

	<xsl:template match="PAGE">
		<fo:block font-size="13pt" font-weight="bold" space-before="8pt"><xsl:value-of select="PAGELABEL"/></fo:block>
		<xsl:apply-templates select="SECTIONS/SECTION[FIELDS/FIELD]"/>
	</xsl:template>

	<xsl:template match="SECTION">
		<fo:block font-size="11pt" font-weight="bold" space-before="8pt" space-after="4pt"><xsl:value-of select="SECTIONLABEL"/></fo:block>
		<fo:table table-layout="fixed" width="100%">
			<fo:table-column column-width="40%"/>
			<fo:table-column column-width="60%"/>
			<fo:table-body>
				<xsl:apply-templates select="FIELDS/FIELD"/>
			</fo:table-body>
		</fo:table>
	</xsl:template>

	<xsl:template match="FIELD">
		<fo:table-row border-bottom="0.5pt solid #999999">
			<fo:table-cell padding="2pt"><fo:block font-weight="bold"><xsl:value-of select="FIELDLABEL"/></fo:block></fo:table-cell>
			<fo:table-cell padding="2pt"><fo:block><xsl:apply-templates select="." mode="value"/></fo:block></fo:table-cell>
		</fo:table-row>
	</xsl:template>

	<xsl:template match="FIELD[@TYPE='LISTBOX' or @TYPE='RADIO' or @TYPE='CHECKBOX']" mode="value">
		<xsl:for-each select="VALUE[@SELECTED='YES']">
			<xsl:if test="position() &gt; 1">, </xsl:if>
			<xsl:value-of select="."/>
		</xsl:for-each>
	</xsl:template>

	<xsl:template match="FIELD[@TYPE='FILE']" mode="value">
		<xsl:value-of select="/*/FILES/FILE[@id = current()/VALUE]"/>
	</xsl:template>

	<xsl:template match="FIELD" mode="value">
		<xsl:value-of select="VALUE"/>
	</xsl:template>
</xsl:stylesheet>
