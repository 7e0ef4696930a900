package org.mitavik.xslt;

import java.io.IOException;
import java.util.Stack;

import net.sf.saxon.charcode.UTF16;
import net.sf.saxon.charcode.UnicodeCharacterSet;
import net.sf.saxon.event.Emitter;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.tinytree.CharSlice;
import net.sf.saxon.tinytree.CompressedWhitespace;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Whitespace;

/**
 * Serializes a tree of object, array, number, string, true, false and null elements as JSON text.
 * Each start tag is held back until the next event shows whether the element has content.
 */
public class JSONEmitter extends Emitter {

    public static final String NAMESPACE = "urn:json-output";

    /**
     * Allowed element names
     */
    public final static int OBJECT   = 0;
    public final static int ARRAY    = 1;
    public final static int NUMBER   = 2;
    public final static int STRING   = 3;
    public final static int FALSE    = 4;
    public final static int TRUE     = 5;
    public final static int NULL     = 6;

    protected boolean empty = true;
    /**
     * True while the latest element has been seen but nothing has been written for it yet.
     */
    protected boolean startTagOpen = false;
    protected JSONElement currentElement = null;
    /**
     * Only non-empty object, array, number and string elements are pushed, so TRUE, FALSE and NULL
     * never appear here.
     */
    protected Stack<Integer> objectStack = new Stack<Integer>();   // means: type of each open element
    /**
     * Runs parallel to objectStack: 0 until the first member of that element is written, then 1,
     * which makes later members get a leading comma.
     */
    protected Stack<Integer> isNotFirst = new Stack<Integer>(); // means: numberOfElements > 0

    //this will be filled with the text contents on number and string elements
    StringBuffer currentText;

    public JSONEmitter(){
        super();
    }

    /**
     * Open the stream for output
     */

    public void open() throws XPathException {
    }

    /**
     * Start of the document
     */

    public void startDocument(int properties) throws XPathException {
    }

    /**
     * End of document
     */

    public void endDocument() throws XPathException {
         if (!objectStack.isEmpty()) {
            throw new java.lang.IllegalStateException("Attempt to end document in serializer" +
                                            " when elements are unclosed");
        }
    }

    /**
     * Start of an element. <BR>
     *
     * @param nameCode The element name code - a fingerprint that enables the
     *     element name to be reconstructed
     * @param typeCode The type annotation of the element
     * @param locationId If non-negative, identifies the location of this construct using the
     *     lookupLocationId() method on the Configuration object. If negative, location information is
     *     not available.
     * @param properties bit-significant properties of the element node. If there are no
     *     relevant properties, zero is supplied.
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
    throws XPathException {
        // openDocument only fills a null writer or character set, so calling it on every event is
        // harmless.
        if (empty) {
            openDocument();
        }
        String localName = namePool.getLocalName(nameCode);
        if(!(localName.equals("object")
                    || localName.equals("array")
                    || localName.equals("number")
                    || localName.equals("string")
                    || localName.equals("false")
                    || localName.equals("true")
                    || localName.equals("null"))){
            throw new XPathException("Element name not one of object, array, number, string, false, true or null!");
        }

        // The parent's pending start tag must be written first. This pushes the parent onto
        // objectStack so the containment check below sees it.
        if (startTagOpen) {
            closeStartTag(currentElement, false);
        }
        // With an empty stack this is a top-level element, which must be an object or array.
        if(objectStack.empty()){
            if(!(localName.equals("array") || localName.equals("object"))){
                throw new XPathException("Only objects and arrays are allowed as top-level elements!");
            }
        }else if(objectStack.peek().intValue() != OBJECT && objectStack.peek().intValue() != ARRAY){
            throw new XPathException("Only objects and arrays may contain subelements!");
        }

        // Nothing is written yet, because an empty element has its own output ({}, [], 0, "").
        startTagOpen = true;

        JSONElement el = new JSONElement();
        el.name = localName;
        currentElement = el;
        //actions for number and string elements
        if(el.name.equals("string") || el.name.equals("number")){
            // One buffer is enough, because number and string may not contain elements.
            currentText = new StringBuffer();
        }
    }

    /**
     * Output a namespace declaration.
     *
     * @param nscode The namespace code. The actual prefix and URI can be obtained
     *     by masking and shifting: see {@link net.sf.saxon.om.NamePool}
     * @param properties flags of the namespace declaration
     */

    public void namespace(int nscode, int properties) throws XPathException {
        //disable this
    }

