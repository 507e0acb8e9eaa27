package org.rennenix.priv.ui.interf;

/**
 * Interface that allows to capture re-selection of tabs.
 */
public interface OnTabReselectListener {

    /**
     * Notifies the tabs that the current one was re-selected.
     */
    void onTabReselect();
}
