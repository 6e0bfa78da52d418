/*
 * Singly linked node holding an int code and a string value. Its isSet flag is raised by the value
 * constructor and by setCode, but setValue leaves it unchanged. hasNext ends a walk along next.
 */
package com.oblevex.justinmobile.obscured;

public class TlvNode {
    private boolean isSet = false;
    private int code = 0;
    private String value;
    private TlvNode next = null;

    public TlvNode() {
    }

    public TlvNode(String value) {
        this.value = value;
        isSet = true;
    }

    public boolean isSet() {
        return isSet;
    }

    public void setSet(boolean set) {
        isSet = set;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        // Setting a code also marks the node as set.
        this.code = code;
        setSet(true);
    }

    public TlvNode getNext() {
        return next;
    }

    public void setNext(TlvNode next) {
        this.next = next;
    }

    public boolean hasNext() {
        return next != null;
    }
}
