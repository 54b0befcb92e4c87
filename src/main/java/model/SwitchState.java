/*
 * Two-valued on/off state; ordinals follow declaration order, with ON first.
 */
package model;

public enum SwitchState {
    ON, OFF
}
