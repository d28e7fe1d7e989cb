package jp.quadevex.concierge.plugin.ipapers;

/**
 * <p>
 * A class for an academic article.
 * </p>
 */
public final class Paper implements Cloneable {
	
	/*
	 * article information 
	 */
	private String id;
	private String idType;
	private PaperInfo info;
	
	private static PaperInfoFactory factory = PaperInfoFactory.getInstance();
	
	/*
	 * for article flags
	 */
	public static final int ARTICLE_UNREAD = 0x0000;
	/**
	 * The flags are bit values meant to be combined, e.g. READ | PDF = 0x0005. UNREAD is simply
	 * the absence of all bits.
	 */
	public static final int ARTICLE_READ = 0x0001;
	public static final int ARTICLE_CONCIERGE = 0x0002;
	public static final int ARTICLE_PDF = 0x0004;
	
	/**
	 * the constructor for loose binding.
	 * This sets the {@link #info}'s initial value as null.
	 */
	public Paper(String id, String idType) {
		this.id = id;
		this.idType = idType;
		this.info = null;
	}
	
	/**
	 * the constructor for tight binding.
	 */
	public Paper(String id, String idType, PaperInfo info) {
		this.id = id;
		this.idType = idType;
		this.info = info;
	}
	
	/**
	 * Returns the id of article
	 * @return id of article
	 */
	public String getId() { return this.id; }
	
	/**
	 * Returns id type of article
	 * @return idType of article
	 */
	public String getIdType() { return this.idType; }
	
	/**
	 * Returns the information of paper.
	 * If {@link #info} is null, fetches a paper information
	 * from a specified resource.
	 * 
	 * @return the information of paper.
	 */
	public PaperInfo getPaperInfo() throws CannotGetPaperInfoException {
		// The fetched info is cached once create returns, even when it is a NullPaperInfo. If
		// create throws, info stays null and the next call tries again.
		if (this.info == null) {
			this.info = factory.create(this.id, this.idType);
		}
		return this.info;
	}
	
	/**
	 * The information keyed by the element names of the Paper type (Author, Title, Journal,
	 * Volume, Number, Pages, Year, Abstract, IDs, URL).
	 */
	public java.util.Hashtable<String, String> toHashtable() throws CannotGetPaperInfoException {
		PaperInfo i = getPaperInfo();
		String[] v = { "Author", i.getAuthor(), "Title", i.getTitle(), "Journal", i.getJournal(), "Volume", i.getVolume(),
				"Number", i.getIssue(), "Pages", i.getPages(), "Year", i.getYear(), "Abstract", i.getAbstract(),
				"IDs", i.getFormattedIDs(), "URL", i.getURL() };
		java.util.Hashtable<String, String> items = new java.util.Hashtable<String, String>();
		for (int k = 0; k < v.length; k += 2) {
			if (v[k + 1] != null) items.put(v[k], v[k + 1]);
		}
		return items;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		final Paper paper = (Paper) obj;
		// Equality depends only on id and idType; the cached info is ignored.
		if (id.equals(paper.getId()) && idType.equals(paper.getIdType()))
			return true;
		else
			return false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		int h = (id == null) ? 0 : id.hashCode();
		return 31 * h + ((idType == null) ? 0 : idType.hashCode());
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		try {
			// This is a shallow copy: the clone shares whatever info reference exists at that
			// moment. If info is still null, each copy fetches its own.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Paper implements Cloneable, so this branch is not reached.
			throw new InternalError();
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return id + " " + idType;
	}
}
