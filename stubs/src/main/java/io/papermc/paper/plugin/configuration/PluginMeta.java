// Stands in for the Paper API: what plugin.yml says of a plugin.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
