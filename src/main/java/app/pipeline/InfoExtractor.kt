package app.pipeline

/** Names which value of the app a library version reports. */
class InfoExtractor(val kind: Int)
