/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.gmail.beuz.notifihue.Model;

public class UserConfig {
}
