/*
 * Holds a key, flag, value and text, and converts them to and from bytes in a fixed order: int,
 * boolean, int, then a length-prefixed UTF string. The byte-array constructor reads fields in
 * exactly the order toBytes writes them, so changing one requires changing the other.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Setting {
    private int key;
    private boolean flag;
    private int value;
    private String text;
    
    public Setting(int key, boolean flag, int value, String text) {
        super();
        
        this.key = key;
        this.flag = flag;
        this.value = value;
        this.text = text;
    }
    
    /**
     * Input shorter than this layout raises EOFException, rethrown unchecked; extra trailing bytes
     * are ignored.
     */
    public Setting(byte[] bytes) {
        try {
            DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(bytes));
            
            key = dis.readInt();
            flag = dis.readBoolean();
            value = dis.readInt();
            text = dis.readUTF();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    public final int getKey() {
        return key;
    }
    
    public final boolean getFlag() {
        return flag;
    }
    
    public final int getValue() {
        return value;
    }
    
    public final String getText() {
        return text;
    }
    
    public final byte[] toBytes() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            DataOutputStream dos = new DataOutputStream(baos);
            
            dos.writeInt(key);
            dos.writeBoolean(flag);
            dos.writeInt(value);
            // A null text or one encoding to over 65535 bytes makes this throw.
            dos.writeUTF(text);
            
            // DataOutputStream writes straight through to baos, so no flush is needed first.
            return baos.toByteArray();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable escapes unchanged; the return type only
        // lets callers write throw rethrow(t).
        throw (T) thrown;
    }

}
