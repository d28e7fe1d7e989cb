/*
 * One row that pairs a file in the project folder with the document item it maps to, using fixed
 * marker strings when a side is missing. The constructor turns a null project file into UNLINKED
 * and a null document into REGISTER, so the predicates compare strings and never meet null.
 */
package jp.quadevex.concierge.plugin.projectbrowser;

public class ProjectFileMap {

	public static final String REGISTER       = "Register";
	public static final String UNLINKED       = "No file item";
	public static final String NOOPERATION    = "No operation";
	public static final String MAPPEDTOOTHER  = "Mapped to other file";
	
	public String projectfile;
	public String docfile;
	public boolean modified;
		
	public ProjectFileMap(String projfile, String docfile){
		if(projfile == null)
			this.projectfile = UNLINKED;
		else
			this.projectfile = projfile;
		
		if(docfile == null)
			this.docfile = REGISTER;
		else
			this.docfile = docfile;
		
		this.modified = false;
	}
	
	public boolean isLinked(){
		// Plain string equality, so a marker on either side makes this false unless both sides
		// hold the same text.
		return projectfile.equals(docfile);
	}
	
	public boolean hasDocument(){
		if(docfile.equals(REGISTER) || docfile.equals(NOOPERATION))
			return false;
		else
			return true;
	}
	
	public boolean hasFile(){
		if(projectfile.equals(UNLINKED) || projectfile.equals(MAPPEDTOOTHER))
			return false;
		else
			return true;
	}
	
	public boolean isNoOperation(){
		return docfile.equals(NOOPERATION);
	}
	
	public boolean needRegister(){
		return docfile.equals(REGISTER);
	}
	
	public boolean isMappedToOther(){
		return projectfile.equals(MAPPEDTOOTHER);
	}
}
