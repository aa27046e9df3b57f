/*
 * Reasons for dropping events; EventStore records them by their ordinal.
 */
package metrics

enum class DropReason { INVALID_PAYLOD }
