package xdcl.classpath

/** A plugin's XDCL defaults document: the plugin id, the document's name and its source text. */
data class PluginDefaultsDoc(val pluginId: String, val documentName: String, val source: String)
