package com.obnerex.patron.helpers;

/**
 * Remembers whether the last menu item details visit added an item to the cart, so the menu
 * closes a search in progress when it resumes.
 */
public class SearchManager {

    private static volatile SearchManager instance = null;

    private boolean lineItemAdded = false;

    public static SearchManager getInstance() {
        if (instance == null) {
            synchronized (SearchManager.class) {
                if (instance == null) {
                    instance = new SearchManager();
                }
            }
        }
        return instance;
    }

    public void setLineItemAdded(boolean lineItemAdded) {
        this.lineItemAdded = lineItemAdded;
    }

    public boolean isActive() {
        return lineItemAdded;
    }
}
