/*
 * Mutable message describing one document operation on a named collection. command holds one of
 * the CMD codes, options a bitwise OR of the OP flags (OP_NAME|OP_DATA gives 5), and data the
 * payload. The three-argument constructor leaves options at 0.
 */
package jp.quadevex.concierge.framework;

public class Request{
	public static final int CMD_ADDDOCUMENT=1;
	public static final int CMD_DELDOCUMENT=2;
	public static final int CMD_UPDDOCUMENT=3;
	public static final int CMD_XPATHQUERY=4;
	
	public static final int OP_NAME=1;
	public static final int OP_TYPE=2;
	public static final int OP_DATA=4;
	public static final int OP_OTHER=8;
	
	public int command;
	public int options;
	public Object data;
	public String collection;
	
		public Request(int command,Object data,String collection){
		this.command=command;
		this.data=data;
		this.collection=collection;
	}
		public Request(int command,int options,Object data,String collection){
			this.command=command;
			this.options=options;
			this.data=data;
			this.collection=collection;
		}
		public Request(){
			
		}
}
