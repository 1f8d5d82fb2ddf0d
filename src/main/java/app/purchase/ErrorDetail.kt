package app.purchase

/** The detail a PVException carries beside its error code; nothing reads a member of it. */
class ErrorDetail
