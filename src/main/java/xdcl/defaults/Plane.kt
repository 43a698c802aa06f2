package xdcl.defaults

/** What the author wrote vs what was inherited. */

enum class Plane { Written, Inherited }
