package com.mibevia.beep;

/**
 * One contact merged into another, as the unmerge screen lists it: merged stays true for the ones
 * kept together, false for the ones to split off again.
 */
public class MergeItem {
    public ContactEntity contactEntry;
    public boolean merged;
}
