/*
 * Tests the XML-to-JSON conversion in two ways. json parses an XML string into a DOM and passes it
 * to Utils.toJson. transform runs a Saxon stylesheet that names the emitter class as its output
 * method, then decodes the bytes in the requested encoding. The tests compare exact output strings
 * for nesting, commas, empty elements, escaping and number formatting, and check the
 * XPathException message raised for each input the vocabulary forbids.
 */
package org.mitavik.xslt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.trans.XPathException;

import org.junit.Test;
import org.xml.sax.InputSource;

public class JSONEmitterTest {

    private static String json(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return Utils.toJson(factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))));
    }

    /** Runs a stylesheet whose one template writes body, with the emitter as its output method. */
    private static String transform(String body, String encoding) throws Exception {
        String xsl = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
                + " xmlns:j='urn:json-output'>"
                + "<xsl:output method='j:org.mitavik.xslt.JSONEmitter' encoding='" + encoding + "'/>"
                + "<xsl:template match='/'>" + body + "</xsl:template></xsl:stylesheet>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new TransformerFactoryImpl().newTransformer(new StreamSource(new StringReader(xsl)))
                .transform(new StreamSource(new StringReader("<in/>")), new StreamResult(out));
        // The bytes are decoded with the same encoding the stylesheet declared, so raw non-ASCII
        // output survives the round trip.
        return out.toString(encoding);
    }

    private static void assertRejected(String xml, String message) throws Exception {
        try {
            // fail sits inside the try, so a successful conversion throws an AssertionError. That
            // is not an XPathException, so it escapes and fails the test; only an XPathException
            // with the exact message passes.
            fail("expected XPathException, got " + json(xml));
        } catch (XPathException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void toJsonWritesNestedDocument() throws Exception {
        // Numbers are always written as doubles, so 42 becomes 42.0.
        assertEquals("{\"name\":\"x\",\"n\":42.0,\"list\":[true,false,null,{\"k\":\"v\"}]}",
                json("<object><string key='name'>x</string><number key='n'>42</number>"
                        + "<array key='list'><true/><false/><null/><object><string key='k'>v</string></object></array></object>"));
    }

    @Test
    public void stylesheetOutputMethodWritesJson() throws Exception {
        // The attribute value template {name(*)} evaluates to "in", the input's root element,
        // which becomes both the key and the string value.
        assertEquals("{\"in\":[\"in\",1.5]}",
                transform("<object><array key='{name(*)}'><string><xsl:value-of select='name(*)'/></string>"
                        + "<number>1.5</number></array></object>", "UTF-8"));
    }

    @Test
    public void commasAndEmptyForms() throws Exception {
        // Whitespace-only text between elements is ignored, an empty number prints 0, and an empty
        // string prints "".
        assertEquals("[{},[],0,\"\",{\"a\":[],\"b\":{}}]",
                json("<array> <object/><array></array><number/><string/>\n"
                        + "<object><array key='a'/><object key='b'/></object></array>"));
    }

    @Test
    public void escapesStringsAndKeys() throws Exception {
        assertEquals("{\"a\\\"b\\\\\":\"q\\\" s\\\\ n\\n t\\t c1\\u0085 ls\\u2028\"}",
                json("<object><string key='a\"b\\'>q\" s\\ n&#10; t&#9; c1&#x85; ls&#x2028;</string></object>"));
        String body = "<array><string>Zo&#xEB; &#x1F600; ok</string></array>";
        assertEquals("[\"Zo\\u00eb \\ud83d\\ude00 ok\"]", transform(body, "US-ASCII"));
        assertEquals("[\"Zo\u00eb \ud83d\ude00 ok\"]", transform(body, "UTF-8"));
    }

    @Test
    public void numbersGoThroughDouble() throws Exception {
        // Surrounding spaces are trimmed, so " 7 " gives 7.0. Text that can't be parsed, blank
        // text, NaN and 1e400, which overflows to infinity as a double, all print 0.
        assertEquals("[1000.0,7.0,0,0,0,0]",
                json("<array><number>1e3</number><number> 7 </number><number>abc</number><number>  </number>"
                        + "<number>NaN</number><number>1e400</number></array>"));
    }

    @Test
    public void rejectsWhatTheVocabularyForbids() throws Exception {
        assertRejected("<object><foo key='a'/></object>",
                "Element name not one of object, array, number, string, false, true or null!");
        assertRejected("<string>x</string>", "Only objects and arrays are allowed as top-level elements!");
        assertRejected("<array><null key='a'/></array>", "key attribute is only allowed for object members!");
        // The top-level object may not carry a key either.
        assertRejected("<object key='x'><null key='a'/></object>", "key attribute is only allowed for object members!");
        assertRejected("<object><null/></object>", "key attribute for object member not given!");
        assertRejected("<array>x</array>", "Character data is not allowed outside <number> and <string>!");
        assertRejected("<array><true>x</true></array>", "true, false and null elements must be empty!");
        assertRejected("<array><string><null/></string></array>", "Only objects and arrays may contain subelements!");
    }
}
