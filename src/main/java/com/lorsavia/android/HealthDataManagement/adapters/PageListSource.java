/*
 * Reports the width and height a page list shows pages at, so link requests can be sized to match.
 */
package com.lorsavia.android.HealthDataManagement.adapters;

/**
 * Gives the size that a page list shows its pages at, so page link requests can ask for links
 * scaled to that size.
 */
public interface PageListSource {

    public int getPageWidth();

    public int getPageHeight();
}
