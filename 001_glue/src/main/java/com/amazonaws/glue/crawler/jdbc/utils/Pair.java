/*
 * Immutable holder of two values; Lombok's @Value adds getters, equals, hashCode and toString.
 */
package com.amazonaws.glue.crawler.jdbc.utils;

import lombok.Value;

@Value
public class Pair<F, S> {

    F first;

    S second;
}
