package errors

/** An error answered on a platform channel. */
class ChannelError(val code: String, message: String, val details: String?) : RuntimeException(message)
