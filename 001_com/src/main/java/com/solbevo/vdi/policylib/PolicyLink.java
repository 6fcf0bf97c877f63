package com.solbevo.vdi.policylib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The items (type and id) a policy is looked up for, most general first; e.g. a desktop and a
 * user of it.
 */
public class PolicyLink {

    /**
     * One linked item.
     */
    public static final class Item {
        private final PolicyLinkItemType type;
        private final String id;

        Item(PolicyLinkItemType type, String id) {
            this.type = type;
            this.id = id;
        }

        public PolicyLinkItemType getType() {
            return type;
        }

        public String getId() {
            return id;
        }
    }

    private final List<Item> items = new ArrayList<>();

    void add(PolicyLinkItemType type, String id) {
        items.add(new Item(type, id));
    }

    public List<Item> getItems() {
        return Collections.unmodifiableList(items);
    }

    /**
     * @return the id linked for the type, or null
     */
    public String getId(PolicyLinkItemType type) {
        for (Item i : items) {
            if (i.type == type) {
                return i.id;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Item i : items) {
            sb.append(sb.length() == 0 ? "" : "/").append(i.type).append('=').append(i.id);
        }
        return sb.toString();
    }
}