    /**
     * Attribute of the current element. Only "key" is accepted, and only
     * for members of an object.
     *
     * @param nameCode The attribute name code - a code held in the name
     *     pool that enables the attribute name (and its namespace URI if any) to be
     *     reconstructed
     * @param typeCode Integer code identifying the type of this attribute.
     * @param value The string value of the attribute value
     * @param locationId If non-negative,
     *     identifies the location of this construct using the lookupLocationId()
     *     method on the Configuration object. If negative, location information is
     *     not available.
     * @param properties bit-significant properties of the attribute node. If there are no
     *     relevant properties, zero is supplied.
     * @exception net.sf.saxon.trans.XPathException if the attribute is not allowed here
     */
    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
    throws XPathException {

        String attName = namePool.getLocalName(nameCode);

        if (!attName.equals("key")){
            throw new XPathException("Only key is allowed as a possible attribute!");
        }
        // The current element is not on the stack yet, so peek() is its parent, and an empty stack
        // means a top-level element. A key is accepted only on members of an object.
        if (objectStack.empty() || objectStack.peek().intValue() != OBJECT){
            throw new XPathException("key attribute is only allowed for object members!");
        }

        // The key is escaped and written, with its colon, when the start tag is closed.
        currentElement.key = value.toString();
     }

    /**
     * Start of the element content
     */

    public void startContent() throws XPathException {
    }

    /**
     * End of an element
     */

    public void endElement() throws XPathException {
        try {
            // A start tag still pending here means the element had no content. closeStartTag
            // writes its whole value and pushes nothing, so nothing is popped.
            if (startTagOpen) {
                closeStartTag(currentElement, true);
            } else {
                // Both stacks are pushed together in closeStartTag and must be popped together.
                int stackElement = objectStack.pop().intValue();
                isNotFirst.pop();
                switch (stackElement) {
                    case OBJECT:
                        writer.write('}');
                        break;
                    case ARRAY:
                        writer.write(']');
                        break;
                    case NUMBER:
                        // The text of a number or string is written only now, after all character
                        // events are collected.
                        writeNumber(currentText.toString());
                        break;
                    case STRING:
                        writer.write('"');
                        writeString(currentText);
                        writer.write('"');
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException err) {
            throw new XPathException(err);
        }
    }

    /**
     * Character data.<BR>
     *
     * @param chars The characters to be output
     * @param locationId If non-negative,
     *     identifies the location of this construct using the lookupLocationId()
     *     method on the Configuration object. If negative, location information is
     *     not available.
     * @param properties Additional information about the nature of the content (whether escaping is disabled, for example)
     * @exception net.sf.saxon.trans.XPathException if character data appears outside number and string elements
     */

    public void characters(CharSequence chars, int locationId, int properties)
            throws XPathException {
        if (empty) {
            openDocument();
        }
        // Text closes the start tag as non-empty. For true, false or null this throws, even if the
        // text is only whitespace.
        if (startTagOpen) {
            closeStartTag(currentElement, false);
        }
        // Ignore whitespace unless inside a string
        if (Whitespace.isWhite(chars) && (objectStack.empty() || objectStack.peek().intValue() != STRING) ){
            return;
        }
        if(objectStack.empty() ) {
            throw new XPathException("Character data is not allowed outside <number> and <string>!");
        }
        // characters are only allowed if the last opened element is number or string
        if(objectStack.peek().intValue() == NUMBER || objectStack.peek().intValue() == STRING){
            currentText.append(chars);
        }else{
            throw new XPathException("Character data is not allowed outside <number> and <string>!");
        }
    }

    /**
     * Processing Instruction
     *
     * @param target The PI name
     * @param data   The data portion of the processing instruction
     * @param locationId If non-negative,
     *     identifies the location of this construct using the lookupLocationId()
     *     method on the Configuration object. If negative, location information is
     *     not available.
     * @param properties unused, no properties are available for processing instructions
     */

    public void processingInstruction(String target, CharSequence data, int locationId, int properties)
    throws XPathException {
        //Don't output processing instruction but ignore it
    }

    /**
     * Output a comment
     */

    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
        //Don't output comments
    }

    /**
     * End of stream
     */

    public void close() throws XPathException {
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException err) {
            throw new XPathException(err);
        }
    }

    /**
     * Start of a document node.
     */

