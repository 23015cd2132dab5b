<?xml version="1.0" encoding="UTF-8"?>
<!-- Edit view of a version 1 form: an HTML fragment of inputs named by FIELD/@ID (files by @ID too,
     checkboxes @NAME_n with the option text as value, radios and lists the VALUE/@ALIAS or text). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" omit-xml-declaration="yes" encoding="UTF-8"/>

	<xsl:template match="/">
		<div class="gpf-form">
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
			<xsl:apply-templates select="FIELDS/FIELD"/>
		</fieldset>
	</xsl:template>

	<xsl:template match="FIELD">
		<div class="gpf-field">
			<label for="{@ID}"><xsl:value-of select="FIELDLABEL"/></label>
			<xsl:apply-templates select="." mode="input"/>
		</div>
	</xsl:template>

	<xsl:template match="FIELD[@TYPE='TEXT']" mode="input">
		<input type="text" id="{@ID}" name="{@ID}" value="{VALUE}"/>
	</xsl:template>

	<xsl:template match="FIELD[@TYPE='DATE']" mode="input">
		<input type="date" id="{@ID}" name="{@ID}" value="{VALUE}"/>
	</xsl:template>

	<xsl:template match="FIELD[@TYPE='TEXTAREA']" mode="input">
		<textarea id="{@ID}" name="{@ID}"><xsl:value-of select="VALUE"/></textarea>
	</xsl:template>

	<xsl:template match="FIELD[@TYPE='FILE']" mode="input">
		<input type="file" id="{@ID}" name="{@ID}"/>
		<xsl:if test="string(VALUE)">
			<a href="attachment.html?id={VALUE}">&#8595;</a>
		</xsl:if>
	</xsl:template>

	<xsl:template match="FIELD[@TYPE='LISTBOX']" mode="input">
		<select id="{@ID}" name="{@ID}">
			<xsl:for-each select="VALUE">
				<option value="{@ALIAS}">
					<xsl:if test="not(@ALIAS)"><xsl:attribute name="value"><xsl:value-of select="."/></xsl:attribute></xsl:if>
					<xsl:if test="@SELECTED='YES'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
					<xsl:value-of select="."/>
				</option>
			</xsl:for-each>
		</select>
	</xsl:template>

	<xsl:template match="FIELD[@TYPE='RADIO']" mode="input">
		<xsl:variable name="id" select="@ID"/>
		<xsl:for-each select="VALUE">
			<label>
				<input type="radio" name="{$id}" value="{@ALIAS}">
					<xsl:if test="not(@ALIAS)"><xsl:attribute name="value"><xsl:value-of select="."/></xsl:attribute></xsl:if>
					<xsl:if test="@SELECTED='YES'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
				</input>
				<xsl:value-of select="."/>
			</label>
		</xsl:for-each>
	</xsl:template>

	<xsl:template match="FIELD[@TYPE='CHECKBOX']" mode="input">
		<xsl:variable name="name" select="@NAME"/>
		<xsl:for-each select="VALUE">
			<label>
				<input type="checkbox" name="{$name}_{position()}" value="{.}">
					<xsl:if test="@SELECTED='YES'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
				</input>
				<xsl:value-of select="."/>
			</label>
		</xsl:for-each>
	</xsl:template>

	<xsl:template match="FIELD" mode="input">
		<span class="gpf-value"><xsl:value-of select="VALUE"/></span>
	</xsl:template>
</xsl:stylesheet>
