/*
 * Empty final class with no members, state or behaviour.
 */
package com.game;

public final class Placeholder {
}
