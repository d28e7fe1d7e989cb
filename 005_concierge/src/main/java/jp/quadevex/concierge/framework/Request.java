package jp.quadevex.concierge.framework;

/**
 * Requests used as a command between jp.quadevex.concierge.* and jp.quadevex.concierge.storage.*.<br>
 *
 */
public class Request {
    
    public static final int CMD_ADDDOCUMENT = 1; // Add a document.
    public static final int CMD_DELDOCUMENT = 2; // Delete a document.
    public static final int CMD_UPDDOCUMENT = 3; // Update a document.
    public static final int CMD_XPATHQUERY  = 4; // Query XPath.

    /**
     * Each option is a separate bit, so options can be combined, e.g. OP_NAME | OP_TYPE gives 3.
     */
    public static final int OP_NAME  = 1; // Specifying directly
    public static final int OP_TYPE  = 2; // Specifying by a type
    public static final int OP_DATA  = 4; // Specifying by a data (differnet from a type in this code);
    
    public static final int OP_OTHER = 8; // Specifying by any other way.

    public int    command;
    public int    options;
    public Object data;
    public String collection;
    
    /**
     * Options stay 0, which means no option bit is set.
     */
    public Request(int command, Object data, String collection) {
        
        this.command = command;
        this.data    = data;
        this.collection = collection;
    }

    public Request(int command, int options, Object data, String collection) {
        
        this.command = command;
        this.options = options;
        this.data    = data;
        this.collection = collection;
    }

    /**
     * Command stays 0, which matches no CMD_ constant, until it is set.
     */
    public Request() {}
}
