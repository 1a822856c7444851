/*
 * Holds a position and a selected flag; only the flag has public accessors, and only the
 * constructor sets position.
 */
package com.dortano.sender.model;

public class CheckState {
    boolean selected;
    int position;

    public CheckState(int position, boolean isSelected) {
        this.position = position;
        this.selected = isSelected;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
