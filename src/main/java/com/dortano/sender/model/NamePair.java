/*
 * Holds two strings set by the constructor; neither has a public accessor.
 */
package com.dortano.sender.model;

public class NamePair{
    public NamePair(String first, String second){
        this.first = first;
        this.second = second;
    }
    String first;
    String second;
}
