/*
 * Event priorities. EventStore matches rows by ordinal, so the order of the constants matters.
 */
package model

enum class Priority { DEFAULT, VERY_LOW, HIGHEST }
