/*
 * Holds the state of a multi-item selection: an item count, the set of selected primary keys, a
 * selection type code and two flags, exposed both as public fields and through getters and
 * setters. Nothing ties the count to the size of the key set, so callers must keep the two
 * consistent.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import java.util.Set;

public class MultiSelectItem {
    public int numberOfItems;
    public Set selectedItemsPrimaryKeys;
    public int selectionType;
    public boolean entitlementOrDownloading;
    public boolean itemSideLoaded;

    public MultiSelectItem() {
        numberOfItems = 0;
        selectedItemsPrimaryKeys = null;
        selectionType = 0;
        entitlementOrDownloading = false;
        
        itemSideLoaded = false;
    }

    /**
     * Resets the count and the entitlement/downloading flag and empties the key set in place,
     * while selectionType and itemSideLoaded keep their values. The setter stores the caller's set
     * by reference, so clearing here also empties that caller's set.
     */
    public void clear() {
    	numberOfItems = 0;
        entitlementOrDownloading = false;
    	if(selectedItemsPrimaryKeys != null) {
    		selectedItemsPrimaryKeys.clear();
    	}
    }
    
    public int getNumberOfItems() {
        return numberOfItems;
    }

    public Set<Integer> getSelectedItemsPrimaryKeys() {
        return selectedItemsPrimaryKeys;
    }
    
    public int getSelectionType() {
        return selectionType;
    }

    public boolean isEntitlementOrDownloading() {
        return entitlementOrDownloading;
    }
    
    public boolean isItemSideLoaded() {
        return itemSideLoaded;
    }

    public void setEntitlementOrDownloading(boolean entitlementOrDownloading) {
        this.entitlementOrDownloading = entitlementOrDownloading;
    }
    
    public void setIsItemSideLoaded(boolean itemSideLoaded) {
        this.itemSideLoaded = itemSideLoaded;
    }
    
    public void setNumberOfItems(int numberOfItems) {
        this.numberOfItems = numberOfItems;
    }

    public void setSelectedItemsPrimaryKeys(Set<Integer> selectedItemsPrimaryKeys) {
        this.selectedItemsPrimaryKeys = selectedItemsPrimaryKeys;
    }
    
    public void setSelectionType(int selectionType) {
        this.selectionType = selectionType;
    }
}
