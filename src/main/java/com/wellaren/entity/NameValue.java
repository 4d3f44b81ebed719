/*
 * A mutable pair of strings, both null until assigned.
 */
package com.wellaren.entity;

public final class NameValue {
    public String name;
    public String value;
}