    protected void openDocument() throws XPathException {
        if (writer == null) {
            makeWriter();
        }
        if (characterSet == null) {
            characterSet = UnicodeCharacterSet.getInstance();
        }
    }


    /**
     * Write the pending start tag; emptyTag tells whether the element has no content.
     */

    protected void closeStartTag(JSONElement el, boolean emptyTag) throws XPathException {
        try {
            if(startTagOpen){
                // Comma rule: a parent marked 1 already has a member, so write ','. Otherwise mark
                // it 1 for the next member. At top level there is no parent and no separator.
                if(!isNotFirst.empty() && isNotFirst.peek().intValue() == 1){
                    writer.write(',');
                }else if(!isNotFirst.empty()){
                    isNotFirst.pop();
                    isNotFirst.push(new Integer(1));
                }

                // The key is escaped like any string value, e.g. key a"b gives "a\"b":.
                if (el.key != null){
                    writer.write('"');
                    writeString(el.key);
                    writer.write("\":");
                }else if (el.key == null && !objectStack.empty() && objectStack.peek().intValue() == OBJECT){
                    throw new XPathException("key attribute for object member not given!");
                }
                // the startTagOpen is closed in the following code (if-case)
                startTagOpen = false;
            }else{
                return;
            }

            int stackElement;
            // Empty elements are written in full and return early, so they are never pushed.
            if(el.name.equals("object")){
                writer.write('{');
                if(emptyTag){
                    writer.write('}');
                    return;
                }
                stackElement = OBJECT;
            }else if(el.name.equals("array")){
                writer.write('[');
                if(emptyTag){
                    writer.write(']');
                    return;
                }
                stackElement = ARRAY;
            }else if(el.name.equals("number")){
                if(emptyTag){
                    writer.write('0');
                    return;
                }
                stackElement = NUMBER;
            }else if(el.name.equals("string")){
                if(emptyTag){
                    writer.write('"');
                    writer.write('"');
                    return;
                }
                stackElement = STRING;
            }else if(el.name.equals("true")){
                if(emptyTag){
                    writer.write("true");
                    return;
                }else{
                    throw new XPathException("true, false and null elements must be empty!");
                }
            }else if(el.name.equals("false")){
                if(emptyTag){
                    writer.write("false");
                    return;
                }else{
                    throw new XPathException("true, false and null elements must be empty!");
                }
            }else if(el.name.equals("null")){
                if(emptyTag){
                    writer.write("null");
                    return;
                }else{
                    throw new XPathException("true, false and null elements must be empty!");
                }
            }else{
                // This should never happen, as it is checked on startElement, but well.
                throw new XPathException("Element name not one of object, array, number, string, false, true or null!");
            }

            // Only non-empty containers, numbers and strings reach this point. endElement pops
            // them again.
            objectStack.push(new Integer(stackElement));
            isNotFirst.push(new Integer(0));

        } catch (IOException err) {
            throw new XPathException(err);
        }
    }

