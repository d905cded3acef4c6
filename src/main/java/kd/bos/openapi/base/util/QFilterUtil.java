/*
 * Collects QFilter conditions in call order through a chained builder and returns them as an
 * array; with no put calls, build returns an empty array.
 */
package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 逐个条件拼装QFilter数组
 */
public class QFilterUtil {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final List<QFilter> filters = new ArrayList<>();

        public Builder put(String field, String compare, Object value) {
            filters.add(new QFilter(field, compare, value));
            return this;
        }

        public QFilter[] build() {
            return filters.toArray(new QFilter[0]);
        }
    }
}
