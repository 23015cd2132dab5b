<?xml version="1.0" encoding="UTF-8"?>
<!-- Password letter for a user, printed by an administrator: plain HTML from
     <form><fullname/><username/><password/><address/><state/></form>. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>

	<xsl:template match="/form">
		<html>
			<head>
				<title><xsl:value-of select="fullname"/></title>
			</head>
			<body>
				<p>
					<xsl:value-of select="fullname"/><br/>
					<xsl:value-of select="address"/><br/>
					<xsl:value-of select="state"/>
				</p>
				<table>
					<tr><td>Username:</td><td><xsl:value-of select="username"/></td></tr>
					<tr><td>Password:</td><td><xsl:value-of select="password"/></td></tr>
				</table>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
