package com.lorsavia.android.HealthDataManagement.util;

public class EntrySelector {
    private Countdown[] entries;
    
    public EntrySelector(Countdown[] entries) {
        this.entries = entries;
    }
    
    /**
     * Each call raises every entry's actions taken. Entries never started or with no seconds
     * left restart at now with a count of 1.
     */
    public Countdown nextEntry() {
        for(Countdown entry:entries) {
            entry.actionsTaken++;
            long timeRemaining = entry.getRemainingSeconds();
            if(entry.timestamp == 0 || timeRemaining <= 0) {  // initialise
                entry.timestamp = System.currentTimeMillis();
                entry.actionsTaken = 1;
            }
        }
        return selectBest();
    }
    
    /**
     * Picks the started entry with the most seconds left whose count has reached its maximum. Ties
     * keep the earlier entry, and null means none qualifies.
     */
    public Countdown selectBest() {
        //use the entry that has the longest time remaining
        Countdown entry = null;
        long longest = 0;
        for(Countdown countdown:entries) {
            long timeRemaining = countdown.getRemainingSeconds();
            if(countdown.timestamp > 0) {
                if(timeRemaining > 0) {
                    if(countdown.actionsTaken >= countdown.maxActions) {
                        if(timeRemaining > longest) {
                            longest = timeRemaining;
                            entry = countdown;
                        }
                    }
                }
            }
        }
        return entry;
    }
    
    public Countdown[] getEntries() {
        return entries;
    }
}
