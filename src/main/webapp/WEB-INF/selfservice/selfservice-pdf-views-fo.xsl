<?xml version="1.0" encoding="UTF-8"?>
<!-- PDF of the user's case list: <data> holds one element per case (with @id and the children
     refnumber, subject, responsecount, status, created, modified), then fullname, today, title and
     six header elements naming those columns in that order. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:output method="xml" encoding="UTF-8"/>

	<xsl:template match="/data">
		<fo:root font-family="Helvetica" font-size="9pt">
			<fo:layout-master-set>
				<fo:simple-page-master master-name="A4L" page-height="21cm" page-width="29.7cm" margin="1.5cm">
					<fo:region-body margin-bottom="1cm"/>
					<fo:region-after extent="0.8cm"/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="A4L">
				<fo:static-content flow-name="xsl-region-after">
					<fo:block font-size="8pt" text-align="end"><xsl:value-of select="today"/>&#160;<fo:page-number/></fo:block>
				</fo:static-content>
				<fo:flow flow-name="xsl-region-body">
					<fo:block font-size="14pt" font-weight="bold"><xsl:value-of select="title"/></fo:block>
					<fo:block space-after="8pt"><xsl:value-of select="fullname"/></fo:block>
					<fo:table table-layout="fixed" width="100%">
						<fo:table-column column-width="14%"/>
						<fo:table-column column-width="38%"/>
						<fo:table-column column-width="8%"/>
						<fo:table-column column-width="16%"/>
						<fo:table-column column-width="12%"/>
						<fo:table-column column-width="12%"/>
						<fo:table-header>
							<fo:table-row font-weight="bold" border-bottom="0.5pt solid black">
								<xsl:for-each select="header">
									<fo:table-cell padding="2pt"><fo:block><xsl:value-of select="."/></fo:block></fo:table-cell>
								</xsl:for-each>
							</fo:table-row>
						</fo:table-header>
						<fo:table-body>
							<xsl:apply-templates select="*[@id]"/>
							<xsl:if test="not(*[@id])">
								<fo:table-row><fo:table-cell number-columns-spanned="6"><fo:block/></fo:table-cell></fo:table-row>
							</xsl:if>
						</fo:table-body>
					</fo:table>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>

	<xsl:template match="*[@id]">
		<fo:table-row border-bottom="0.5pt solid #999999">
			<fo:table-cell padding="2pt"><fo:block><xsl:value-of select="refnumber"/></fo:block></fo:table-cell>
			<fo:table-cell padding="2pt"><fo:block><xsl:value-of select="subject"/></fo:block></fo:table-cell>
			<fo:table-cell padding="2pt"><fo:block><xsl:value-of select="responsecount"/></fo:block></fo:table-cell>
			<fo:table-cell padding="2pt"><fo:block><xsl:value-of select="status"/></fo:block></fo:table-cell>
			<fo:table-cell padding="2pt"><fo:block><xsl:value-of select="created"/></fo:block></fo:table-cell>
			<fo:table-cell padding="2pt"><fo:block><xsl:value-of select="modified"/></fo:block></fo:table-cell>
		</fo:table-row>
	</xsl:template>
</xsl:stylesheet>
