<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="2.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:j="urn:json-output">

    <xsl:output method="j:org.mitavik.xslt.JSONEmitter"/>

    <xsl:template match="/library">
        <object>
            <string key="name"><xsl:value-of select="@name"/></string>
            <array key="books">
                <xsl:for-each select="book">
                    <object>
                        <number key="id"><xsl:value-of select="@id"/></number>
                        <string key="title"><xsl:value-of select="."/></string>
                        <number key="year"><xsl:value-of select="@year"/></number>
                        <xsl:element name="{@available}"><xsl:attribute name="key">available</xsl:attribute></xsl:element>
                        <null key="note"/>
                    </object>
                </xsl:for-each>
            </array>
        </object>
    </xsl:template>
</xsl:stylesheet>
