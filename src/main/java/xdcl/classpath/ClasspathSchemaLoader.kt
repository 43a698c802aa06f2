package xdcl.classpath

const val PACKED_ROOT: String = "META-INF/xdcl"
