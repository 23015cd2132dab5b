/*
 * Result holder for a case query: the cases found, the filter that produced them, and a total
 * record count that the caller sets separately.
 */
package net.torterex.selfservice.data;

import java.util.ArrayList;
import java.util.List;

import net.torterex.selfservice.filters.CaseListFilter;

/**
 * This class holds a list of cases matching a CaseListFilter
 */
public class CaseList {

    private List<BaseCase> list = new ArrayList<>();

    /**
     * Stays 0 until setTotalRecordCount is called; it is not derived from the list size.
     */
    private int totalRecordCount = 0;

    private CaseListFilter filterUsed;

    public CaseList(List<BaseCase> list, CaseListFilter filter) {
        // The given list replaces the empty default and is stored as passed.
        this.list = list;
        this.filterUsed = filter;
    }

    public int getTotalRecordCount() {
        return totalRecordCount;
    }

    public void setTotalRecordCount(int totalRecordCount) {
        this.totalRecordCount = totalRecordCount;
    }

    public List<BaseCase> getList() {
        return list;
    }

    public CaseListFilter getFilterUsed() {
        return filterUsed;
    }
}
