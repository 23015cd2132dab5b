/*
 * Marks a list as a system list and names the fixed ids of the system lists. The static checks
 * test a list id against two fixed sets of those ids.
 */
package net.torterex.selfservice.data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

public class StatusList extends List {
    public static final String CASES = "00ED1DFEB2098F050000012274E564AF";
    public static final String MEMOS = "00F9E89D6203E1AB00000121159B3979";
    public static final String ATTACHMENTS = "0009A47DD30D261C0000012110DFE58C";
    public static final String CATEGORIES = "01DCA04CC85B6E8E0000012E0FCA5C5A";
    public static final String EMAILS = "221003FD1A49F6E10000013775389FFF";
    public static final String TASK_PRIORITIES = "38A8EC5A82CC072E000001426FD1BB50";
    public static final String TASK_CATEGORIES = "527DDC43A963ADAB000001426FD2551F";
    public static final String CURRENCY_LIST = "7F63541BFEB1F0CE0000014D675180FC";
    public static final String MESSAGE_TEMPLATE_CATEGORIES = "2AEA6BBC7B8DBD1400000159208FEE82";

    public StatusList() {
        // Both constructors set the flag, so every StatusList is a system list, whatever super(rs)
        // read from the row.
        this.isSystemList = true;
    }

    public StatusList(ResultSet rs) throws SQLException {
        super(rs);
        this.isSystemList = true;
    }

    /**
     * Detects if a list id matches a status based list. Note: the Categories List is OUT
     */
    public static final boolean isStatusList(String listId) {
        // A fresh list is built on each call, and a null id simply returns false.
        java.util.List<String> ids = Arrays.asList(CASES, MEMOS, ATTACHMENTS, EMAILS);
        return ids.contains(listId);
    }

    /**
     * Detects if a list id matches a system list.
     */
    public static final boolean isSystemList(String listId) {
        // Eight ids count as system lists. MESSAGE_TEMPLATE_CATEGORIES is in neither set, so it
        // fails both checks.
        java.util.List<String> ids = Arrays.asList(CASES, MEMOS, ATTACHMENTS, CATEGORIES, EMAILS, TASK_PRIORITIES, TASK_CATEGORIES, CURRENCY_LIST);
        return ids.contains(listId);
    }
}
