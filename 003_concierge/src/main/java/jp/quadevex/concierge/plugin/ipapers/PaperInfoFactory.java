package jp.quadevex.concierge.plugin.ipapers;

import java.util.HashMap;

import jp.quadevex.concierge.plugin.ipapers.search.pubmed.PubMedCoreAdapter;

/**
 * <p>
 * A factory class for generating 
 * a proper {@link PaperInfo PaperInfo} 
 * from each type of resources.
 * </p>
 * <p>
 * This class is a singleton. 
 * Each kind of {@link PaperInfoGetter PaperInfoGetter} 
 * must be added to {@link PaperInfoFactory PaperInfoFactory} 
 * as a member corresponding to its id type.
 * </p>
 */
public class PaperInfoFactory {
	
	/**
	 * Built eagerly when the class loads, so the getters are registered exactly once.
	 */
	private final static PaperInfoFactory singleton = new PaperInfoFactory();
	private HashMap infoGetterMap = new HashMap();
	
	
	public static PaperInfoFactory getInstance() {
		return singleton;
	}
	
	/**
	 * Adds each kind of paper's information getter
	 * such as pubmed core adapter.
	 *   
	 */
	private PaperInfoFactory() {
		addNewInfoGetter(new PubMedCoreAdapter());
	}
	
	private void addNewInfoGetter(PaperInfoGetter infoGetter) {
		// Getters are keyed by their own id type. A later getter with the same id type replaces
		// the earlier one.
		infoGetterMap.put(infoGetter.getIdType(), infoGetter);
	}
	
	/**
	 * Generate {@link PaperInfo PaperInfo} 
	 * by a proper strategy 
	 * 
	 * @param id
	 * @param idType
	 * @return maybe NullPaperInfo or real Paper Info.
	 * @throws CannotGetPaperInfoException
	 */
	public PaperInfo create(String id, String idType) throws CannotGetPaperInfoException {
		
		// An unknown idType yields a NullPaperInfo rather than an exception. Only the getter's
		// fetchInfo can raise CannotGetPaperInfoException.
		if (infoGetterMap.containsKey(idType)){
			return ((PaperInfoGetter)(infoGetterMap.get(idType))).fetchInfo(id);
		}
		else {
			return new NullPaperInfo();
		}
	}
}
