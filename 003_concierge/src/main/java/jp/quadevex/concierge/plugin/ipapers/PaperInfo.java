package jp.quadevex.concierge.plugin.ipapers;

/**
 * <p>
 * A interface class for academic paper's information.
 * In order to make the information be independent from
 * each strategy of paper strategies, 
 * this interface class is needed.
 * </p>
 */
public interface PaperInfo {
	
	/**
	 * Returns current the count of view
	 * from starting an application.
	 * 
	 * @return count
	 */
	public int getCount();
	
	/**
	 * Returns abstract of article
	 * @return abstract of article
	 */
	public String getAbstract();
	
	/**
	 * Returns authors of article
	 * @return authors of article
	 */
	public String getAuthor();
	
	/**
	 * Returns title of article
	 * @return title of article
	 */
	public String getTitle(); 

	/**
	 * Returns journal of article
	 * @return journal of article
	 */
	public String getJournal();

	/**
	 * Returns issue of article
	 * @return issue of article
	 */
	public String getIssue();
	
	/**
	 * Returns volume of article
	 * @return volume of article
	 */
	public String getVolume();
	
	/**
	 * Returns pages of article
	 * @return pages of article
	 */
	public String getPages();
	
	/**
	 * Returns year of article appeared
	 * @return year of article appeared
	 */
	public String getYear();
	
	/**
	 * Returns URL address of article
	 * @return URL address of article
	 */
	public String getURL();
	
	/**
	 * Returns formatted IDs of article
	 * @return formatted IDs of article
	 */
	public String getFormattedIDs();
	
	/**
	 * Gets the flags of this article.
	 * 
	 * @return the flag
	 */
	public int getFlag();
	
	/**
	 * Gets the file path of this article.
	 * 
	 * @return the file path
	 */
	public String getFilepath();
	
	/**
	 * Sets the flag of this article.
	 * 
	 * @param flag
	 */
	public void setFlag(int flag);
	
	/**
	 * Sets the file path of this article.
	 * @param path
	 */
	public void setFilepath(String path);
}
