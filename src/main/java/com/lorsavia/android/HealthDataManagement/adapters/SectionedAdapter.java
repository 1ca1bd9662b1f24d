/*
 * Joins an ordered list of sections into one list, where each section takes up one header position
 * followed by all of its child adapter's items. Position lookups walk the sections, subtract each
 * section's count plus one, and pass the remaining offset minus one to that section's adapter.
 * View type 0 is the header type, and each section's own types are shifted by the total type
 * counts of the sections before it. Headers are not enabled, and subclasses build them through
 * getSectionView. For example, with section A of 2 items and section B of 3, position 0 is A's
 * header, positions 1–2 are A's items, position 3 is B's header and positions 4–6 are B's items.
 */
package com.lorsavia.android.HealthDataManagement.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionedAdapter extends BaseAdapter {

    // data members
    private List<Section> sections = new ArrayList<Section>();
    static private int SECTION_VIEW_TYPE = 0;

    static class Section {
        String title;
        Adapter adapter;

        Section(String title, Adapter adapter) {
            this.title = title;
            this.adapter = adapter;
        }
    }

    // methods
    public void addSection(String title, Adapter adapter) {
        sections.add(new Section(title, adapter));
    }

    public Object getItem(int position) {
        for (Section section : sections) {
            if (position == 0) {
                // A header position returns the Section object itself, not a child item.
                return (section);
            }

            int size = section.adapter.getCount() + 1;

            if (position < size) {
                // Example: position 4 with A of 2 items becomes 4 - 3 = 1 in B, so B's item 0 is
                // returned.
                return (section.adapter.getItem(position - 1));
            }

            position -= size;
        }

        // Positions past the end give null.
        return (null);
    }

    public int getCount() {
        int total = 0;

        for (Section section : sections) {
            total += section.adapter.getCount() + 1; // add one for the header
        }

        return (total);
    }

    public int getViewTypeCount() {
        int total = 1; // count one for the header type

        for (Section section : sections) {
            total += section.adapter.getViewTypeCount();
        }

        return (total);
    }

    public int getItemViewType(int position) {
        int typeOffset = SECTION_VIEW_TYPE + 1; // start counting from here

        for (Section section : sections) {
            if (position == 0) {
                return (SECTION_VIEW_TYPE);
            }

            int size = section.adapter.getCount() + 1;

            if (position < size) {
                // Example: if A has 1 view type and B has 2, A's rows use type 1 and B's rows use
                // types 2 and 3.
                return (typeOffset + section.adapter.getItemViewType(position - 1));
            }

            position -= size;
            typeOffset += section.adapter.getViewTypeCount();
        }

        return (-1);
    }

    public boolean isSectionHeaderSelectable() {
        return (false);
    }

    public boolean isEnabled(int position) {
        // Header positions are disabled; a position past the end returns -1, so it counts as
        // enabled.
        return (getItemViewType(position) != SECTION_VIEW_TYPE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionNumber = 0;

        for (Section section : sections) {
            if (position == 0) {
                return (getSectionView(section.title, sectionNumber, convertView, parent));
            }

            int size = section.adapter.getCount() + 1;

            if (position < size) {
                return (section.adapter.getView(position - 1, convertView, parent));
            }

            position -= size;
            sectionNumber++;
        }

        return (null);
    }

    public long getItemId(int position) {
        return (position);
    }

    protected abstract View getSectionView(String title, int section, View convertView,
        ViewGroup parent);
}
