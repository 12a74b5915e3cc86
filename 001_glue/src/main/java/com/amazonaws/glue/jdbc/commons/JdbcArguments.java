/*
 * Immutable user name and password with value equality; the Lombok-made toString prints no
 * password.
 */
package com.amazonaws.glue.jdbc.commons;

import lombok.ToString;
import lombok.Value;

@Value
public class JdbcArguments {

    String username;

    @ToString.Exclude
    String password;
}
