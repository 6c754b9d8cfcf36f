<?xml version="1.0" encoding="UTF-8"?>
<!-- Document types: adds the document name as first top-level text entry, unless one exists. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:strip-space elements="*"/>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="/document[not(contents[name='name'])]/contents[1]">
    <contents>
      <name>name</name>
      <type>text</type>
      <mimeType>text/plain</mimeType>
      <maxLength>255</maxLength>
      <iip>
        <export>false</export>
      </iip>
    </contents>
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

</xsl:stylesheet>
