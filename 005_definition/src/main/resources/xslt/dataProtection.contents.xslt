<?xml version="1.0" encoding="UTF-8"?>
<!-- Gives every data protection entry without contents its confidentiality, legislations and
     justification entries, in the order of the import schema's DataProtectionBlock. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:strip-space elements="*"/>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="contents[type='dataProtection'][not(contents)]">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
      <contents>
        <name>confidentiality</name>
        <type>picklist</type>
        <phrasegroup>DP_CONFIDENTIALITY</phrasegroup>
        <multiple>false</multiple>
        <remarks>false</remarks>
      </contents>
      <contents>
        <name>legislations</name>
        <type>picklist</type>
        <phrasegroup>DP_LEGISLATION</phrasegroup>
        <multiple>true</multiple>
        <remarks>false</remarks>
      </contents>
      <contents>
        <name>justification</name>
        <type>text</type>
        <mimeType>text/plain</mimeType>
      </contents>
    </xsl:copy>
  </xsl:template>

</xsl:stylesheet>
