/*
 * Holds one past search: its query text, when it ran, and a type string. All three are set only by
 * the constructor and read through getters.
 */
package jp.quadevex.concierge.plugin.ipapers.search.smart;

import java.sql.Timestamp;

public class SearchHistory {
    private String query;
    private Timestamp searchTime;
    private String type;

    public SearchHistory(String q, Timestamp time, String eType){
        this.query = q;
        this.searchTime = time;
        this.type = eType;
    }

    public String getQuery(){
        return this.query;
    }

    public Timestamp getSearchTime(){
        return this.searchTime;
    }

    public String getType(){
        return this.type;
    }
}
