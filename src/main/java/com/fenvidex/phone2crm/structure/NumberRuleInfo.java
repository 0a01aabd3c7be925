package com.fenvidex.phone2crm.structure;

/**
 * One row of the rules table: the rule for a phone number.
 */
public class NumberRuleInfo {

    /** rules._id */
    public long id;
    public String number;
    public String name;
    /** 0 never ask, 1 always ask, 2 don't save, 3 save automatically. */
    public int rule;
    /** 1 when the number is not a known contact. */
    public int unknown;

    public NumberRuleInfo() {
    }

    public void set(long id, String number, String name, int rule, int unknown) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.rule = rule;
        this.unknown = unknown;
    }
}
