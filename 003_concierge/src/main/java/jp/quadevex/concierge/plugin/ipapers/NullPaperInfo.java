package jp.quadevex.concierge.plugin.ipapers;

/**
 * <p>
 * A class for Null paper information,
 * which means correct information of the paper is not obtained yet.
 * </p>
 * <p>
 * In order to conform the {@link PaperInfo PaperInfo} class,
 * this class is needed. 
 * This class always returns an empty string or zero number so that exceptions error 
 * do not rise when nothing is set.
 * </p>
 */
public class NullPaperInfo implements PaperInfo {

	public NullPaperInfo() {
		
	}

	public String getAbstract() {
		return "";
	}

	public String getAuthor() {
		return "";
	}

	public int getCount() {
		return 0;
	}
	
	public String getFilepath() {
		return "";
	}

	/**
	 * 0 equals Paper.ARTICLE_UNREAD.
	 */
	public int getFlag() {
		return 0;
	}

	public String getIssue() {
		return "";
	}

	public String getJournal() {
		return "";
	}

	public String getPages() {
		return "";
	}

	public String getTitle() {
		return "";
	}

	public String getVolume() {
		return "";
	}

	public String getYear() {
		return "";
	}

	public String getURL() {
		return "";
	}

	public String getFormattedIDs() {
		return "";
	}
	
	/**
	 * Both setters ignore their argument, so a path or flag set here is lost and the getters keep
	 * returning "" and 0.
	 */
	public void setFilepath(String path){
		;
	}

	public void setFlag(int f) {
		;
	}
}
