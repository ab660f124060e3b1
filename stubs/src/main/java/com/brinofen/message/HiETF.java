/* Stand-in for the integration platform's message tree: named nodes with values. */
package com.brinofen.message;

import java.util.ArrayList;
import java.util.List;

public class HiETF {
    private final String name;
    private String value = null;
    private final List<HiETF> children = new ArrayList<HiETF>();

    public HiETF(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public List<HiETF> getChildNodes() {
        return children;
    }

    public HiETF getChildNode(String name) {
        for (HiETF child : children) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    public String getChildValue(String name) {
        HiETF child = getChildNode(name);
        return child == null ? null : child.value;
    }

    public HiETF appendNode(String name) {
        HiETF child = new HiETF(name);
        children.add(child);
        return child;
    }

    public void setChildValue(String name, String value) {
        HiETF child = getChildNode(name);
        if (child == null) {
            child = appendNode(name);
        }
        child.value = value;
    }

    public String toString() {
        if (children.isEmpty()) {
            return name + "=" + value;
        }
        return name + children;
    }
}
