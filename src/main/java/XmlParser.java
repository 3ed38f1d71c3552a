/*
 * Parses XML text from a Reader in a single pass and reports text runs, start tags with their
 * attributes, and end tags to an XmlHandler. parse stores the reader in a field, and readChar and
 * readUntil pull characters from it. Each loop pass splits the input at '<' and '>', then works
 * out from the tag text whether it is a start tag, an end tag or a self-closing tag. The name of
 * the first start tag is remembered. Once that element's end is reported, parsing stops, as it
 * also does when the input runs out.
 */
import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

public final class XmlParser {
    /**
     * Set by parse and read by readChar, so the helper methods only work while a parse call is
     * running.
     */
    private Reader reader;
    private XmlHandler handler;
    /**
     * Holds the first start tag's name. An end event with this name ends the parse.
     */
    private String rootName = null;
    private boolean lowerCaseTags, utf8Enabled;

    public XmlParser(XmlHandler h) {
        super();
        
        this.handler = h;
        this.lowerCaseTags = true;
    }

    public final void enableLowerCaseTags(boolean flag) {
        this.lowerCaseTags = true;
    }

    public final void disableUtf8(boolean flag) {
        this.utf8Enabled = false;
    }
    
    /**
     * Returns -1 at end of input. When utf8Enabled is false, each value from the reader is
     * returned unchanged. Any IOException passes through rethrow, so it reaches the caller
     * unchecked.
     */
    private int readChar() {
        try {
            int ch = -1;
            int read;
            
            if ((read = reader.read()) == -1) {
                return -1;
            }
            
            if (!utf8Enabled) {
                ch = read;
            } else {
                int first = read & 255;
                int next;
                
                if ((first & 0x80) == 0) {
                    ch = first;
                } else if ((first & 0xF8) == 0xF0) { // Need to read 3 more bytes.
                    ch = ((first & 31) << 6);
                    // Each continuation byte must have the form 10xxxxxx (a top-two-bit mask
                    // giving 0x80), or an IOException is thrown.
                    if (((next = reader.read() & 255) & 0xC0) != 0x80) {
                        throw new IOException("Invalid UTF-8 format");
                    }
                    
                    ch = ch + ((next & 63) << 6);
                    if (((next = reader.read() & 255) & 0xC0) != 0x80) {
                        throw new IOException("Invalid UTF-8 format");
                    }
                    
                    ch = ch + ((next & 63) << 6);
                    if (((next = reader.read() & 255) & 0xC0) != 0x80) {
                        throw new IOException("Invalid UTF-8 format");
                    }
                    
                    ch = ch + (next & 63);
                } else if ((first & 0xF0) == 0xE0) { // Need to read 2 more bytes.
                    ch = ((first & 31) << 6);
                    if (((next = reader.read() & 255) & 0xC0) != 0x80) {
                        throw new IOException("Invalid UTF-8 format");
                    }
                    
                    ch = ch + ((next & 63) << 6);
                    if (((next = reader.read() & 255) & 0xC0) != 0x80) {
                        throw new IOException("Invalid UTF-8 format");
                    }
                    
                    ch = ch + (next & 63);
                } else if ((first & 0xE0) == 0xC0) { // Need to read 1 more byte.
                    ch = ((first & 31) << 6);
                    if (((next = reader.read() & 255) & 0xC0) != 0x80) {
                        throw new IOException("Invalid UTF-8 format");
                    }
                    
                    ch = ch + (next & 63);
                }
            }
            
            return ch;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * Returns the characters read up to the delimiter c and drops the delimiter when it is '<' or
     * '>'. For example, input "abc<" with c '<' gives "abc". DocumentEndException is thrown only
     * when the input is already used up on the first read.
     */
    private String readUntil(char c) throws DocumentEndException {
        StringBuffer sb = new StringBuffer();
        int ch = this.readChar();
        
        if (ch == -1) {
            throw new DocumentEndException();
        }
        
        while (ch != -1 && ch != c) {
            sb.append((char)ch);
            ch = this.readChar();
        }
        
        // The loop has consumed the delimiter. Only '<' and '>' are kept out of the result.
        if (ch != '<' && ch != '>') {
            sb.append((char)ch);
        }
        
        return sb.toString();
    }
    
    private static boolean isWhitespace(char ch) {
        return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n';
    }
    
    /**
     * A DocumentEndException from readUntil or from the root check stops the loop and makes parse
     * return normally. Other exceptions reach the caller.
     */
    public final void parse(Reader input) {
        this.reader = input;
        
        try {
            char ch;
            int rest;
            String tag;
            StringBuffer last;
            int start, attrChar;
            Hashtable attributes;
            String name, attrKey;
            char attrVal = 0;
            
            // Start processing.
            while (true) {
                // Get tag and text, but handle text contents now.
                handler.onText(this.readUntil('<'));
                
                // Get tag contents.
                tag = this.readUntil('>');
                
                // Skip processing instructions.
                if (!tag.startsWith("?")) {
                    // start and rest mark the part of the tag text that holds the name and
                    // attributes. For "/item", start becomes 1. For "br/", rest drops by one, so
                    // the name is "br".
                    start = 0;
                    rest = tag.length();
                    boolean startTag = true;
                    boolean open = true;
        
                    // Determine if tag is an end tag or start tag.
                    if (tag.startsWith("/")) {
                        startTag = false;
                        ++start;
                    }
        
                    // Determine if tag is terminated.
                    if (tag.endsWith("/")) {
                        open = false;
                        --rest;
                    }
        
                    // Exclude leading and terminating characters.
                    name = tag.substring(start, rest);
        
                    // Determine the index of the split between tag name and
                    // attributes.
                    for (rest = 0; rest < name.length() && !isWhitespace(name.charAt(rest)); ++rest) {
                    }
        
                    // Get tag name and its attributes.
                    tag = name.substring(0, rest);
        
                    // Lower-case element names, as necessary.
                    if (lowerCaseTags) {
                        tag = tag.toLowerCase();
                    }
        
                    // Process attributes if they exist.
                    attributes = null;
                    // rest stops at the first whitespace. Reaching the end means there are no
                    // attributes and the table stays null.
                    if (rest != name.length()) {
                        // Skips the single whitespace character that separates the name from the
                        // attributes.
                        name = name.substring(rest + 1);
                        
                        attributes = new Hashtable();
                        rest = name.length();
                        
                        // Reads one key=value pair per pass. Example: from a="1" b=2 it stores a
                        // to 1 and b to 2. start moves past each value's closing quote, or past
                        // the whitespace after an unquoted value.
                        for (start = 0; start < rest; ++start) {
                            last = new StringBuffer();
                            
                            // Discard whitespace before attribute key, if necessary.
                            for (ch = name.charAt(start); isWhitespace(ch) && start < rest;
                                    ch = name.charAt(start)) {
                               if (++start == rest) {
                                   break;
                               }
                            }
                            // See if tag is terminated or start item is last.
                            if (ch == '>' || start == rest) {
                                break;
                            }
                            
                            // Process whole attribute key.
                            for (; ch != '='; ch = name.charAt(start)) {
                                // The key is every character before '=', so whitespace between the
                                // key and '=' becomes part of the key.
                                last.append(ch);
                                if (++start == rest) {
                                    break;
                                }
                            }
                            // Start is last item?
                            if (start == rest) {
                                break;
                            }
                            
                            // Get attribute key.
                            attrKey = last.toString();
                            // Get next attribute value character.
                            ch = name.charAt(++start);
                            
                            // Discard whitespace between attribute key and
                            // value.
                            while (isWhitespace(ch)) {
                                // Skips whitespace after '=' but stops at the end of the text, so
                                // charAt never goes past rest.
                                if (start < rest && ++start == rest) {
                                    break;
                                }
                                
                                ch = name.charAt(start);
                            }
                            
                            // Initialize value character indicator.
                            attrChar = 0;
                            // attrChar records how the value is closed: 0 means whitespace or end
                            // of text (unquoted), 1 means a double quote, and 2 means a single
                            // quote.
                            if (ch == '"') {
                                attrChar = 1;
                            } else if (ch == '\'') {
                                attrChar = 2;
                            }
                            
                            // Prepare to store entire attribute value.
                            last.setLength(0);
                            // An unquoted value starts with the character already read. A quote
                            // character is left out.
                            if (attrChar == 0) {
                                last.append(ch);
                            }
                            
                            // Append all attribute value characters.
                            while (++start < rest) {
                                // Collects the value until its closing character. If the closing
                                // quote is missing, the value runs to the end of the attribute
                                // text.
                                attrVal = name.charAt(start);
                                if (attrChar == 0 && isWhitespace(attrVal)
                                        || attrChar == 1 && attrVal == '"'
                                        || attrChar == 2 && attrVal == '\'') {
                                    break;
                                }
                                
                                last.append(attrVal);
                            }
                            
                            // Store attribute key/value pair.
                            attributes.put(attrKey, last.toString());
                        }
                    }
        
                    // Handle beginning of tag.
                    if (startTag) {
                        // Remember the first start tag as the root tag.
                        if (rootName == null) {
                            // Only the first start tag is recorded. Later tags with the same name
                            // also end the parse when they close.
                            rootName = tag;
                        }
        
                        // Start element by firing event.
                        handler.onStartElement(tag, attributes);
                    }
        
                    // Handle end of tag.
                    if (!open || !startTag) {
                        // End element by firing event.
                        handler.onEndElement(tag);
                        // Closing the root, whether by an end tag or a self-closing root tag,
                        // throws DocumentEndException to leave the loop, so any input after it is
                        // not read.
                        if (rootName != null && tag.equals(rootName)) {
                            throw new DocumentEndException();
                        }
                    }
                }
            }
        } catch (DocumentEndException e) {
            return;
        }
    }
    
    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so checked exceptions pass through
        // without a throws clause. The RuntimeException return type lets callers write "throw
        // rethrow(t)", so the compiler sees the branch end.
        throw (T) thrown;
    }
}
