/*
 * Holds one completion candidate: its text, use count, last-use time in epoch milliseconds, a
 * registered flag and a committed flag that always starts false. Its compare methods supply the
 * orderings WordList sorts by.
 */
package jp.quadevex.concierge.contentassist;

public class Word {
    private String word;
    private long lastused;
    private int counter;
    private boolean isregistered;
    private boolean commited;
    
    public String getWord() {
        return word;
    }
    
    public long getLastUsed() {
        return lastused;
    }
    
    public int getCounter() {
        return counter;
    }
    
    
    public Word(String word, long lastused, int counter, boolean reg) {
        super();
        this.word = word;
        this.lastused = lastused;
        this.counter = counter;
        this.isregistered = reg;
        this.commited = false;
    }
    
    /**
     * Compares the argument against this word, not the reverse, so sorting with it puts the most
     * recent first; lastused 200 sorts before 100.
     */
    public int compareWithLastUsed(Word word) {
        return Long.compare(word.lastused, lastused);
    }
    
    public int compareWithCounter(Word word) {
        return Integer.compare(word.counter, counter);
    }
    
    public int compareWithWord(Word word) {
        return this.word.compareTo(word.word);
    }
    
    /**
     * Counts one more use and stamps the current time, which moves the word up under both the
     * counter and last-used orderings.
     */
    public void update() {
        counter++;
        lastused = System.currentTimeMillis();
    }
    
    public void setRegistered(boolean reg) {
        isregistered = reg;
    }
    
    public boolean isRegistered() {
        return isregistered;
    }
    
    public void setCommit(boolean commited) {
        this.commited = commited;
    }
    
    public boolean isCommitted() {
        return commited;
    }
}
