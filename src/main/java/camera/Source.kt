package camera

/** Something whose changes a [SourceListener] hears of. */
interface Source
