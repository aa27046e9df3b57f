/*
 * Single-value enum used as a unit marker, such as a debug tag.
 */
package core

enum class UnitValue { INSTANCE }