    /**
     * Writes chars as the body of a JSON string literal, without the quotes. Runs of characters
     * that need no escaping are written in one piece.
     */
    protected void writeString(CharSequence chars) throws IOException, XPathException {
        int start = 0;
        int next;
        boolean disabled = false;
        int len = chars.length();
        while (start < len) {
            next = start;
            while (next < len) {
                char c = chars.charAt(next);
                // Below 127 only control characters, '"' and '\\' stop the run.
                if (c < 127) {
                    if (specialChars[c] ) {
                        break;
                    }
                } else if (c < 0xA0 || c == 0x2028 || UTF16.isHighSurrogate(c) || !characterSet.inCharset(c)) {
                    break;
                }
                next++;
            }
            // The rest of the input needs no escaping. When nothing was escaped, the original
            // sequence is written unchanged.
            if (next >= len) {
                if (start == 0) {
                    writeCharSequence(chars);
                } else {
                    writeCharSequence(chars.subSequence(start, next));
                }
                break;
            }
            if (next > start) {
                writeCharSequence(chars.subSequence(start, next));
            }

            // process special characters
            char c = chars.charAt(next);
            // A U+0000 character toggles raw mode. Between two of them characters are written
            // unescaped, and only their presence in the character set is checked.
            if (c == 0) {
                disabled = !disabled;
            } else if (disabled) {
                if (c > 127) {
                    if (UTF16.isHighSurrogate(c)) {
                        int charval = UTF16.combinePair(c, chars.charAt(next+1));
                        if (!characterSet.inCharset(charval)) {
                            XPathException de =  new XPathException(
                                    "Character x" + Integer.toHexString(charval) +
                                    " is not available in the chosen encoding");
                            de.setErrorCode("SERE0008");
                            throw de;
                        }

                    } else if (!characterSet.inCharset(c)) {
                        XPathException de = new XPathException(
                                "Character " + c + " (x" + Integer.toHexString(c) +
                                ") is not available in the chosen encoding");
                        de.setErrorCode("SERE0008");
                        throw de;
                    }
                }
                writer.write(c);

            } else if (c >= 127 && c < 0xA0) {
                // DEL and C1 control characters are escaped
                outputCharacterReference(c);

            } else if (c >= 0xA0) {
                if (c == 0x2028) {
                    outputCharacterReference(c);
                } else if (UTF16.isHighSurrogate(c)) {
                    // The low surrogate is consumed here too, so start = next + 1 skips past the
                    // pair.
                    next++;
                    char low = chars.charAt(next);
                    int charval = UTF16.combinePair(c, low);
                    if(characterSet.inCharset(charval)){
                        writer.write(c);
                        writer.write(low);
                    }else{
                        // JSON escapes a character above 0xFFFF as its two UTF-16 halves.
                        outputCharacterReference(c);
                        outputCharacterReference(low);
                    }
                } else {
                    outputCharacterReference(c);
                }
            } else {
                if (c == '"') writer.write("\\\"");
                else if (c == '\\') writer.write("\\\\");
                else if (c == '\n') writer.write("\\n");
                else if (c == '\r') writer.write("\\r");
                else if (c == '\t') writer.write("\\t");

                //All other characters will be output as a character reference
                else{
                    outputCharacterReference(c);
                }
            }
            // Resume after the escaped character, or after both halves of a surrogate pair.
            start = next + 1;
        }
    }

    /**
     * The text is normalized through double. "42" becomes 42.0, "1e3" becomes 1000.0, and " 7 "
     * becomes 7.0 because parseDouble trims whitespace. Unparseable text, NaN and Infinity,
     * which JSON lacks, write 0.
     */
    protected void writeNumber(String number) throws IOException {
        String output;
        //if the text parses as a finite number, we accept it; otherwise 0 is written

        try{
            double num = Double.parseDouble(number);
            if (Double.isNaN(num) || Double.isInfinite(num)) throw new NumberFormatException(number);
            output = Double.toString(num);
        }catch(Exception e){
            output = "0";
        }
        writer.write(output);

    }

    /**
     * Write a CharSequence to the current Writer.
     *
     * @param chars the CharSequence to be written
     */

    public void writeCharSequence(CharSequence chars) throws IOException {
        // Known Saxon character sequence types are passed straight to the writer. Any other type
        // goes through toString().
        if (chars instanceof String) {
            writer.write((String)chars);
        } else if (chars instanceof CharSlice) {
            ((CharSlice)chars).write(writer);
        } else if (chars instanceof FastStringBuffer) {
            ((FastStringBuffer)chars).write(writer);
        } else if (chars instanceof CompressedWhitespace){
            ((CompressedWhitespace)chars).write(writer);
        } else {
            writer.write(chars.toString());
        }

    }



    /**
     * A reference uses at most 6 of these slots: backslash, u and four hex digits.
     */
    private char[] charref = new char[10];

    protected void outputCharacterReference(int charval) throws IOException, XPathException {
        int o=0;
        charref[o++] = '\\';
        charref[o++] = 'u';
        String hval = Integer.toHexString(charval);
        int len = hval.length();
        // Only BMP values fit. Values needing five or more hex digits raise an error.
        if (len <= 4){
            for (int z=0; z<4-len; z++){
                charref[o++] = '0';
            }
        }else{
            throw new XPathException("Surrogates were not separated. Should not happen");
        }
        for (int z=0; z<len; z++){
            charref[o++] = hval.charAt(z);
        }
        writer.write(charref, 0, o);
    }


    /**
     * A pending start tag: the element's local name and its optional key attribute.
     */
    public static class JSONElement{
        public String name;
        public String key = null;
    }

    /**
     * Flags ASCII characters that writeString must escape: all controls below 0x20, plus '"' and
     * '\\'.
     */
    static boolean[] specialChars = new boolean[128];
    static {
        for (char c=0; c<0x20; c++) specialChars[c]=true;
        specialChars['"'] = true;
        specialChars['\\'] = true;
    }



}
