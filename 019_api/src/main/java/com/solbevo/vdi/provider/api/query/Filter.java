/*
 * Holds a list of FilterConditions joined by one LogicalOperator and renders them as a FIQL
 * string. A Builder collects the conditions, and build copies them into an unmodifiable list, so
 * later changes to the builder do not reach a Filter already built. ResourceQuery.Builder relies
 * on this by building a new Filter for each condition it adds.
 */
package com.solbevo.vdi.provider.api.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class Filter {
    private final List<FilterCondition> conditions;
    private final LogicalOperator combineWith;

    private Filter(List<FilterCondition> conditions, LogicalOperator combineWith) {
        // A null list becomes empty and a null operator becomes AND, so neither getter ever
        // returns null.
        this.conditions = conditions == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(conditions));
        this.combineWith = combineWith == null ? LogicalOperator.AND : combineWith;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private List<FilterCondition> conditions = new ArrayList<>();
        private LogicalOperator combineWith = LogicalOperator.AND;

        public Builder add(FilterCondition condition) {
            this.conditions.add(condition);
            return this;
        }

        public Builder add(String field, Operator op, Object value) {
            this.conditions.add(new FilterCondition(field, op, value));
            return this;
        }

        public Builder conditions(List<FilterCondition> conditions) {
            this.conditions = conditions == null ? new ArrayList<>() : new ArrayList<>(conditions);
            return this;
        }

        public Builder combineWith(LogicalOperator op) {
            this.combineWith = op == null ? LogicalOperator.AND : op;
            return this;
        }

        public Filter build() {
            return new Filter(this.conditions, this.combineWith);
        }
    }

    public List<FilterCondition> getConditions() {
        return conditions;
    }

    public Optional<FilterCondition> getCondition(String field) {
        // The field must be non-null because equals is called on it. When several conditions share
        // a field, only the first in insertion order is returned.
        return conditions.stream().filter(c -> field.equals(c.getField())).findFirst();
    }

    public LogicalOperator getCombineWith() {
        return combineWith;
    }

    @Override
    public String toString() {
        return "Filter{conditions=" + conditions + ", combineWith=" + combineWith + "}";
    }

    /**
     * Convert this Filter into a FIQL formatted string. Logical AND is
     * represented by ';' and OR by ','.
     */
    public String toFiql() {
        if (conditions == null || conditions.isEmpty()) {
            return "";
        }
        // Example: the conditions name EQ a and size GT 5 give "name==a,size=gt=5" when joined
        // with OR and "name==a;size=gt=5" when joined with AND.
        final String separator = (combineWith == LogicalOperator.OR) ? "," : ";";
        return conditions.stream()
                .map(FilterCondition::toFiql)
                .collect(Collectors.joining(separator));
    }
}
