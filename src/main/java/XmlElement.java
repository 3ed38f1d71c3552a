import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Mutable tree node. Children keep construction order; attributes and children stay null when
 * there are none.
 */
public final class XmlElement {
    
    private String tagName;
    
    /**
     * Table of attribute names associated with string values.
     */
    public Hashtable attributes;
    
    /**
     * Child <code>XmlElement</code> objects, in the order they were added.
     */
    public Vector children;
    
    private StringBuffer textBuffer;
    private XmlElement parent;

    /**
     * Constructing a node appends it to the parent's children, so it must not be added again. The
     * attributes table is kept by reference, so later changes to it show up in toString.
     */
    public XmlElement(XmlElement parent, String tagName, Hashtable attributes) {
        super();
        
        this.tagName = tagName;
        this.attributes = attributes;
        this.parent = parent;
        
        // Register this element as a child of its parent.
        if (this.parent != null) {
            if (parent.children == null) {
                parent.children = new Vector();
            }
            
            parent.children.addElement(this);
        }
    }

    public final void appendText(String text) {
        if (textBuffer == null) {
            textBuffer = new StringBuffer();
        }
        
        textBuffer.append(text);
    }

    public final String getText() {
        return textBuffer == null ? "" : textBuffer.toString();
    }
    
    public final String getTagName() {
        return tagName;
    }
    
    public final XmlElement getParent() {
        return parent;
    }
    
    /**
     * Serializes the subtree, e.g. tag "a", attribute x=1 and text "hi" give <a x="1">hi</a>.
     * Attribute order follows the Hashtable's enumeration.
     */
    public final String toString() {
        StringBuffer buffer             = new StringBuffer("<");
        String k, v; // Attribute keys and values.
        
        // Insert and append all attributes.
        buffer.append(tagName);
        if (attributes != null) {
            // Hashtable and Vector lock their own monitor, so holding it keeps their synchronized
            // mutators out while enumerating.
            synchronized (attributes) {
                for (Enumeration ee = attributes.keys(); ee.hasMoreElements();) {
                    k = (String)ee.nextElement();
                    v = (String)attributes.get(k);
                    
                    buffer.append(' ');
                    buffer.append(k).append("=\"").append(v).append('"');
                }
            }
        }
        
        // Insert text and tags, if the node has children or text.
        if (children != null && children.size() != 0
                || textBuffer != null && textBuffer.length() != 0) {
            // Is a parent node.
            buffer.append(">");
            // All text is written before all children, so text that sat between child elements
            // ends up ahead of them.
            if (textBuffer != null) {
                buffer.append(textBuffer);
            }
            if (children != null) {
                synchronized (children) {
                    for (Enumeration ee = children.elements(); ee.hasMoreElements();) {
                        buffer.append(ee.nextElement().toString());
                    }
                }
            }
            buffer.append("</").append(tagName).append(">");
            return buffer.toString();
        } else {
            // Is a leaf node.
            buffer.append("/>");
            // No text and no children give the self-closing form, e.g. <br/>.
            return buffer.toString();
        }
    }
}
