/*
 * Keeps one static list of Word entries shared by every caller, read from and written back to the
 * first "ccgconfig" document that answers the "/rtext" query. load turns each "word" element into
 * a committed Word. addWords adds uncommitted candidates, and addWordAsRegistered adds a word, or
 * marks an existing one, as registered and committed. The two lookups return only committed words
 * whose registered flag matches the request. save rebuilds the document from the committed words
 * plus those named in a commit list, then hands it to the framework as an add or update request.
 */
package jp.quadevex.concierge.contentassist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.framework.Request;
import jp.quadevex.concierge.mdocument.DomImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WordList {
    private static ArrayList<Word> words = new ArrayList<Word>();
        
    /**
     * A non-numeric counter or lastused attribute throws NumberFormatException; register counts as
     * true only when it reads "true", ignoring case.
     */
    private static void setWords(ArrayList<Element> welems) {
        for (int i = 0; i < welems.size(); i++) {
            Element welem = welems.get(i);
            String word = DomImpl.getAttribute(welem, "value");
            String count = DomImpl.getAttribute(welem, "counter");
            String lastused = DomImpl.getAttribute(welem, "lastused");
            String isreg = DomImpl.getAttribute(welem, "register");
            Word wd = new Word(word, Long.parseLong(lastused), Integer
                    .parseInt(count), Boolean.parseBoolean(isreg));
            // Stored words count as committed, so lookups return them and save writes them out
            // again.
            wd.setCommit(true);
            words.add(wd);
        }
    }
    
    /**
     * Words are written in word order. An uncommitted word is kept only if it equals an entry of
     * commitlist, and it then stays committed in memory too; with list {"foo"}, an uncommitted
     * "bar" is left out while "foo" is written and from then on shows in lookups.
     */
    private static void save(Element root, String[] commitlist) {
        sortWithWord();
        for (int i = 0; i < words.size(); i++) {
            Word w = words.get(i);
            if (!w.isCommitted()) {
                for (int j = 0; j < commitlist.length; j++) {
                    if (w.getWord().compareTo(commitlist[j]) == 0) {
                        w.setCommit(true);
                        break;
                    }
                }
                if (!w.isCommitted()) {
                    continue;
                }
            }
            Element we = DomImpl.appendElement(root, "word");
            DomImpl.setAttribute(we, "value", w.getWord());
            DomImpl.setAttribute(we, "lastused", String.valueOf(w
                    .getLastUsed()));
            DomImpl.setAttribute(we, "counter", String.valueOf(w.getCounter()));
            DomImpl.setAttribute(we, "register", String.valueOf(w
                    .isRegistered()));
        }
    }
    
    /**
     * Builds a new list; regword true selects registered words, false unregistered ones, and
     * uncommitted words are never included.
     */
    public static ArrayList<Word> getAllWords(boolean regword) {
        ArrayList<Word> ws = new ArrayList<Word>();
        for (int i = 0; i < words.size(); i++) {
            Word w = words.get(i);
            if (w.isCommitted()
                    && w.isRegistered() == regword) {
                ws.add(w);
            }
        }
        return ws;
    }
    
    public static ArrayList<Word> getWordsStartWith(String s, boolean regword) {
        ArrayList<Word> wlist = new ArrayList<Word>();
        for (int i = 0; i < words.size(); i++) {
            Word w = words.get(i);
            if (w.isCommitted()
                    && regword == w.isRegistered() && w.getWord().startsWith(s)) {
                wlist.add(w);
            }
        }
        return wlist;
    }
    
    /**
     * Linear exact-text search that returns the first match, or null if none.
     */
    private static Word contains(String word) {
        for (int i = 0; i < words.size(); i++) {
            if (words.get(i).getWord().compareTo(word) == 0) {
                return words.get(i);
            }
        }
        return null;
    }
    
    /**
     * Entries are trimmed and blank ones dropped. A new word starts unregistered, uncommitted and
     * with count 0, so lookups skip it until a save names it in its commit list; words already
     * present are left unchanged.
     */
    public static void addWords(String[] wds) {
        for (int i = 0; i < wds.length; i++) {
            String wd = wds[i].trim();
            if (wd.length() == 0) {
                continue;
            }
            if (contains(wd) == null) {
                words.add(new Word(wd, System.currentTimeMillis(), 0, false));
            }
        }
        sortWithWord();
    }
    
    /**
     * Unlike addWords this does not trim its argument; an existing word keeps its count and
     * last-use time.
     */
    public static void addWordAsRegistered(String word) {
        Word wd = contains(word);
        if (wd == null) {
            wd = new Word(word, System.currentTimeMillis(), 0, true);
            words.add(wd);
        } else {
            wd.setRegistered(true);
        }
        wd.setCommit(true);
        sortWithWord();
    }
    
    /**
     * Keeps every unregistered word, committed or not, in its current order.
     */
    public static void removeAllRegisteredWord() {
        ArrayList<Word> nwords = new ArrayList<Word>();
        for (int i = 0; i < words.size(); i++) {
            Word wd = words.get(i);
            if (!wd.isRegistered()) {
                nwords.add(wd);
            }
        }
        words.clear();
        words.addAll(nwords);
    }
    
    /**
     * Removes only the first word whose text equals the argument.
     */
    public static void deleteWord(String word) {
        for (int i = 0; i < words.size(); i++) {
            Word w = words.get(i);
            if (w.getWord().equals(word)) {
                words.remove(w);
                return;
            }
        }
    }
    
    public static void load() {
        //  load words from XML-document
        Request r = new Request(Request.CMD_XPATHQUERY, "/rtext", "ccgconfig");
        ArrayList<Document> confdocs = FrameworkPlugin.getDocumentsOfQuery(r);
        // Only the first matching document is read, and a document with no word elements leaves
        // the list unchanged.
        if (confdocs.size() > 0) {
            Document cdoc = confdocs.get(0);
            ArrayList<Element> regelems = DomImpl.getElements(DomImpl
                    .getRootElement(cdoc), "word");
            if (regelems.size() > 0) {
                setWords(regelems);
            }
        }
    }
    
    public static void save(String[] commitlist) {
        //  load configuration document
        Request r = new Request(Request.CMD_XPATHQUERY, "/rtext", "ccgconfig");
        ArrayList<Document> confdocs = FrameworkPlugin.getDocumentsOfQuery(r);
        Document cdoc = null;
        boolean newdoc = false;
        if (confdocs == null || confdocs.size() <= 0) {
            cdoc = DomImpl.createDocument("rtext");
            newdoc = true;
        } else {
            cdoc = confdocs.get(0);
        }
        Element root = DomImpl.getRootElement(cdoc);
        // Clearing the root first means the stored document ends up holding exactly the words
        // written below.
        DomImpl.removeAllChildren(root);
        for (int i = 0; i < commitlist.length; i++) {
            // Trims the caller's array in place, so the caller sees the trimmed strings
            // afterwards.
            commitlist[i] = commitlist[i].trim();
        }
        save(root, commitlist);
        Request nr = new Request(
                newdoc ? Request.CMD_ADDDOCUMENT : Request.CMD_UPDDOCUMENT, cdoc, "ccgconfig");
        ArrayList<Request> nrs = new ArrayList<Request>();
        nrs.add(nr);
        FrameworkPlugin.updateDocuments(nrs, null);
    }
    
    /**
     * Largest counter first, because compareWithCounter compares the argument against this;
     * Collections.sort is stable, so equal counts keep their previous order.
     */
    public static void sortWithCount() {
        Collections.sort(words, new Comparator<Word>() {
            
            public int compare(Word w1, Word w2) {
                return w1.compareWithCounter(w2);
            }
        });
    }
    
    public static void sortWithLastUsed() {
        Collections.sort(words, new Comparator<Word>() {
            
            public int compare(Word w1, Word w2) {
                return w1.compareWithLastUsed(w2);
            }
        });
    }
    
    /**
     * String.compareTo orders by UTF-16 code units, so uppercase sorts before lowercase: "Zoo"
     * comes before "apple".
     */
    public static void sortWithWord() {
        Collections.sort(words, new Comparator<Word>() {
            
            public int compare(Word w1, Word w2) {
                return w1.compareWithWord(w2);
            }
            
        });
    }
}
