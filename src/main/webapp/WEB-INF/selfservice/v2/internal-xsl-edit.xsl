<?xml version="1.0" encoding="UTF-8"?>
<!-- Edit view of a version 2 form: an HTML fragment of inputs named by the field's @id (files too);
     selections post the option/@value, checkboxes and multiple selects repeat the same name. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:gpf="http://rep.torterex.net/gpf/xml/schemas/" exclude-result-prefixes="gpf">
	<xsl:output method="html" omit-xml-declaration="yes" encoding="UTF-8"/>
	<!-- file URI of WEB-INF/selfservice/v2, set by the renderer -->
	<xsl:param name="path"/>

	<xsl:template match="/">
		<div class="gpf-form">
			<xsl:apply-templates select="//gpf:page"/>
		</div>
	</xsl:template>

	<xsl:template match="gpf:page">
		<div class="gpf-page" id="{@id}">
			<h2><xsl:value-of select="gpf:label"/></h2>
			<xsl:apply-templates select="gpf:section"/>
		</div>
	</xsl:template>

	<xsl:template match="gpf:section">
		<fieldset class="gpf-section" id="{@id}">
			<legend><xsl:value-of select="gpf:label"/></legend>
			<xsl:apply-templates select="gpf:*[@id]"/>
		</fieldset>
	</xsl:template>

	<xsl:template match="gpf:group">
		<div class="gpf-group" id="{@id}">
			<xsl:apply-templates select="gpf:*[@id]"/>
		</div>
	</xsl:template>

	<xsl:template match="gpf:*">
		<div class="gpf-field">
			<label for="{@id}"><xsl:value-of select="gpf:label"/></label>
			<xsl:apply-templates select="." mode="input"/>
		</div>
	</xsl:template>

	<xsl:template match="gpf:input[@type='Date']" mode="input">
		<input type="date" id="{@id}" name="{@id}" value="{gpf:value}"/>
	</xsl:template>

	<xsl:template match="gpf:input[@type='File']" mode="input">
		<input type="file" id="{@id}" name="{@id}"/>
		<xsl:if test="string(gpf:value)">
			<a href="attachment.html?id={gpf:value}">&#8595;</a>
		</xsl:if>
	</xsl:template>

	<xsl:template match="gpf:input | gpf:range | gpf:lookup" mode="input">
		<input type="text" id="{@id}" name="{@id}" value="{gpf:value}"/>
	</xsl:template>

	<xsl:template match="gpf:textarea" mode="input">
		<textarea id="{@id}" name="{@id}"><xsl:value-of select="gpf:value"/></textarea>
	</xsl:template>

	<xsl:template match="gpf:selection[@type='Select']" mode="input">
		<select id="{@id}" name="{@id}">
			<xsl:if test="@multiple='true'"><xsl:attribute name="multiple">multiple</xsl:attribute></xsl:if>
			<xsl:for-each select="gpf:option | gpf:optionGroup/gpf:option">
				<option value="{@value}">
					<xsl:if test="@selected='true'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
					<xsl:value-of select="."/>
				</option>
			</xsl:for-each>
		</select>
	</xsl:template>

	<xsl:template match="gpf:selection" mode="input">
		<xsl:variable name="id" select="@id"/>
		<xsl:variable name="type">
			<xsl:choose>
				<xsl:when test="@type='Checkbox'">checkbox</xsl:when>
				<xsl:otherwise>radio</xsl:otherwise>
			</xsl:choose>
		</xsl:variable>
		<xsl:for-each select="gpf:option">
			<label>
				<input type="{$type}" name="{$id}" value="{@value}">
					<xsl:if test="@selected='true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
				</input>
				<xsl:value-of select="."/>
			</label>
		</xsl:for-each>
	</xsl:template>

	<xsl:template match="gpf:*" mode="input">
		<span class="gpf-value"><xsl:value-of select="gpf:value"/></span>
	</xsl:template>
</xsl:stylesheet>
